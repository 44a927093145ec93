// Stand-in for the sliding intro screen library's pager (not served by any registry): a ViewPager
// whose paging by swipe and by command can be locked.
package com.matthewtamlin.sliding_intro_screen_library.core;

import android.content.Context;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class LockableViewPager extends ViewPager {
    /** The lock modes. */
    public enum LockMode {
        UNLOCKED, FULLY_LOCKED
    }

    private LockMode lockMode = LockMode.UNLOCKED;

    public LockableViewPager(Context context) {
        super(context);
    }

    public void setLockMode(LockMode mode) {
        lockMode = mode;
    }

    public LockMode getLockMode() {
        return lockMode;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return lockMode == LockMode.UNLOCKED && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return lockMode == LockMode.UNLOCKED && super.onTouchEvent(event);
    }

    @Override
    public void setCurrentItem(int item) {
        if (lockMode == LockMode.UNLOCKED) super.setCurrentItem(item);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (lockMode == LockMode.UNLOCKED) super.setCurrentItem(item, smoothScroll);
    }
}
