// Stand-in for the intro library's parallax effect (not served by any registry): while paging,
// each registered view of a page moves sideways at its own factor of the page's offset.
package intro.pager.effects.transform;

import android.util.SparseArray;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ParallaxPageTransformer implements ViewPager.PageTransformer {
    private final SparseArray<Float> factors = new SparseArray<>();

    public void addParallaxView(int viewId, float factor) {
        factors.put(viewId, factor);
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
