package com.zenvetra.dalsatra_lib;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The ColorSensor class represents a single measurement taken with a sensor.
 * A ColorSensor transforms raw sensor values into meaningful data such as XYZ and RGB values.
 */

@SuppressWarnings({"WeakerAccess", "unused", "BooleanMethodIsAlwaysInverted"})
public class ColorSensor {
    /**
     * A version number of firmware.
     */
    private static class FirmwareVersion {
        short major;
        short minor;
        short patch;

        @Override
        @NonNull
        public String toString() {
            // Produces the same "H<major>.<minor>.<patch>" form that parseFirmwareVersion accepts,
            // e.g. "H2.1.0". The fixed locale keeps the digits ASCII whatever the device locale.
            return String.format(Locale.CANADA,"H%d.%d.%d", major, minor, patch);
        }
    }

    // Zero means no reading has been set. While either reading is zero, applyModelCorrection
    // returns the raw values.
    private int measuredValue = 0;
    private int baselineValue = 0;

    /** Identifier of the reference color. */
    public int colorId;

    // Off by default. Only setCorrectionEnabled changes it, and only when the raw values and all
    // three calibration tables are present.
    private boolean correctionEnabled;

    /*
     * Cached XYZ values, returned by computeXyz() when set.
     *
     * The cache is cleared when executing setReferenceValues() or setCorrectionEnabled().
     */
    private double[] cachedValues;

    private String deviceModel;
    private FirmwareVersion firmwareVersion;
    private int[] rawValues;
    private byte[] calibrationTable1;
    private byte[] calibrationTable2;
    private byte[] calibrationTable3;
    private double[] referenceValues;

    /**
     * Constructs a ColorSensor object with the given parameters.
     *
     * @param values the raw sensor values
     * @param calTable an array of calibration values
     * @param calTable2 an array of calibration values
     * @param calTable3 an array of calibration values
     * @param colorId value representing color reference to compare the reading against
     * @param productName a string identifier of the product (not stored)
     * @param deviceModel string identifying the device model
     * @param firmwareVersion string describing the level of firmware of the instrument
     */
    public ColorSensor(int[] values, byte[] calTable, byte[] calTable2, byte[] calTable3,
                       int colorId, String productName, String deviceModel, String firmwareVersion) {
        // Arrays are stored as passed, not copied, so later changes by the caller show up in every
        // computation.
        this.rawValues = values;
        this.calibrationTable1 = calTable;
        this.calibrationTable2 = calTable2;
        this.calibrationTable3 = calTable3;
        this.colorId = colorId;
        this.deviceModel = deviceModel;
        // Null when the string does not match the expected form, which turns off LED correction.
        this.firmwareVersion = parseFirmwareVersion(firmwareVersion);
        this.correctionEnabled = false;
        // Unit gain until setReferenceValues accepts a triplet for the "qc" model.
        this.referenceValues = NixDevice.unitGain;
    }

    @Nullable
    private static FirmwareVersion parseFirmwareVersion(String versionString) {
        // matches() needs the whole string to fit: "H2.1.0" gives 2, 1, 0, while "2.1.0" or
        // "H2.1.0-beta" gives null.
        final Pattern versionPattern = Pattern.compile("H(\\d+)\\.(\\d+)\\.(\\d+)");
        final Matcher regexMatcher = versionPattern.matcher(versionString);
        if (!regexMatcher.matches()) {
            return null;
        }

        FirmwareVersion version = new FirmwareVersion();
        // A group too long for an int makes parseInt throw. Values above 32767 wrap when narrowed
        // to short.
        version.major = (short)Integer.parseInt(regexMatcher.group(1));
        version.minor = (short)Integer.parseInt(regexMatcher.group(2));
        version.patch = (short)Integer.parseInt(regexMatcher.group(3));

        return version;
    }

    /*
     * Gets the raw (or LED corrected) values scaled by the reference values.
     * Scaling only applies to the "qc" model.
     */
    private int[] getScaledValues() {
        final double[] reference = this.getReferenceValues();
        final int[] rawValues = this.getRawOrCorrected(this.correctionEnabled);
        // Only an exact "qc" model is scaled. Other models get the raw or corrected array itself,
        // not a copy.
        if (!isQcModel()) {
            return rawValues;
        }

        int[] output = new int[3];

        // Each channel is multiplied by its gain and rounded, e.g. 1000 × 1.05 = 1050. Both arrays
        // need at least three elements.
        for (int i = 0; i < 3; i++) {
            output[i] = (int)Math.round(rawValues[i] * reference[i]);
        }

        return output;
    }

    /*
     * This method will apply correction constants to the sensor's raw values to compensate
     * for the LED intensity. Constants exist for the "pro2" and "qc" models with firmware
     * major version 2, and for the "mini2" model with firmware major version 2 or above.
     *
     * Without readings, model or a firmware major version of at least 2 the raw values are
     * returned; other models and versions get no correction.
     *
     * @return a correction of the sensor's raw values.
     */
    private int[] applyModelCorrection() {
        // Any missing input or a firmware major below 2 returns the stored raw array as is.
        if (measuredValue == 0 || baselineValue == 0 || deviceModel == null ||
                rawValues == null || firmwareVersion == null || this.firmwareVersion.major < 2) {
            return rawValues;
        }

        double[] correctionConstants = { 0.0d, 0.0d, 0.0d };

        // These are substring tests, so any model name containing "pro2" or "qc" takes this
        // branch. isQcModel, by contrast, needs an exact "qc".
        if (deviceModel.contains("pro2") || deviceModel.contains("qc")) {
            if (this.firmwareVersion.major == 2) {
                switch (this.firmwareVersion.minor) {
                    case 0:
                    case 1:
                        // Only colorId 0x0004 and 0x0009 have constants. Any other id keeps all
                        // zeros and so gets no correction.
                        switch(colorId) {
                            case 0x0004:
                                correctionConstants[0] = -0.000371032907323720;
                                correctionConstants[1] = -0.000383928068674555;
                                correctionConstants[2] = -0.000704195837372986;
                                break;
                            case 0x0009:
                                correctionConstants[0] = -0.000393515772020019;
                                correctionConstants[1] = -0.000401168915218116;
                                correctionConstants[2] = -0.000688815273750229;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        switch(colorId) {
                            case 0x0004:
                                correctionConstants[0] = -0.000280673752015275;
                                correctionConstants[1] = -0.000330639707546565;
                                correctionConstants[2] = -0.000194735155316865;
                                break;
                            case 0x0009:
                                correctionConstants[0] = -0.000291297870817578;
                                correctionConstants[1] = -0.000373466926187596;
                                correctionConstants[2] = -0.000208370376130058;
                                break;
                            default:
                                break;
                        }
                        break;
                    default: // no correction
                        break;
                }
            }
        } else if (deviceModel.contains("mini2")) {
            // Selected by minor version only. The guard above already requires major 2 or higher,
            // and colorId is not consulted.
            switch (this.firmwareVersion.minor) {
                case 0:
                case 1:
                    correctionConstants[0] = -0.000381158134572364;
                    correctionConstants[1] = -0.000386500835259737;
                    correctionConstants[2] = -0.000653231265527265;
                    break;
                case 2:
                    correctionConstants[0] = -0.000290534182078590;
                    correctionConstants[1] = -0.000348271947416198;
                    correctionConstants[2] = -0.000176149169084110;
                    break;
                default: // no correction
                    break;
            }
        }

        // Clamp the difference between the readings to [-100, 100]
        int ledStateDiff = measuredValue - baselineValue;
        // The clamp keeps the divisor positive. With constants no larger than 0.00071 in size, 1 +
        // 100 × c stays between about 0.93 and 1.07.
        if( ledStateDiff < -100 ) {
            ledStateDiff = -100;
        } else if( ledStateDiff > 100 ) {
            ledStateDiff = 100;
        }

        // Apply correction to base sensor count values
        int[] outputValues = new int[3];
        for (int i = 0; i < 3; ++i) {
            // Example: a difference of 50 and a constant of -0.0004 give 0.98, so a raw 1000
            // becomes round(1000 / 0.98) = 1020. Zero constants yield a copy of the raw values.
            double correctionBase = 1.000 + ledStateDiff * correctionConstants[i];
            outputValues[i] = (int)Math.round(rawValues[i] / correctionBase);
        }

        return outputValues;
    }

    // Exact match only. "qc2" is not a qc model here, but it still gets the "qc" correction
    // constants.
    private boolean isQcModel() {
        return deviceModel != null && this.deviceModel.contentEquals("qc");
    }

    /**
     * Gets the internally stored reference color values.
     *
     * @return an array of reference color values, or a unity gain triplet if not set
     */
    public double[] getReferenceValues() {
        // Restores unit gain if the field is null. The stored array itself is returned, so writes
        // to it change the scaling.
        if (referenceValues == null) {
            referenceValues = NixDevice.unitGain;
        }

        return referenceValues;
    }

    /**
     * Gets the raw sensor values with or without an LED correction.
     *
     * @param useCorrectedReadings switches between active LED correction
     * @return a triplet of LED corrected or uncorrected values according to useCorrectedReadings
     */
    public int[] getRawOrCorrected(boolean useCorrectedReadings) {
        // With correction off, the stored raw array itself is returned, not a copy.
        return useCorrectedReadings ? applyModelCorrection() : rawValues;
    }

    /**
     * Gets the reference values for this object's color id.
     *
     * @return an array of values representing the reference color
     */
    @NonNull
    public double[] getColorReference() {
        return ColorSpace.getReference(colorId);
    }

    /**
     * Gets the XYZ values of the measured color, with the reference color applied.
     *
     * @return an array of scaled values (0-1) representing the sensor's measured color
     */
    @NonNull
    public double[] getXyz() {
        return computeXyz(true);
    }

    public double[] computeXyz(boolean applyColorCalibration) {
        if (cachedValues != null) {
            return cachedValues;
        }

        int[] rawValues = getScaledValues();
        double[] XYZ = ColorConverter.toXyz(rawValues, calibrationTable1, calibrationTable2, calibrationTable3);
        for (int i = 0; i < 3; ++i) {
            // Divides the converter's output by 100, so 45.0 becomes 0.45.
            XYZ[i] = XYZ[i] / 100.0f;
        }

        if (applyColorCalibration) {
            double[] colorInfo = ColorSpace.getReference(this.colorId);
            ColorConverter.applyReference(XYZ, colorInfo);
        }

        return XYZ;
    }

    /*
     * Sets a new set of reference or "gain" values for the sensor. Only the "qc" model accepts them.
     *
     * @param values an array of exactly 3 elements representing the actual sensor's gain values.
     *
     * @return true if the reference values were set successfully, false otherwise
     */
    public boolean setReferenceValues(double[] values) {
        // Non-qc models always fall back to unit gain and report false. The cache is left as it
        // is.
        if (!isQcModel()) {
            referenceValues = NixDevice.unitGain;
            return false;
        } else if (values == null || values.length != 3) {
            referenceValues = NixDevice.unitGain;
            cachedValues = null;
            return false;
        }

        // The caller's array is kept, not copied. Clearing the cache makes the next computeXyz use
        // it.
        referenceValues = values;
        cachedValues = null;
        return true;
    }

    /**
     * Enables or disables using corrected readings. By default, this is false.
     *
     * @param enabled true to enable LED correction of measurements, false otherwise.
     */
    public void setCorrectionEnabled(boolean enabled) {
        // verify we have the required data first
        if (rawValues == null || calibrationTable1 == null || calibrationTable2 == null || calibrationTable3 == null) {
            // Missing raw values or any missing calibration table make the call a no-op: the flag
            // and the cache stay as they were.
            return;
        }

        this.correctionEnabled = enabled;
        cachedValues = null;
    }

    /**
     * Sets initial readings that may be used to correct the sensor values depending on the model.
     *
     * @param measured the measured reading
     * @param baseline the baseline reading
     * @return true if the two readings differ by more than 100, false otherwise
     */
    public boolean setReadings(int measured, int baseline) {
        this.measuredValue = measured;
        this.baselineValue = baseline;
        // True means the correction will clamp the difference. For example, 350 and 200 differ by
        // 150, which is beyond the ±100 the correction uses.
        return Math.abs(this.measuredValue - this.baselineValue) > 100;
    }

    /**
     * Gets the sensor values in RGB, suitable to represent a color.
     *
     * @return the sensor values in RGB
     */
    @NonNull
    public double[] getRgbValues() {
        // Goes through getXyz, so the color reference is applied before conversion.
        return ColorConverter.xyzToRgb(getXyz(), getColorReference());
    }

    /**
     * Gets the sensor values in sRGB, suitable to represent a color.
     * This method is like getRgbValues() but returns short values.
     *
     * @return a triplet of sensor values in sRGB
     */
    @NonNull
    public short[] getSrgbShortValues() {
        return ColorConverter.xyzToSrgbShort(getXyz(), getColorReference());
    }

    /**
     * Gets the measured color in L*a*b* against the D50 reference white of the paint libraries.
     *
     * @return a triplet of L*, a* and b* values
     */
    @NonNull
    public double[] getLab() {
        return ColorConverter.xyzToLab(getXyz(), ColorSpace.REFERENCE);
    }
}
