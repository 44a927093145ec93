package com.dalsatra.nixpaint.util;

/**
 * Mutable holder for three colour channels kept as doubles; the constructors shown fill them with
 * integer values.
 */
public class RgbColor {

    public double red;
    public double green;
    public double blue;

    /**
     * Constructor with initial red, green and blue values provided.
     */
    RgbColor(double red, double green, double blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    /**
     * Determines max component out of the 3 RGB components.
     *
     * @return Maximum component of the 3.
     */
    double maxComponent() {
        return Math.max(red, Math.max(green, blue));
    }

    /**
     * Determines min component out of the 3 RGB components.
     *
     * @return Minimum component of the 3.
     */
    double minComponent() {
        return Math.min(red, Math.min(green, blue));
    }

    /**
     * Helper to convert the RgbColor values to a short array.
     * CAVEAT: May result in a loss of precision.
     *
     * @return Returns a <r, g, b> short array of the RgbColor values.
     */
    short[] toShortArray() {
        // Each cast truncates toward zero, so 200.7 becomes 200; values beyond the short range
        // wrap around.
        return new short[]{(short) red, (short) green, (short) blue};
    }

    @Override
    public String toString() {
        return "RgbColor{" +
                "red=" + red +
                ", green=" + green +
                ", blue=" + blue +
                '}';
    }

    /**
     * Needs at least three elements; any beyond index 2 are ignored.
     */
    RgbColor(short[] rgb) {
        this.red = rgb[0];
        this.green = rgb[1];
        this.blue = rgb[2];
    }

    /**
     * Constructor for creating new RgbColor from single number.
     *
     * @param rgb RGB value as a single number.
     */
    RgbColor(int rgb) {
        // Unpacks 0xRRGGBB and masks off the top byte, so 0xFF12AB34 gives red 18, green 171, blue
        // 52.
        red = (rgb & 0xff0000) >> 16;
        green = (rgb & 0xff00) >> 8;
        blue = rgb & 0xff;
    }

}
