/*
 * Lists the paint brands for the user's region and reports the brand the user taps, together with
 * scanMode, to the hosting activity, which must implement PaintBrandListener. onCreate gets the
 * database helper and the progress dialog, and onCreateView finds the list. onResume then either
 * shows the dialog while the database is importing or loads the brands at once. onResume also
 * registers a LibraryListener whose onDataChanged dismisses the dialog and reloads the brands, and
 * onDestroy unregisters it so the longer-lived helper stops calling back.
 */
package com.dalsatra.nixpaint.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalsatra.nixpaint.R;
import com.dalsatra.nixpaint.adapters.BrandAdapter;
import com.dalsatra.nixpaint.provider.InteriorDatabaseHelper;
import com.dalsatra.nixpaint.util.AppPreferences;
import com.dalsatra.nixpaint.util.PaintColor;
import com.dalsatra.nixpaint.util.ShareHelper.ViewMode;
import com.dalsatra.nixpaint.util.catalog.Brand;

import java.util.ArrayList;

public class PaintBrandBrowserFragment extends Fragment {
    private static String screenName;

    private Context context;
    private FragmentActivity activity;

    private View rootView;
    private ListView listView;
    private ProgressDialog progressDialog;
    private InteriorDatabaseHelper database;
    private FirebaseAnalytics analytics;

    private BrandAdapter adapter;
    /**
     * Keeps the listener registered in onResume so onDestroy can pass the same object to
     * removeLoadListener; each onResume replaces it with a new one.
     */
    private InteriorDatabaseHelper.LibraryListener loadListener;

    /**
     * Forwarded unchanged with each selected brand; callers may set it before the user picks a
     * brand.
     */
    public ViewMode scanMode = ViewMode.browsingLibrary;

    public static PaintBrandBrowserFragment newInstance(int instanceNum) {
        final Bundle args = new Bundle();
        // Stores instanceNum in the fragment arguments under the key "argsInstance".
        args.putInt("argsInstance", instanceNum);

        final PaintBrandBrowserFragment fragment = new PaintBrandBrowserFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public interface PaintBrandListener {
        void onBrandSelected(Brand brand, ViewMode scanMode);
    }

    private PaintBrandListener listener;

    /**
     * Needs database from onCreate and listView from onCreateView.
     */
    private void loadBrands() {
        // Load brands based on the user's region
        final ArrayList<Brand> brands = database.getBrandsByRegion(AppPreferences.getUserRegion(context));

        // Add a disclaimer at the bottom
        if(listView.getFooterViewsCount() == 0) {
            // The footer check stops repeated calls, one per resume or data change, from stacking
            // extra disclaimers.
            TextView disclaimer = (TextView) LayoutInflater.from(context).inflate(R.layout.short_disclaimer_textview, null);
            listView.addFooterView(disclaimer, null, false);
        }

        // Create the adapter and update the listview
        adapter = new BrandAdapter(context.getApplicationContext(), R.layout.paint_brand_cell, brands);
        // Each call replaces the adapter with a fresh one built from the latest query, so a reload
        // after onDataChanged shows the new brands.
        listView.setAdapter(adapter);

        // Set the on click listener
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Prevent accidentally going out of bounds for the brands list.
            if(position >= brands.size()) {
                // The footer takes the position after the last brand: with four brands it sits at
                // position 4, so that position is ignored.
                return;
            }

            Brand brand = brands.get(position);
            // The lambda captured this call's brands list, so the index matches the rows of the
            // adapter set just above.
            listener.onBrandSelected(brand, scanMode);
        });
    }

    private void setupListView(){
        // Get the list for later
        listView = rootView.findViewById(R.id.brand_list);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Apply the correct title
        ActionBar toolbar = ((AppCompatActivity) activity).getSupportActionBar();
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.title_brand_select));
        }

        // If the database is still importing show the progress dialog; otherwise load in the current data.
        if(database.importing) {
            // The dialog is not cancelable, so it stays up until onDataChanged dismisses it.
            progressDialog.show();
        } else {
            loadBrands();
        }

        // Registered after the first load so that a later data change triggers a reload;
        // onRecordsLoaded is ignored here.
        database.setLoadListener(loadListener = new InteriorDatabaseHelper.LibraryListener() {
            @Override
            public void onRecordsLoaded(ArrayList<PaintColor> records) {}

            @Override
            public void onDataChanged() {
                // Shut down the progress dialog and reload
                progressDialog.dismiss();
                loadBrands();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The helper outlives this fragment; it must not call back into it.
        database.removeLoadListener(loadListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        analytics.setCurrentScreen(activity, "Paint Brand Browser", screenName);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        // Get the hosting activity as a FragmentActivity.
        try {
            this.activity = getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must extent FragmentActivity");
        }

        // Attempt to set the activity as the listener.
        try {
            listener = (PaintBrandListener) activity;
        } catch (ClassCastException e) {
            // The host must implement PaintBrandListener, otherwise attaching fails with a
            // ClassCastException naming the activity.
            throw new ClassCastException(activity.toString() + " must implement PaintBrandBrowserListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenName = context.getClass().getSimpleName();
        analytics = FirebaseAnalytics.getInstance(activity);

        // Setup the progress dialog
        progressDialog = new ProgressDialog(context, R.style.AlertDialogStyle);
        progressDialog.setMessage(context.getString(R.string.status_database_updating));
        // Non-cancelable, so the user cannot close it during an import; onResume relies on this
        // method having created both the dialog and the database helper.
        progressDialog.setCancelable(false);

        // Setup the database
        database = InteriorDatabaseHelper.getInstance(context.getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the inflated view, so setupListView runs only once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_paint_brand_browser, container, false);
            setupListView();
        }

        return rootView;
    }
}
