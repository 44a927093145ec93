/*
 * Shows a fixed regulatory-information layout and sets the action-bar title while the screen is in
 * the foreground.
 */
package com.dalsatra.nixpaint.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalsatra.nixpaint.R;

/**
 * Shows regulatory information.
 */

public class RegulatoryFragment extends Fragment
{
    /**
     * Set in onAttach and read in onResume to reach the support action bar; the cast there
     * requires an AppCompatActivity host.
     */
    private FragmentActivity activity;

    @Override
    public void onResume()
    {
        super.onResume();
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        if (actionBar != null) actionBar.setTitle(getString(R.string.title_regulatory_information));
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            activity = getActivity();
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException("Activity must extent FragmentActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view is not attached to the container here, because the fragment manager adds the
        // returned view itself.
        return inflater.inflate(R.layout.fragment_regulatory, container, false);
    }
}
