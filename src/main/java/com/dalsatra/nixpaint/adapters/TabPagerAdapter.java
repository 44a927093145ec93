/*
 * Supplies pager pages from a list of PalettePageFragment filled through addPage. Page order, page
 * count and tab titles all follow that list.
 */
package com.dalsatra.nixpaint.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.dalsatra.nixpaint.ui.PalettePageFragment;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {

    /**
     * A fragment's index in this list is its page position, and its title comes from the
     * fragment's paletteLabel.
     */
    private List<PalettePageFragment> pages = new ArrayList<>();

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
        pages.clear();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.get(position).paletteLabel;
    }

    @Override
    public Fragment getItem(int position) {
        // A null entry is replaced by a new, empty PalettePageFragment before being handed to the
        // pager.
        return pages.get(position) != null ? pages.get(position) : new PalettePageFragment();
    }

    public void addPage(PalettePageFragment f) {
        // Appends at the end, so pages appear in the order they are added.
        pages.add(f);
    }
}
