/*
 * Displays a chosen paint color as a swatch with its name, number, brand and collection, and below
 * it a swipeable pager of color-scheme pages built from that color. The host passes the paint list
 * and the selected color through setPalettes before the fragment resumes. On the first resume with
 * an empty adapter, generatePalettes builds up to eight PalettePageFragment pages on a background
 * thread behind a progress dialog, and showPager then attaches the adapter. Later resumes reuse
 * those pages and restore the page position saved in onPause. The help menu item explains the
 * scheme on the current page, and a one-time tutorial points at the tab strip.
 */
package com.dalsatra.nixpaint.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.zenvetra.dalsatra_lib.ColorConverter;
import com.zenvetra.dalsatra_lib.ColorSpace;
import com.dalsatra.nixpaint.R;
import com.dalsatra.nixpaint.adapters.TabPagerAdapter;
import com.dalsatra.nixpaint.util.AppPreferences;
import com.dalsatra.nixpaint.util.PaintColor;
import com.dalsatra.nixpaint.util.ShareHelper;

import java.util.ArrayList;

/**
 * Shows the selected paint color and the color schemes generated from it.
 */

public class PaletteBrowserFragment extends Fragment
{
    /**
     * Base color whose Lab value seeds every scheme. It must be set through setPalettes before
     * onResume, since showBaseColor and generatePalettes both read it.
     */
    private PaintColor selectedPalette;
    /**
     * Candidate paints handed to each page, from which that page's scheme matches are chosen.
     */
    private ArrayList<PaintColor> palettes;
    private Context context;
    private View rootView;
    private FragmentActivity activity;
    private TextView colorNameLabel;
    private TextView colorCollectionLabel;
    private TextView colorBrandLabel;
    private TextView colorIdLabel;
    private View baseSwatch;
    private ViewPager palettePager;
    /**
     * Holds only pages that found matches, so its positions can differ from scheme indexes.
     */
    private TabPagerAdapter pagerAdapter;
    /**
     * Pager position saved in onPause and restored by showPager, so coming back shows the same
     * scheme; 0 before the first pause.
     */
    private int currentPage = 0;
    // True while generatePalettes is still adding pages.
    private boolean generating = false;
    /**
     * Kept so showTutorial does not build a second overlay while one is still showing.
     */
    private ShowcaseView showcaseView;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Stores the context and host activity used later for dialogs, resources, preferences and
        // the action bar.
        this.context = context;
        try
        {
            activity = getActivity();
        } catch (ClassCastException e)
        {
            throw new ClassCastException("Activity must extent FragmentActivity");
        }
    }

    /**
     * Configure fragment options and enable the options menu
     *
     * @param savedInstanceState Bundle object containing saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps rootView, the generated pages and currentPage across
        // configuration changes, which is why onCreateView reuses an existing root view.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.fragment_palette_browser_action_items, menu);
        MenuItem helpItem = menu.findItem(R.id.action_help);
        helpItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        helpItem.setOnMenuItemClickListener(menuItem ->
        {
            try
            {
                // The help text is chosen by the page's own paletteIndex rather than the pager
                // position, because pages without matches were dropped; e.g. if the complementary
                // scheme found nothing, the second page holds scheme 2 and shows the analogous
                // help. An IndexOutOfBoundsException from the lookup is swallowed, so the tap then
                // does nothing.
                PalettePageFragment currentPageFragment = (PalettePageFragment) pagerAdapter.getItem(palettePager.getCurrentItem());
                showHelpDialog(currentPageFragment.paletteIndex);
            } catch (IndexOutOfBoundsException ignored)
            {
            }
            return true;
        });
    }

    /**
     * Inflate layout and save references to views
     *
     * @param inflater           Inflater object for converting layout to root View object
     * @param container          The view that will contain this fragment's Views
     * @param savedInstanceState Bundle object containing saved instance state
     * @return Root view object for the converted layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Views are inflated and bound only once; with the retained instance, a later call returns
        // the same root view with its labels and pager intact.
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.fragment_palette_browser, container, false);
            bindViews();
        }
        return rootView;
    }

    /**
     * Called when View creation is complete.
     *
     * @param view               View object from onCreateView()
     * @param savedInstanceState Bundle object containing saved instance state
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Initialize references to views
     */
    private void bindViews()
    {
        baseSwatch = rootView.findViewById(R.id.base_swatch);
        colorNameLabel = rootView.findViewById(R.id.color_name_label);
        colorIdLabel = rootView.findViewById(R.id.color_id_label);
        colorBrandLabel = rootView.findViewById(R.id.color_brand_label);
        colorCollectionLabel = rootView.findViewById(R.id.color_collection_label);
        palettePager = rootView.findViewById(R.id.palette_pager);
        // Uses the child fragment manager because the pages are fragments nested inside this one.
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        PagerTabStrip tabStrip = palettePager.findViewById(R.id.palette_pager_title);
        tabStrip.setDrawFullUnderline(false);
        tabStrip.setTextColor(Color.BLACK);
        tabStrip.setTabIndicatorColor(ContextCompat.getColor(context, R.color.colorAccent));
        // Bolds each TextView inside the tab strip at this point, keeping its existing typeface
        // family.
        for (int i = 0; i < tabStrip.getChildCount(); ++i)
        {
            View nextChild = tabStrip.getChildAt(i);
            if (nextChild instanceof TextView)
            {
                TextView textViewToConvert = (TextView) nextChild;
                textViewToConvert.setTypeface(textViewToConvert.getTypeface(), Typeface.BOLD);
            }
        }
        // Stays hidden until showPager attaches the adapter, so the pager is not shown while
        // schemes are still being generated.
        palettePager.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds the scheme pages off the main thread. The generating flag is set before the task
     * starts, so an onResume during the run does not start a second one. onPostExecute clears the
     * flag and shows the pager.
     */
    private static void generatePalettes(final PaletteBrowserFragment fragment)
    {
        final Context context = fragment.context;
        final ProgressDialog progressDialog = new ProgressDialog(context, R.style.AlertDialogStyle);
        // The dialog stays up until onPostExecute dismisses it; back presses cannot close it
        // early.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(context.getString(R.string.status_generating_palettes));
        fragment.generating = true;
        new AsyncTask<Void, Void, Boolean>()
        {
            long startTime = 0;

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                progressDialog.show();
                startTime = System.currentTimeMillis();
            }

            @Override
            protected Boolean doInBackground(Void... voids)
            {
                // Schemes 0 to 7 are tried in order. Each page computes its matches from the base
                // color's Lab value and the paint list, and a page whose match list is empty is
                // never added to the adapter.
                for (int i = 0; i < 8; i++)
                {
                    PalettePageFragment nextPage = new PalettePageFragment();
                    nextPage.configure(context, fragment.palettes, fragment.selectedPalette.paintLab, i);
                    nextPage.loadMatches();
                    nextPage.setPaletteLabels(context, i);
                    if (!nextPage.matches.isEmpty()) fragment.pagerAdapter.addPage(nextPage);
                }
                // Example: if the eight schemes took 300 ms, delay is 450 and the thread sleeps
                // that long; if they took 900 ms, delay is negative and there is no sleep.
                long delay = 750 - (System.currentTimeMillis() - startTime); // Keep the progress dialog up for at least 750 milliseconds in total.
                if (delay > 0) try
                {
                    Thread.sleep(delay);
                } catch (Throwable ignored)
                {
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                progressDialog.dismiss();
                fragment.generating = false;
                fragment.showPager();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    private void showBaseColor()
    {
        // Converts the stored Lab value to display-space RGB. The same color also picks a
        // contrasting text color, so the four labels stay readable on the swatch.
        short[] rgb = ColorConverter.toRgb(ColorConverter.fromLab(selectedPalette.paintLab, ColorSpace.DISPLAY), ColorSpace.DISPLAY);
        GradientDrawable swatchColor = new GradientDrawable();
        swatchColor.setColor(Color.rgb(rgb[0], rgb[1], rgb[2]));
        baseSwatch.setBackground(swatchColor);
        int textColor = ShareHelper.contrastTextColor(Color.rgb(rgb[0], rgb[1], rgb[2]));
        colorNameLabel.setText(selectedPalette.paintName);
        colorIdLabel.setText(selectedPalette.paintNumber);
        colorBrandLabel.setText(selectedPalette.brand);
        colorCollectionLabel.setText(selectedPalette.collection);
        colorNameLabel.setTextColor(textColor);
        colorIdLabel.setTextColor(textColor);
        colorBrandLabel.setTextColor(textColor);
        colorCollectionLabel.setTextColor(textColor);
        colorNameLabel.setVisibility(View.VISIBLE);
        colorIdLabel.setVisibility(View.VISIBLE);
        colorBrandLabel.setVisibility(View.VISIBLE);
        colorCollectionLabel.setVisibility(View.VISIBLE);
    }

    private void showPager()
    {
        palettePager.setAdapter(pagerAdapter);
        // Restores the position saved in onPause; on the first display currentPage is still 0.
        palettePager.setCurrentItem(currentPage);
        palettePager.setVisibility(View.VISIBLE);
        // Runs after the pager is made visible, so the tutorial can target its tab strip.
        if (AppPreferences.shouldShowPaletteTutorial(context)) showTutorial();
    }

    private void showHelpDialog(int index)
    {
        AlertDialog.Builder helpDialogBuilder = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
        @SuppressLint("InflateParams") View dialogLayout = View.inflate(context, R.layout.dialog_palette_help, null);
        helpDialogBuilder.setView(dialogLayout);
        TextView helpTitleLabel = dialogLayout.findViewById(R.id.palette_help_title);
        TextView helpMessageLabel = dialogLayout.findViewById(R.id.palette_help_text);
        ImageView helpImageView = dialogLayout.findViewById(R.id.palette_help_image);
        // Indexes 5 and 6, the two tetradic variants, share one explanation. An index outside 0 to
        // 7 leaves the dialog views as they were inflated.
        switch (index)
        {
            case 0:
                helpTitleLabel.setText(context.getString(R.string.palette_monochromatic));
                helpMessageLabel.setText(context.getString(R.string.palette_monochromatic_help));
                helpImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.palette_monochromatic));
                break;
            case 1:
                helpTitleLabel.setText(context.getString(R.string.palette_complementary));
                helpMessageLabel.setText(context.getString(R.string.palette_complementary_help));
                helpImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.palette_complementary));
                break;
            case 2:
                helpTitleLabel.setText(context.getString(R.string.palette_analogous));
                helpMessageLabel.setText(context.getString(R.string.palette_analogous_help));
                helpImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.palette_analogous));
                break;
            case 3:
                helpTitleLabel.setText(context.getString(R.string.palette_split_complementary));
                helpMessageLabel.setText(context.getString(R.string.palette_split_complementary_help));
                helpImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.palette_split_complementary));
                break;
            case 4:
                helpTitleLabel.setText(context.getString(R.string.palette_triadic));
                helpMessageLabel.setText(context.getString(R.string.palette_triadic_help));
                helpImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.palette_triadic));
                break;
            case 5:
            case 6:
                helpTitleLabel.setText(context.getString(R.string.palette_tetradic));
                helpMessageLabel.setText(context.getString(R.string.palette_tetradic_help));
                helpImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.palette_tetradic));
                break;
            case 7:
                helpTitleLabel.setText(context.getString(R.string.palette_square));
                helpMessageLabel.setText(context.getString(R.string.palette_square_help));
                helpImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.palette_square));
                break;
        }
        AlertDialog helpDialog = helpDialogBuilder.create();
        helpDialog.show();
    }

    private void showTutorial()
    {
        // An overlay is built only when none is showing and the fragment is still attached. If the
        // fragment is detached, the method returns before clearing the preference, so the tutorial
        // is offered again on a later showPager. A build failure is only logged, and the
        // preference is still cleared.
        if (showcaseView == null || !showcaseView.isShowing())
        {
            if (activity != null && isAdded())
            {
                try
                {
                    ShowcaseView.Builder configBuilder = new ShowcaseView.Builder(activity);
                    // Initialize ShowcaseView
                    configBuilder.setTarget(new ViewTarget(R.id.palette_pager_title, activity));
                    configBuilder.setContentTitle(getString(R.string.tutorial_palette_title));
                    configBuilder.setContentText(getString(R.string.tutorial_palette_message));
                    configBuilder.setStyle(R.style.CustomShowcaseTheme);
                    showcaseView = configBuilder.build();
                } catch (Exception e)
                {
                    Log.e("PaletteBrowserFragment", "Error initializing ShowcaseViewForPalettes()");
                }
            } else return;
        }
        // Prevent the tutorial from being shown again.
        AppPreferences.setPaletteTutorial(context, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The cast needs an AppCompatActivity host; the title is set again each time the fragment
        // returns to the foreground.
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        if (actionBar != null) actionBar.setTitle(context.getString(R.string.title_color_schemes));
        showBaseColor();
        // Pages are generated only while the adapter is empty. If every scheme produced no
        // matches, generation runs again on every resume. A generation still running shows the
        // pager itself when it finishes.
        if (generating) return;
        if (pagerAdapter.getCount() == 0) generatePalettes(this);
        else showPager();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Remembers the visible page; showPager restores it on the next resume that finds pages
        // already generated.
        currentPage = palettePager.getCurrentItem();
    }

    /**
     * Must be called before the fragment resumes. Both values are stored by reference, not copied.
     */
    public void setPalettes(ArrayList<PaintColor> palettes, PaintColor selectedPalette)
    {
        this.palettes = palettes;
        this.selectedPalette = selectedPalette;
    }
}
