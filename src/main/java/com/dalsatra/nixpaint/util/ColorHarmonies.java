/*
 * Turns a scanned color into paint suggestions for a chosen color harmony. suggestColors asks
 * buildHarmonyCandidates for up to four target colors. That method converts the input to RGB,
 * remaps its channel weights with normalizeWeights, reads hue, chroma and lightness from a
 * hexagonal chroma plane, and rotates the hue by the harmony type. Each target then goes back
 * through HSL, normalizeWeightsAlt and Lab. Every target is matched to a swatch by nearestSwatch,
 * which sorts the caller's list in place; the class itself holds no state.
 */
package com.dalsatra.nixpaint.util;

import androidx.core.graphics.ColorUtils;

import com.zenvetra.dalsatra_lib.ColorConverter;
import com.zenvetra.dalsatra_lib.ColorSpace;

import java.util.ArrayList;
import java.util.Collections;

public class ColorHarmonies
{


    /**
     * Removes the gray part by subtracting the smallest channel and remaps what remains into new
     * channels. It rescales them so their largest equals the largest remaining input channel, then
     * adds 1 minus the largest original channel. Traced on 0..1 input: yellow (1,1,0) gives
     * (0,1,0), green; green (0,1,0) gives (0,0.5,0.5), rescaled to cyan (0,1,1); red and blue come
     * back unchanged.
     */
    private static RgbColor normalizeWeights(RgbColor rgbColor)
    {

        double normalizationTerm = rgbColor.minComponent();

        double red = rgbColor.red - normalizationTerm;
        double green = rgbColor.green - normalizationTerm;
        double blue = rgbColor.blue - normalizationTerm;

        double x;
        double y;
        double z;

        x = red;
        x -= Math.min(red, green);
        y = green + Math.min(red, green);
        y /= 2.0;


        z = green;
        z += blue;
        z -= Math.min(red, green);
        z /= 2.0;

        double normalizationTerm2 = red + green + blue;

        // A gray input leaves every remaining channel at zero, so the rescale is skipped and all
        // three channels become just the offset added below; the inner check also keeps the
        // division away from zero.
        if (normalizationTerm2 > 0.0)
        {
            normalizationTerm2 = Math.max(red, Math.max(green, blue));
            normalizationTerm = Math.max(x, Math.max(y, z)) / normalizationTerm2;

            if (normalizationTerm != 0.0)
            {
                x /= normalizationTerm;
                y /= normalizationTerm;
                z /= normalizationTerm;
            }
        }

        // The offset is 1 minus the largest original channel, so it is 0 for any input with a
        // channel at 1, such as red (1,0,0).
        normalizationTerm = Math.min(1.0 - rgbColor.red,
                Math.min(1.0 - rgbColor.green, 1.0 - rgbColor.blue));

        x += normalizationTerm;
        y += normalizationTerm;
        z += normalizationTerm;

        return new RgbColor(x, y, z);
    }

    /**
     * Vertical factor of the hexagonal projection, which places green and blue 120 degrees either
     * side of red.
     */
    private static final double sqrt3Over2 = Math.sqrt(3.0) / 2.0;

    /**
     * Projects RGB onto a plane with red along +x: red (1,0,0) maps to (1,0), green to (-0.5,
     * 0.866) and blue to (-0.5, -0.866). Equal channels cancel to the origin, so a gray has no hue
     * direction.
     */
    private static double[] toChromaPlane(RgbColor rgbColor)
    {
        double[] coords = new double[2];
        double deltaX = rgbColor.red;
        double deltaY = rgbColor.green;
        double deltaZ = rgbColor.blue;

        coords[0] = deltaX - deltaY / 2.0 - deltaZ / 2.0;

        deltaX = deltaY * sqrt3Over2;
        deltaY = deltaZ * sqrt3Over2;

        coords[1] = deltaX - deltaY;

        return coords;

    }

    /**
     * Returns {hue in radians, chroma as the distance in the plane, lightness as the mean of the
     * largest and smallest channel}. toPolar returns {magnitude, angle}, so its indices are
     * swapped here.
     */
    private static double[] toPolarLch(RgbColor rgbColor)
    {
        double[] lch = toPolar(toChromaPlane(rgbColor));
        return(new double[] {lch[1], lch[0], (rgbColor.maxComponent()
                + rgbColor.minComponent()) / 2.0});

    }

    /**
     * Uses the same gray removal, rescale and offset as normalizeWeights, but with a remap that
     * reverses it on the traced cases. Green (0,1,0) gives (1,1,0), yellow, and cyan (0,1,1) gives
     * (0,2,0), which rescales to green (0,1,0).
     */
    private static RgbColor normalizeWeightsAlt(RgbColor rgbColor)
    {

        double normalizationTerm = rgbColor.minComponent();

        double red = rgbColor.red - normalizationTerm;
        double green = rgbColor.green - normalizationTerm;
        double blue = rgbColor.blue - normalizationTerm;

        double x;
        double y;
        double z;

        x = red + green - Math.min(green, blue);
        y = green + Math.min(green, blue);
        z = (blue - Math.min(green, blue)) * 2.0;

        double normalizationTerm2 = red + green + blue;

        if (normalizationTerm2 > 0.0)
        {
            normalizationTerm2 = Math.max(red, Math.max(green, blue));
            normalizationTerm = Math.max(x, Math.max(y, z)) / normalizationTerm2;

            if (normalizationTerm != 0.0)
            {
                x /= normalizationTerm;
                y /= normalizationTerm;
                z /= normalizationTerm;
            }
        }

        normalizationTerm = Math.min(1.0 - rgbColor.red,
                Math.min(1.0 - rgbColor.green, 1.0 - rgbColor.blue));

        x += normalizationTerm;
        y += normalizationTerm;
        z += normalizationTerm;

        return new RgbColor(x, y, z);
    }

    /**
     * atan2 yields (-pi, pi]; adding 2pi to non-positive angles moves the range to (0, 2pi]. An
     * angle of exactly 0, as for pure red or a zero vector, therefore comes back as 2pi.
     */
    private static double[] toPolar(double[] cartesian)
    {
        double[] polar = new double[2];

        double angle = Math.atan2(cartesian[1], cartesian[0]);

        // Magnitude
        polar[0] = Math.sqrt(cartesian[0] * cartesian[0] + cartesian[1] * cartesian[1]);

        // Angle
        polar[1] = (angle > 0.0) ? angle : angle + 2.0 * Math.PI;

        return polar;

    }

    /**
     * Passes the target to every swatch through setScanLab, sorts the caller's list in place by
     * PaintColor's ordering and returns the first element, so the list's order changes on each
     * call. An empty list yields a new blank PaintColor.
     */
    private static PaintColor nearestSwatch(double[] targetLab, ArrayList<PaintColor> swatches)
    {


        if (swatches.isEmpty()) return new PaintColor();

        for (int i = 0; i < swatches.size(); i++)
        {
            PaintColor c = swatches.get(i);
            c.setScanLab(targetLab);
            swatches.set(i, c);

        }
        Collections.sort(swatches);
        return swatches.get(0);

    }

    /**
     * The xyz argument is passed to labToXyz, so it is read as Lab. The result holds one Lab array
     * per non-null target slot, in slot order, so at most four.
     */
    private static ArrayList<double[]> buildHarmonyCandidates(double[] xyz, int harmonyType)
    {



        ArrayList<double[]> lchs = new ArrayList<> ();

        //get lch equivalent of scanned color
        RgbColor rgbColor =  new RgbColor(ColorConverter.xyzToRgb((ColorConverter.labToXyz(xyz,
                ColorSpace.DEFAULT)), ColorSpace.DEFAULT));


        // Same hue at several lightness levels, and the complement
        final int _MONOCHROMATIC = 0, _COMPLEMENTARY = 1, _ANALOGOUS = 2;

        // Split complementary (hue +- 150 degrees) and triadic (hue +- 120 degrees)
        final int _SPLIT_COMPLEMENTARY = 3, _TRIADIC = 4;

        // Four-color schemes
        final int _TETRADIC_RIGHT = 5, _TETRADIC_LEFT = 6;
        final int _SQUARE = 7;

        // Channels are divided by 255 first because normalizeWeights works on 0..1 values, as its
        // offset of 1 minus a channel shows.
        rgbColor = scaleDown(rgbColor);

        rgbColor = ColorHarmonies.normalizeWeights(rgbColor);

        double[] lch = toPolarLch(rgbColor);

        // Up to four target colors; unused slots are null
        double[][] targets = new double[4][3];
        // Set only for harmonies whose targets copy the scanned lightness; monochromatic and
        // analogous keep lightness as scanned.
        boolean shiftLightness;

        switch(harmonyType)
        {
            case _MONOCHROMATIC:

                // Four fixed lightness levels at the scanned hue and chroma; shiftLightness stays
                // false, so these levels are not replaced.
                targets[0] = new double[] {lch[0], lch[1], 0.8};
                targets[1] = new double[] {lch[0], lch[1], 0.6};
                targets[2] = new double[] {lch[0], lch[1], 0.4};
                targets[3] = new double[] {lch[0], lch[1], 0.2};
                shiftLightness = false;
                break;


            case _COMPLEMENTARY:

                targets[0] = new double[] {lch[0] + Math.PI, lch[1], lch[2]};
                targets[1] = null;
                targets[2] = null;
                targets[3] = null;
                shiftLightness = true;
                break;

            case _ANALOGOUS:

                // +- 30 degrees
                targets[0] = new double[] {lch[0] + 0.5235987755982988, lch[1], lch[2]};
                targets[1] = new double[] {lch[0] - 0.5235987755982988, lch[1], lch[2]};
                targets[2] = null;
                targets[3] = null;
                shiftLightness = false;
                break;

            case _SPLIT_COMPLEMENTARY:

                // +150 and +210 degrees
                targets[0] = new double[] {lch[0] + 2.6179938779914944, lch[1], lch[2]};
                targets[1] = new double[] {lch[0] + 3.6651914291880923, lch[1], lch[2]};
                targets[2] = null;
                targets[3] = null;
                shiftLightness = true;
                break;

            case _TRIADIC:

                // +- 120 degrees
                targets[0] = new double[] {lch[0] + 2.0943951023931953, lch[1], lch[2]};
                targets[1] = new double[] {lch[0] - 2.0943951023931953, lch[1], lch[2]};
                targets[2] = null;
                targets[3] = null;
                shiftLightness = true;
                break;

            case _TETRADIC_RIGHT:

                // +180, +60 and +240 degrees
                targets[0] = new double[] {(lch[0] + Math.PI), lch[1], lch[2]};
                targets[1] = new double[] {(lch[0] + 1.0471975511965976), lch[1], lch[2]};
                targets[2] = new double[] {(lch[0] + 4.1887902047863905), lch[1], lch[2]};
                targets[3] = null;
                shiftLightness = true;
                break;

            case _TETRADIC_LEFT:

                // +180, -60 and +120 degrees
                targets[0] = new double[] {(lch[0] + Math.PI), lch[1], lch[2]};
                targets[1] = new double[] {(lch[0] - 1.0471975511965976), lch[1], lch[2]};
                targets[2] = new double[] {(lch[0] + 2.0943951023931953), lch[1], lch[2]};
                targets[3] = null;
                shiftLightness = true;
                break;

            case _SQUARE:

                // +90, +180 and +270 degrees
                targets[0] = new double[] {(lch[0] + 1.5707963267948966), lch[1], lch[2]};
                targets[1] = new double[] {(lch[0] + Math.PI), lch[1], lch[2]};
                targets[2] = new double[] {(lch[0] + 4.71238898038469), lch[1], lch[2]};
                targets[3] = null;
                shiftLightness = true;
                break;

            default:

                shiftLightness = false;
                break;
        }

        // Lightness given to targets that keep the scanned color's lightness
        double lightness;
        if (shiftLightness)
        {
            // lightness = (0.5 - L) / ((C + 0.01)^2 * 10000) + 0.5. At zero chroma the denominator
            // is about 1, so L = 0.3 becomes about 0.7. At C = 0.2 it is 441, giving about 0.5005,
            // so higher chroma settles near 0.5.
            double numerator = (0.5 - lch[2]) * 1.0;
            double denominator = (float) (Math.pow(lch[1] + 0.01f, 2.0) * 10000.0);
            lightness = numerator / denominator + 0.5;
        }
        else
        {
            lightness = lch[2];
        }

        for(int j=0; j<targets.length;j++)
        {
            if (targets[j] == null)
                continue;

            // Only slots that still hold the scanned lightness take the shifted value; the exact
            // comparison works because those slots copied lch[2] unchanged.
            if (targets[j][2] == lch[2])
                targets[j][2] = lightness;

            // Wrapped before the conversion to degrees so HSLToColor receives a hue between 0 and
            // 360.
            targets[j][0] = wrapHue(targets[j][0]);

            // HSLToColor takes hue in degrees, then saturation and lightness; the chroma value is
            // passed as the saturation.
            float[] fLchs = new float[] {(float) Math.toDegrees(targets[j][0]), (float)targets[j][1],(float)targets[j][2]};
            rgbColor = new RgbColor(ColorUtils.HSLToColor(fLchs));

            // Scaled to 0..1 for normalizeWeightsAlt and then back by 255 before toShortArray
            // feeds rgbToXyz.
            rgbColor = scaleDown(rgbColor);

            rgbColor = ColorHarmonies.normalizeWeightsAlt(rgbColor);

            rgbColor = scaleUp(rgbColor);

            double[] paintColor = ColorConverter.xyzToLab(
                    ColorConverter.rgbToXyz(rgbColor.toShortArray(), ColorSpace.DEFAULT),
                    ColorSpace.DEFAULT);


            // for mono chromatic

            if(harmonyType == _MONOCHROMATIC)
            {
                // Monochromatic candidates keep the computed first component but take the second
                // and third from the input, so across the four levels only the first component
                // varies.
                paintColor[1] = xyz[1];
                paintColor[2] = xyz[2];
            }

            lchs.add(paintColor);

        }



        return lchs;

    }





    private static RgbColor scaleDown(RgbColor rgbColor)
    {
        return new RgbColor(rgbColor.red / 255.0, rgbColor.green / 255.0, rgbColor.blue / 255.0);

    }

    private static RgbColor scaleUp(RgbColor rgbColor)
    {
        return new RgbColor(rgbColor.red * 255.0, rgbColor.green * 255.0, rgbColor.blue * 255.0);

    }



    // Suggests a list of suggestions (target colors, which may be used in
    // various combinations) for determining the closest harmonious color to
    // the one given.
    public static ArrayList<PaintColor> suggestColors(double[] xyz, ArrayList<PaintColor> swatches, int harmonyType)
    {
        // Build color harmony candidates
        ArrayList<double[]> candidates = ColorHarmonies.buildHarmonyCandidates(xyz,harmonyType);


        ArrayList<PaintColor> results = new ArrayList<>();

        // One match per candidate, in candidate order; nearestSwatch reorders swatches on every
        // pass.
        for(double[] lch : candidates)
        {
            PaintColor nearest = nearestSwatch(lch,swatches);
            if (!(results.add(nearest)))
                break;
        }

        // Check for duplicate matches
        if (results.size() > 1)
        {
            PaintColor first = results.get(0);

            boolean duplicate = false;

            // If any later match compares equal to the first, the whole list is cleared and the
            // caller gets no suggestions. Matches that equal each other but not the first are
            // kept.
            for (int i = 1; i < results.size(); i++)
            {
                if((results.get(i)).compareTo(first) == 0)
                    duplicate = true;

                else continue;

            }

            if (duplicate)
                results.clear();
        }

        return results;

    }

    // Wraps the hue back into the range 0 to 2pi
    private static double wrapHue(double angle)
    {
        // One turn of 2pi is enough: hues from toPolar lie in (0, 2pi] and offsets run from -120
        // to +270 degrees, so sums stay inside (-2pi, 4pi). For example, 0.5 - 2.094 becomes
        // 4.689, and exactly 2pi is left as is.
        if(angle<0)
            return angle+(2*Math.PI);

        else if(angle>(2*Math.PI))
            return angle-(2*Math.PI);

        else return angle;


    }
}
