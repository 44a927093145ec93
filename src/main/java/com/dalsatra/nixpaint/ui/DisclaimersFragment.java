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
 * Allows the user to read general disclaimers
 */
public class DisclaimersFragment extends Fragment {

    /**
     * Set in onAttach. onResume casts it to AppCompatActivity, so the host must be one for the title to
     * be set.
     */
    private FragmentActivity activity;

    /**
     * Called when fragment view becomes visible
     */
    @Override
    public void onResume() {
        super.onResume();

        // set the fragment title
        ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.title_disclaimers));
        }
    }

    /**
     * Retrieve activities and resources needed by fragment
     * @param  context        Main activity instance
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // activity containing the fragment
            this.activity = getActivity();
        } catch (ClassCastException e) {
            // must extend FragmentActivity in order to user fragments effectively
            throw new ClassCastException("Activity must extent FragmentActivity");
        }
    }

    /**
     * Inflate the fragment view
     * @return the inflated view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout supplies all content; nothing in it is bound or changed here.
        View rootView = inflater.inflate(R.layout.fragment_disclaimers, container, false);

        return rootView;
    }
}
