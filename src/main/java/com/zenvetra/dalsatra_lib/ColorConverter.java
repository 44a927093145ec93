/*
 * Moves colour values between representations with static methods over double triples. toXyz turns
 * sensor counts into XYZ, and xyzToLab and labToXyz move between XYZ and Lab against a
 * ColorSpace's white. The sRGB methods first adapt between that white and D65 through adapt, and
 * convert handles the chromaticity form. No state is kept, and every method returns a new array
 * except applyReference, which scales its argument in place.
 */
package com.zenvetra.dalsatra_lib;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Standard CIE colorimetry for the sensor and the paint libraries: sensor counts to XYZ,
 * XYZ to and from L*a*b* against a space's white, XYZ to and from sRGB (Bradford adaptation to
 * D65 and the sRGB transfer curve), xyY, and the CIE76 colour difference.
 *
 * Calibration table layout read by {@link #toXyz}: each of the three tables (one per X, Y and Z
 * output) holds four little-endian IEEE-754 floats c0..c3, and the output is
 * c0 + c1 * raw[0] + c2 * raw[1] + c3 * raw[2], on a scale where the reference white reads 100.
 */
public final class ColorConverter {

    /**
     * Maps D65 XYZ to linear sRGB, and XYZ_FROM_SRGB is its inverse; changing one without the
     * other breaks round trips through rgbToXyz and xyzToRgb.
     */
    private static final double[][] SRGB_FROM_XYZ = {
            {3.2404542, -1.5371385, -0.4985314},
            {-0.9692660, 1.8760108, 0.0415560},
            {0.0556434, -0.2040259, 1.0572252}};
    private static final double[][] XYZ_FROM_SRGB = {
            {0.4124564, 0.3575761, 0.1804375},
            {0.2126729, 0.7151522, 0.0721750},
            {0.0193339, 0.1191920, 0.9503041}};
    /**
     * The inverse is stored to seven digits, so adapting a white to itself gives back the input
     * only up to that rounding.
     */
    private static final double[][] BRADFORD = {
            {0.8951, 0.2664, -0.1614},
            {-0.7502, 1.7135, 0.0367},
            {0.0389, -0.0685, 1.0296}};
    private static final double[][] BRADFORD_INVERSE = {
            {0.9869929, -0.1470543, 0.1599627},
            {0.4323053, 0.5183603, 0.0492912},
            {-0.0085287, 0.0400428, 0.9684867}};
    /**
     * This is DISPLAY's own array, not a copy, so it must never be written to.
     */
    private static final double[] D65 = ColorSpace.DISPLAY.white;

    private ColorConverter() {
    }

    /** Converts raw sensor counts to XYZ (white = 100) through the three calibration tables. */
    public static double[] toXyz(int[] raw, byte[] calX, byte[] calY, byte[] calZ) {
        return new double[] {applyTable(raw, calX), applyTable(raw, calY), applyTable(raw, calZ)};
    }

    private static double applyTable(int[] raw, byte[] table) {
        // Reads c0 first and then c1 to c3 in order. A table shorter than 16 bytes makes getFloat
        // throw BufferUnderflowException, and raw needs at least three counts.
        ByteBuffer buffer = ByteBuffer.wrap(table).order(ByteOrder.LITTLE_ENDIAN);
        double value = buffer.getFloat();
        for (int i = 0; i < 3; i++) {
            value += buffer.getFloat() * raw[i];
        }
        return value;
    }

    /** Scales XYZ relative to white (white = 1) to the given reference white, in place. */
    public static void applyReference(double[] xyz, double[] reference) {
        for (int i = 0; i < 3; i++) {
            xyz[i] *= reference[i];
        }
    }

    /** XYZ under the reference white to companded sRGB in 0..1. */
    public static double[] xyzToRgb(double[] xyz, double[] reference) {
        // The white is adapted to D65 before the matrix is applied, because SRGB_FROM_XYZ expects
        // a D65 white.
        double[] linear = multiply(SRGB_FROM_XYZ, adapt(xyz, reference, D65));
        double[] rgb = new double[3];
        for (int i = 0; i < 3; i++) {
            // Clamping before the curve clips out-of-gamut channels to 0..1. For example, linear
            // 0.5 becomes 1.055 * 0.5^(1/2.4) - 0.055 ≈ 0.7354, while 0.002 falls on the straight
            // segment as 0.0258.
            double c = Math.min(1.0, Math.max(0.0, linear[i]));
            rgb[i] = c <= 0.0031308 ? 12.92 * c : 1.055 * Math.pow(c, 1 / 2.4) - 0.055;
        }
        return rgb;
    }

    /** XYZ under the reference white to 8-bit sRGB. */
    public static short[] xyzToSrgbShort(double[] xyz, double[] reference) {
        double[] rgb = xyzToRgb(xyz, reference);
        // 0.7354 * 255 = 187.5, which rounds to 188; the upstream clamp keeps every channel within
        // 0..255.
        return new short[] {(short) Math.round(rgb[0] * 255), (short) Math.round(rgb[1] * 255), (short) Math.round(rgb[2] * 255)};
    }

    /** XYZ under the space's white to 8-bit sRGB. */
    public static short[] xyzToRgb(double[] xyz, ColorSpace space) {
        return xyzToSrgbShort(xyz, space.white);
    }

    /** 8-bit sRGB to XYZ under the space's white. */
    public static double[] rgbToXyz(short[] rgb, ColorSpace space) {
        double[] linear = new double[3];
        for (int i = 0; i < 3; i++) {
            double c = rgb[i] / 255.0;
            // For example, 128 gives 128/255 ≈ 0.5020, which is above 0.04045 and so becomes
            // ((0.5020 + 0.055) / 1.055)^2.4 ≈ 0.2159.
            linear[i] = c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
        }
        return adapt(multiply(XYZ_FROM_SRGB, linear), D65, space.white);
    }

    public static double[] xyzToLab(double[] xyz, ColorSpace space) {
        // xyz must be on the white's scale, where Y = 1. A value equal to the white gives Lab
        // (100, 0, 0), and Y = 0.18 gives cube root 0.5646 and L ≈ 49.5.
        double fx = labF(xyz[0] / space.white[0]);
        double fy = labF(xyz[1] / space.white[1]);
        double fz = labF(xyz[2] / space.white[2]);
        return new double[] {116 * fy - 16, 500 * (fx - fy), 200 * (fy - fz)};
    }

    public static double[] labToXyz(double[] lab, ColorSpace space) {
        double fy = (lab[0] + 16) / 116;
        double fx = fy + lab[1] / 500;
        double fz = fy - lab[2] / 200;
        return new double[] {space.white[0] * labFInverse(fx), space.white[1] * labFInverse(fy), space.white[2] * labFInverse(fz)};
    }

    /** Lab (DEFAULT) to the target space: XYZ or YXY. */
    public static double[] labTo(double[] lab, ColorSpace target) {
        // The Lab is always decoded against DEFAULT. Any target other than YXY receives the XYZ
        // values unchanged, because convert passes other pairs through.
        return convert(labToXyz(lab, ColorSpace.DEFAULT), ColorSpace.XYZ, target);
    }

    /** Converts between XYZ and its chromaticity form {Y, x, y}; any other pair is returned as is. */
    public static double[] convert(double[] values, ColorSpace from, ColorSpace to) {
        if (from == ColorSpace.XYZ && to == ColorSpace.YXY) {
            double sum = values[0] + values[1] + values[2];
            // A zero sum, as for black, yields all zeros instead of a division by zero.
            return sum == 0 ? new double[] {0, 0, 0} : new double[] {values[1], values[0] / sum, values[1] / sum};
        }
        if (from == ColorSpace.YXY && to == ColorSpace.XYZ) {
            double y = values[2] == 0 ? 0 : values[0] / values[2];
            // For example, with Y = 1, x = 0.3127 and y = 0.3290, Y / y ≈ 3.040, so X ≈ 0.9505 and
            // Z = (1 - 0.3127 - 0.3290) * 3.040 ≈ 1.0891. A zero y gives X = Z = 0.
            return new double[] {values[1] * y, values[0], (1 - values[1] - values[2]) * y};
        }
        return values.clone();
    }

    public static double[] fromLab(double[] lab, ColorSpace space) {
        return labToXyz(lab, space);
    }

    public static short[] toRgb(double[] xyz, ColorSpace space) {
        return xyzToRgb(xyz, space);
    }

    public static double[] toLab(double[] xyz, ColorSpace space) {
        return xyzToLab(xyz, space);
    }

    /** A copy of a stored Lab value as doubles. */
    public static double[] toDoubleLab(double[] lab, ColorSpace space) {
        return lab.clone();
    }

    public static short[] labToRgb(double[] lab, ColorSpace space) {
        return xyzToRgb(labToXyz(lab, space), space);
    }

    /** CIE76 colour difference: the Euclidean distance in Lab. */
    public static double deltaE(double[] lab1, double[] lab2) {
        double dl = lab1[0] - lab2[0];
        double da = lab1[1] - lab2[1];
        double db = lab1[2] - lab2[2];
        // For example, (50, 0, 0) against (53, 4, 0) gives sqrt(9 + 16) = 5.
        return Math.sqrt(dl * dl + da * da + db * db);
    }

    private static double labF(double t) {
        // The cube root applies above 216/24389 (about 0.008856) and a straight line applies below
        // it. Both branches give 24/116 at that point, so the curve is continuous.
        return t > 216.0 / 24389 ? Math.cbrt(t) : (24389.0 / 27 * t + 16) / 116;
    }

    private static double labFInverse(double f) {
        double cube = f * f * f;
        // Undoes labF with the same limit applied to the cube, inverting the straight segment
        // below it, so xyzToLab and labToXyz round-trip.
        return cube > 216.0 / 24389 ? cube : (116 * f - 16) * 27 / 24389;
    }

    // Bradford chromatic adaptation from one white to another.
    private static double[] adapt(double[] xyz, double[] from, double[] to) {
        double[] source = multiply(BRADFORD, from);
        double[] target = multiply(BRADFORD, to);
        double[] cone = multiply(BRADFORD, xyz);
        for (int i = 0; i < 3; i++) {
            // Each cone response is scaled by the ratio of the target white's response to the
            // source white's, so the source white lands exactly on the target white.
            cone[i] *= target[i] / source[i];
        }
        return multiply(BRADFORD_INVERSE, cone);
    }

    private static double[] multiply(double[][] m, double[] v) {
        double[] out = new double[3];
        for (int i = 0; i < 3; i++) {
            out[i] = m[i][0] * v[0] + m[i][1] * v[1] + m[i][2] * v[2];
        }
        return out;
    }
}
