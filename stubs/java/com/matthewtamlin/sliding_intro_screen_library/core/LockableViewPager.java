// Stand-in for the sliding intro screen library's pager (not served by any registry): a ViewPager
// whose paging by swipe and by command can be locked.
package com.matthewtamlin.sliding_intro_screen_library.core;

import android.content.Context;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class LockableViewPager extends ViewPager {
    /** The lock modes under the name their callers use. */
    public enum a_2 {
        UNLOCKED, FULLY_LOCKED
    }

    private a_2 lockMode = a_2.UNLOCKED;

    public LockableViewPager(Context context) {
        super(context);
    }

    public void setLockMode(a_2 mode) {
        lockMode = mode;
    }

    public a_2 getLockMode() {
        return lockMode;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return lockMode == a_2.UNLOCKED && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return lockMode == a_2.UNLOCKED && super.onTouchEvent(event);
    }

    @Override
    public void setCurrentItem(int item) {
        if (lockMode == a_2.UNLOCKED) super.setCurrentItem(item);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (lockMode == a_2.UNLOCKED) super.setCurrentItem(item, smoothScroll);
    }
}
