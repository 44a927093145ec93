/*
 * Lists the colour spaces with their reference whites. ColorConverter reads white directly and
 * tells spaces apart by identity, so DEFAULT, REFERENCE, XYZ and YXY stay separate constants even
 * though their whites are equal.
 */
package com.zenvetra.dalsatra_lib;

/**
 * The colour spaces the converter works in. Each holds the XYZ of its reference white, scaled so
 * that Y = 1: the Lab spaces are relative to it, and RGB output is adapted from it to sRGB's D65.
 */
public enum ColorSpace {
    /** Lab against D50, the space paint libraries and sensor readings are kept in. */
    DEFAULT(0.96422, 1.0, 0.82521),
    /** Lab against D65, the white of the sRGB display. */
    DISPLAY(0.95047, 1.0, 1.08883),
    /** Lab against D50, the space the library's reference values are stored in. */
    REFERENCE(0.96422, 1.0, 0.82521),
    /** Plain XYZ (D50 white). */
    XYZ(0.96422, 1.0, 0.82521),
    /** Chromaticity form of XYZ: {Y, x, y}. */
    YXY(0.96422, 1.0, 0.82521);

    final double[] white;

    ColorSpace(double x, double y, double z) {
        // Each constant gets its own array, so writing into one white would change every
        // conversion that uses that constant and no other.
        white = new double[] {x, y, z};
    }

    /**
     * Gets the reference white a sensor colour id is measured against: id 0x0004 is D50, id
     * 0x0009 is D65 and any other id falls back to D50.
     *
     * @param colorId the sensor colour id (the slot's integration time)
     * @return a new array with the white's X, Y, Z (Y = 1)
     */
    public static double[] getReference(int colorId) {
        return (colorId == 0x0009 ? DISPLAY : DEFAULT).white.clone();
    }
}
