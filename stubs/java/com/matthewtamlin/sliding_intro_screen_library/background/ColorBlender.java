// Stand-in for the intro library's background effect (not served by any registry): colours the
// pager with each page's colour, blending the two neighbouring colours while paging.
package com.matthewtamlin.sliding_intro_screen_library.background;

import androidx.core.graphics.ColorUtils;
import androidx.viewpager.widget.ViewPager;

import android.view.View;

/**
 * A page listener here, whereas the library's ColorBlender is a background manager that the
 * activity drives while paging.
 */
public class ColorBlender extends ViewPager.SimpleOnPageChangeListener {
    private final int[] colors;
    private View target;

    public ColorBlender(int[] colors) {
        this.colors = colors;
    }

    public void setTarget(View target) {
        this.target = target;
    }

    /** The colour shown at a page position plus the offset towards the next page. */
    public int colorAt(int position, float offset) {
        int next = Math.min(position + 1, colors.length - 1);
        return ColorUtils.blendARGB(colors[position], colors[next], offset);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (target != null) target.setBackgroundColor(colorAt(position, positionOffset));
    }
}
