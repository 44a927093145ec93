// Stand-in for the sliding intro screen library's activity (not served by any registry): shows
// the generated pages in a lockable ViewPager with back, next and final (done) buttons. The final
// button shows on the last page and runs the generated final button behaviour.
package com.matthewtamlin.sliding_intro_screen_library.core;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.matthewtamlin.sliding_intro_screen_library.background.ColorBlender;
import com.matthewtamlin.sliding_intro_screen_library.buttons.IntroButton;
import com.matthewtamlin.sliding_intro_screen_library.buttons.IntroButtonAccessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class IntroActivity extends AppCompatActivity {
    private LockableViewPager pager;
    private Button backButton;
    private Button nextButton;
    private IntroButton finalButton;
    private boolean finalButtonDisabled;
    private boolean hideBackButton;
    private boolean hideNextButton;
    private final List<Fragment> pages = new ArrayList<>();

    /** The pages to show, in order. */
    protected abstract Collection<Fragment> generatePages(Bundle savedInstanceState);

    /** What the final button does. */
    protected abstract IntroButton.Behaviour generateFinalButtonBehaviour();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        pager = new LockableViewPager(this);
        pager.setId(View.generateViewId());
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout buttons = new LinearLayout(this);
        backButton = new Button(this);
        backButton.setText("Back");
        backButton.setOnClickListener(v -> pager.setCurrentItem(pager.getCurrentItem() - 1));
        nextButton = new Button(this);
        nextButton.setText("Next");
        nextButton.setOnClickListener(v -> goToNextPage());
        finalButton = new IntroButton(this);
        finalButton.setText("Done");
        for (Button button : new Button[] {backButton, nextButton, finalButton}) {
            buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        root.addView(buttons);
        setContentView(root);
        pages.addAll(generatePages(savedInstanceState));
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return pages.get(position);
            }

            @Override
            public int getCount() {
                return pages.size();
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateButtons();
            }
        });
        finalButton.setBehaviour(generateFinalButtonBehaviour());
        updateButtons();
    }

    private void updateButtons() {
        boolean last = pager.getCurrentItem() == pages.size() - 1;
        backButton.setVisibility(hideBackButton || pager.getCurrentItem() == 0 ? View.INVISIBLE : View.VISIBLE);
        nextButton.setVisibility(last || hideNextButton ? View.GONE : View.VISIBLE);
        finalButton.setVisibility(last ? View.VISIBLE : View.GONE);
        finalButton.setEnabled(!finalButtonDisabled);
    }

    /** Hides the status bar. */
    protected void hideStatusBar() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** Disables the final button. */
    protected void disableFinalButton(boolean disabled) {
        finalButtonDisabled = disabled;
        updateButtons();
    }

    /** Hides the back button. */
    protected void disableLeftButton(boolean hide) {
        hideBackButton = hide;
        updateButtons();
    }

    /** Hides the next button. */
    protected void disableRightButton(boolean hide) {
        hideNextButton = hide;
        updateButtons();
    }

    protected IntroButtonAccessor getFinalButtonAccessor() {
        return new IntroButtonAccessor(finalButton);
    }

    /** Shows the page at the index. */
    protected void goToPage(int index) {
        pager.setCurrentItem(Math.min(index, pages.size() - 1));
    }

    /** Shows the next page. */
    protected void goToNextPage() {
        pager.setCurrentItem(pager.getCurrentItem() + 1);
    }

    protected void addPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pager.addOnPageChangeListener(listener);
    }

    /** Sets the background that follows the paging. */
    protected void setBackgroundManager(ColorBlender background) {
        background.setTarget(pager);
        pager.addOnPageChangeListener(background);
        background.onPageScrolled(pager.getCurrentItem(), 0f, 0);
    }

    protected void setPageTransformer(boolean reverseDrawingOrder, ViewPager.PageTransformer transformer) {
        pager.setPageTransformer(reverseDrawingOrder, transformer);
    }

    protected void setPagingLockMode(LockableViewPager.LockMode lockMode) {
        pager.setLockMode(lockMode);
    }
}
