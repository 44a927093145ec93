package com.dalsatra.nixpaint.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvetra.dalsatra_lib.ColorConverter;
import com.zenvetra.dalsatra_lib.ColorSpace;
import com.dalsatra.nixpaint.R;
import com.dalsatra.nixpaint.adapters.LibraryBrowserAdapter;
import com.dalsatra.nixpaint.util.AppPreferences;
import com.dalsatra.nixpaint.util.PaintAnalytics;
import com.dalsatra.nixpaint.util.PaintColor;
import com.dalsatra.nixpaint.util.ShareHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Allows the user to cross reference a color to another brand & collection
 */
public class CrossReferenceBrandFragment extends Fragment {

    // label for google analytics tracking
    private static String screenName;

    /**
     * Must also be an AppCompatActivity, because onResume casts it to one to reach the action bar.
     */
    private FragmentActivity activity;
    private FirebaseAnalytics analytics;
    private View rootView;
    private Context context;

    private View headerView;
    private View baseSwatch;

    private TextView matchTitle;
    private TextView colorNameLabel;

    private TextView colorIdLabel;
    private TextView colorBrandLabel;
    private TextView colorCollectionLabel;

    private RelativeLayout matchListContainer;
    private RelativeLayout infoContainer;

    private ListView matchList;

    private PaintColor selectedColor;

    /**
     * Deduplicated in setInputs, then sorted in place by updateMatchList. List positions map to
     * this list after subtracting the header count.
     */
    private ArrayList<PaintColor> matches;

    private LibraryBrowserAdapter matchAdapter;

    private CrossReferenceBrandFragmentListener listener;

    /*
     * bind views to local variables
     */
    private void bindViews() {

        baseSwatch = rootView.findViewById(R.id.base_swatch);
        matchTitle = rootView.findViewById(R.id.match_title);
        colorNameLabel = rootView.findViewById(R.id.color_name_label);
        colorIdLabel = rootView.findViewById(R.id.color_id_label);
        colorBrandLabel = rootView.findViewById(R.id.color_brand_label);
        colorCollectionLabel = rootView.findViewById(R.id.color_collection_label);

        matchListContainer = rootView.findViewById(R.id.scan_match_list_container);
        infoContainer = rootView.findViewById(R.id.info_container);

        matchList = rootView.findViewById(R.id.scan_match_list);
        matchList.setDivider(null);
        matchList.setDividerHeight(0);

        matchList.setOnScrollListener(new AbsListView.OnScrollListener() {
            // The title changes only when the first visible row changes, not on every scroll
            // callback.
            private int lastFirstVisible;
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {}
            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // The header count is 0 or 1, because updateMatchList removes the old header
                // before it may add a new one.
                int divider = matchList.getHeaderViewsCount();
                if (first != lastFirstVisible) {

                    // Subtracting the header count turns a row position into a matches index. It
                    // is clamped to 0 while the header is the first row.
                    int index = first - divider;

                    if (index < 0) {
                        index = 0;
                    }

                    double deltaE = matches.get(index).deltaE;
                    if (divider > 0 && first == 0) {
                        matchTitle.setText(context.getString(R.string.title_great_matches));
                    } else if (deltaE < 2.0) {
                        matchTitle.setText(context.getString(R.string.title_great_matches));
                    } else if (deltaE < 5.0) {
                        matchTitle.setText(context.getString(R.string.title_good_matches));
                    } else {
                        matchTitle.setText(context.getString(R.string.title_poor_matches));
                    }
                }
                lastFirstVisible = first;
            }
        });
    }

    /*
     * bind color swatches and collection info to UI components
     */
    private void bindSelectedColor() {
        // convert current paint lab to rgb
        short[] rgb = ColorConverter.toRgb(ColorConverter.fromLab(this.selectedColor.paintLab,
                ColorSpace.REFERENCE), ColorSpace.REFERENCE);

        // main swatch background
        GradientDrawable bgShape = new GradientDrawable();
        bgShape.setColor(Color.rgb(rgb[0], rgb[1], rgb[2]));
        baseSwatch.setBackground(bgShape);

        // determine the best text color to display in summary section
        int contrastColor = ShareHelper.contrastTextColor(Color.rgb(rgb[0], rgb[1], rgb[2]));

        // update text components in the summary section
        colorNameLabel.setText(selectedColor.paintName);
        colorIdLabel.setText(selectedColor.paintNumber);
        colorBrandLabel.setText(selectedColor.brand);
        colorCollectionLabel.setText(selectedColor.collection);

        colorNameLabel.setTextColor(contrastColor);
        colorIdLabel.setTextColor(contrastColor);
        colorBrandLabel.setTextColor(contrastColor);
        colorCollectionLabel.setTextColor(contrastColor);

        colorNameLabel.setVisibility(View.VISIBLE);
        colorIdLabel.setVisibility(View.VISIBLE);
        colorBrandLabel.setVisibility(View.VISIBLE);
        colorCollectionLabel.setVisibility(View.VISIBLE);

        matchList.setOnItemClickListener((adapterView, view, i, l) -> {
            // pass the selected match on to the activity
            PaintColor match = matches.get(i - matchList.getHeaderViewsCount());
            // The match carries its source before it reaches the listener and analytics.
            match.colorSource = "cross_reference";
            listener.onCrossReferenceMatchSelected(selectedColor, match);

            // record matched selection as cross reference
            PaintAnalytics.logCrossReferenceMatch(context, analytics, selectedColor, match);
        });

        // Returning false when debug mode is off leaves the long press unconsumed.
        matchList.setOnItemLongClickListener((adapterView, view, i, l) -> {
            // only show delta information to users who set debug toggle in settings
            if (AppPreferences.isDebugModeProtected(context)) {
                PaintColor match = matches.get(i - matchList.getHeaderViewsCount());
                // show delta from search paint
                String text = String.format(Locale.CANADA, "Delta E: %.1f", match.deltaE);

                Snackbar.make(rootView, text, Snackbar.LENGTH_LONG).show();

                return true;
            }

            return false;
        });
    }

    /*
     * Remove duplicate matches while keeping their order.
     */
    private void removeDuplicateMatches() {
        // add list to set to ensure distinct values
        Set<PaintColor> profileSet = new LinkedHashSet<>(matches);

        // clear old list of duplicate matches
        matches = new ArrayList<>(profileSet);
    }

    /*
     * Standard get used to insert delta information for poor or good matches
     */
    private void addWarningHeader(String headerTitle) {
        // inflate the divider header, used to group items
        headerView = LayoutInflater.from(context)
                .inflate(R.layout.match_list_header, null);

        TextView infoHint = headerView.findViewById(R.id.info_hint);
        TextView dividerTitle = headerView.findViewById(R.id.divider_title);

        // update the info hint (warning) to give users important information about matches
        infoHint.setText(context.getString(R.string.good_match_warning,
                context.getString(R.string.title_great_matches),
                context.getString(R.string.title_good_matches),
                context.getString(R.string.title_poor_matches)));

        // set title text for lists below great ranked matches
        dividerTitle.setText(headerTitle);

        // add the header as a non-selectable list item
        matchList.addHeaderView(headerView, null, false);
    }

    /*
     * order the matches and apply to cross reference list adapter
     */
    private void updateMatchList() {
        // when list is regenerated due to user selection remove header
        if (matchList.getHeaderViewsCount() > 0) {
            // headerView holds only the latest header added, so at most one can be removed here.
            matchList.removeHeaderView(headerView);
        }

        // set the selected color's Lab on each match before sorting
        for(PaintColor match: matches) {
            match.setScanLab(selectedColor.paintLab);
        }

        // sort the library colors by delta e from selected color (increasing values)
        Collections.sort(matches);

        // At most 25 matches are shown. For example, 40 matches give 25 rows and 7 matches give 7.
        int maxMatchCount = 25;

        // ensure maximum size of match results
        if (matches.size() < maxMatchCount) {
            maxMatchCount = matches.size();
        }

        // obtain sublist with maximum size
        List<PaintColor> subMatches = matches.subList(0, maxMatchCount);

        // update using copy so sorting does not keep affecting
        ArrayList<PaintColor> profileSubList = new ArrayList<>(subMatches);

        // An empty result hides the list and shows the info container instead.
        if (!profileSubList.isEmpty()) {
            matchAdapter = new LibraryBrowserAdapter(context,
                    R.layout.library_browser_cell, profileSubList, true);

            if (matchList != null) {
                // set adapter for match list
                matchList.setAdapter(matchAdapter);

                // show list section when there is one or more matches
                matchListContainer.setVisibility(View.VISIBLE);
                infoContainer.setVisibility(View.GONE);

                // NOTE: This is safe because the test above has proven profileSubList has at least 1
                // item.
                double deltaE = matches.get(0).deltaE;

                // A best match at delta E 2.0 or more gets a warning header. Below 5.0 it is
                // labelled good, otherwise poor; for example, 6.1 gives the poor header.
                if (deltaE < 2.0) {
                    matchTitle.setText(context.getString(R.string.title_great_matches));
                } else {
                    matchTitle.setText(context.getString(R.string.title_great_matches));

                    if (deltaE < 5.0) {
                        addWarningHeader(context.getString(R.string.title_good_matches));
                    } else {
                        addWarningHeader(context.getString(R.string.title_poor_matches));
                    }
                }
            }
        } else {

            // when match search is empty hide the list view (will show error)
            matchListContainer.setVisibility(View.GONE);
            infoContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when fragment view becomes visible
     */
    @Override
    public void onResume() {
        super.onResume();

        // set the fragment title
        ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();
        if (actionBar != null) actionBar.setTitle(
                context.getString(R.string.title_color_select));

        // setInputs must have run first, because both calls read selectedColor and matches.
        bindSelectedColor();
        updateMatchList();
    }

    /**
     * Called after fragment view is created
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // report new screen to analytics service
        analytics.setCurrentScreen(activity, "Cross Reference Brand", screenName);
    }

    /**
     * updates inputs for cross reference list
     */
    public void setInputs(PaintColor selectedColor, ArrayList<PaintColor> matches) {

        this.selectedColor = selectedColor;
        // The caller's list is replaced right away by a deduplicated copy, so later sorting never
        // reorders it. Duplicates follow PaintColor's equals and hashCode, and the first
        // occurrence is kept.
        this.matches = matches;

        removeDuplicateMatches();
    }

    /**
     * Retrieve activities and resources needed by fragment
     * @param  context        Main activity instance
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;

        try {

            // activity containing the fragment
            this.activity = getActivity();

        } catch (ClassCastException e) {

            // must extend FragmentActivity in order to user fragments effectively
            throw new ClassCastException("Activity must extent FragmentActivity");
        }

        // The host activity must implement the listener interface, or attaching fails.
        try {

            // parent activity must implement callback
            this.listener = (CrossReferenceBrandFragmentListener) activity;

        } catch (ClassCastException e) {

            // must extend FragmentActivity in order to user fragments effectively
            throw new ClassCastException(activity.toString()
                    + " must implement CrossReferenceBrandFragmentListener");
        }
    }

    /**
     * Set up the screen name and analytics instance
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The field is static, so every instance shares the last value: the simple class name of
        // the attached context.
        screenName = context.getClass().getSimpleName();
        analytics = FirebaseAnalytics.getInstance(activity);
    }

    /**
     * Inflate the fragment view
     * @return the inflated view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // inflate view for initial load
        if (rootView == null) {
            // rootView survives view recreation, so bindViews runs once per fragment instance.
            rootView = inflater.inflate(R.layout.fragment_cross_reference_brand, container, false);

            // bind UI components to local variables
            bindViews();
        }

        return rootView;
    }

    /**
     * Interface between activity and fragment
     */
    public interface CrossReferenceBrandFragmentListener {

        // called when the user selects a match
        void onCrossReferenceMatchSelected(PaintColor scanColor, PaintColor matchColor);
    }
}
