/*
 * Unit tests of ColorConverter, which converts among sRGB, XYZ, Lab and Yxy and measures the
 * distance between Lab colours. They also check the luminance of PaintColor, and ColorSensor,
 * which turns raw channel counts plus three float tables into Lab and sRGB. Known values are
 * traced by hand: white, dark grey, the 3-4-5 distance and mid-grey reflectance.
 */
package com.zenvetra.dalsatra_lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ColorConverterTest {
    /**
     * Each use passes clone(), so this shared array stays unchanged even if a conversion writes
     * into its argument.
     */
    private static final double[] D50 = ColorSpace.getReference(4);

    @Test
    public void srgbRedHasItsPublishedLabAndComesBack() {
        double[] lab = ColorConverter.xyzToLab(ColorConverter.rgbToXyz(new short[] {255, 0, 0}, ColorSpace.DEFAULT), ColorSpace.DEFAULT);
        // sRGB red in CIELAB (D50): L 54.29, a 80.80, b 69.89
        assertArrayEquals(new double[] {54.29, 80.80, 69.89}, lab, 0.1);
        // Rounding back to shorts gives exactly 255, 0, 0 again.
        assertArrayEquals(new short[] {255, 0, 0}, ColorConverter.labToRgb(lab, ColorSpace.DEFAULT));
    }

    @Test
    public void whiteIsLightness100AndNeutral() {
        double[] lab = ColorConverter.xyzToLab(D50.clone(), ColorSpace.REFERENCE);
        // Every ratio to the white is 1, so L = 116·1 − 16 = 100 and a = b = 500·(1 − 1) = 0.
        assertArrayEquals(new double[] {100, 0, 0}, lab, 1e-9);
        assertArrayEquals(new short[] {255, 255, 255}, ColorConverter.xyzToSrgbShort(D50.clone(), D50));
        // Dark colours take the linear part of the Lab curve.
        double[] dark = {0.001, 0.001, 0.001};
        assertArrayEquals(dark, ColorConverter.labToXyz(ColorConverter.xyzToLab(dark, ColorSpace.XYZ), ColorSpace.XYZ), 1e-12);
    }

    @Test
    public void deltaEIsZeroForItselfAndOrdersNearerFirst() {
        double[] grey = {50, 0, 0};
        assertEquals(0, ColorConverter.deltaE(grey, grey), 0);
        // A step of 1 in L is nearer than a step of 3 in a.
        assertTrue(ColorConverter.deltaE(grey, new double[] {51, 0, 0}) < ColorConverter.deltaE(grey, new double[] {50, 3, 0}));
        // sqrt(3² + 4²) = 5, the plain Euclidean distance in Lab.
        assertEquals(5, ColorConverter.deltaE(grey, new double[] {53, 4, 0}), 1e-12);
    }

    @Test
    public void luminanceComesFromTheYOfYxy() {
        double[] yxy = ColorConverter.convert(D50.clone(), ColorSpace.XYZ, ColorSpace.YXY);
        // Yxy keeps Y first, and the white's Y is 1.
        assertEquals(1.0, yxy[0], 1e-12);
        assertArrayEquals(D50, ColorConverter.convert(yxy, ColorSpace.YXY, ColorSpace.XYZ), 1e-12);
        // Black converts to zeros instead of dividing by X + Y + Z = 0.
        assertArrayEquals(new double[] {0, 0, 0}, ColorConverter.convert(new double[3], ColorSpace.XYZ, ColorSpace.YXY), 0);
        com.dalsatra.nixpaint.util.PaintColor grey = new com.dalsatra.nixpaint.util.PaintColor();
        // Y = ((50 + 16) / 116)³ = 0.5690³ = 0.1842, so 18.42 %.
        grey.paintLab = new double[] {50, 0, 0};
        // A paint's light reflectance value: L* 50 reflects 18.42 % of the light.
        assertEquals(18.42, grey.getLuminance(), 0.01);
    }

    private static byte[] table(float c0, float c1, float c2, float c3) {
        // Packs four little-endian floats into the 16 bytes the ColorSensor constructor takes for
        // each of X, Y and Z.
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putFloat(c0).putFloat(c1).putFloat(c2).putFloat(c3).array();
    }

    @Test
    public void readingBecomesLabThroughColorSensor() {
        // Tables mapping 1000 counts per channel to 50 % of the white.
        byte[] x = table(0, 0.05f, 0, 0);
        byte[] y = table(0, 0, 0.05f, 0);
        byte[] z = table(0, 0, 0, 0.05f);
        ColorSensor sensor = new ColorSensor(new int[] {1000, 1000, 1000}, x, y, z, 4, "", "pro2", "H2.1.0");
        // Each of X, Y and Z comes to 1000 × 0.05 = 50, half the white, so f = 0.5^(1/3) = 0.7937,
        // L = 116 × 0.7937 − 16 = 76.07 and a = b = 0.
        double[] lab = sensor.getLab();
        assertEquals(76.07, lab[0], 0.01);
        assertEquals(0, lab[1], 1e-9);
        assertEquals(0, lab[2], 1e-9);
        short[] rgb = sensor.getSrgbShortValues();
        // A neutral Lab gives equal red, green and blue.
        assertEquals(rgb[0], rgb[1]);
        assertEquals(rgb[1], rgb[2]);
    }
}
