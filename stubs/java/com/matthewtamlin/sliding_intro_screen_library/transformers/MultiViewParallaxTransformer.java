// Stand-in for the intro library's parallax effect (not served by any registry): while paging,
// each registered view of a page moves sideways at its own factor of the page's offset.
package com.matthewtamlin.sliding_intro_screen_library.transformers;

import android.util.SparseArray;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class MultiViewParallaxTransformer implements ViewPager.PageTransformer {
    private final SparseArray<Float> factors = new SparseArray<>();

    public MultiViewParallaxTransformer withParallaxView(int viewId, float factor) {
        factors.put(viewId, factor);
        return this;
    }

    @Override
    public void transformPage(View page, float position) {
        for (int i = 0; i < factors.size(); i++) {
            View view = page.findViewById(factors.keyAt(i));
            if (view != null) {
                view.setTranslationX(position * page.getWidth() * (factors.valueAt(i) - 1f));
            }
        }
    }
}
