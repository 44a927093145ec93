package com.dalsatra.nixpaint.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.dalsatra.nixpaint.R;
import com.dalsatra.nixpaint.adapters.PaintCollectionAdapter;
import com.dalsatra.nixpaint.provider.InteriorDatabaseHelper;
import com.dalsatra.nixpaint.util.AppPreferences;
import com.dalsatra.nixpaint.util.BrandCollection;
import com.dalsatra.nixpaint.util.PaintAnalytics;
import com.dalsatra.nixpaint.util.PaintColor;
import com.dalsatra.nixpaint.util.ShareHelper.TriState;
import com.dalsatra.nixpaint.util.ShareHelper.ViewMode;
import com.dalsatra.nixpaint.util.catalog.Brand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Lets the user pick brand collections, at most 5 brands at a time, and loads the chosen ones into
 * the library database.
 */
public class ExpandableBrandBrowserFragment extends Fragment {
    private static final String TAG = ExpandableBrandBrowserFragment.class.getSimpleName();
    private static String screenName;

    private Context context;
    private FragmentActivity activity;

    private View rootView;
    private ProgressDialog progressDialog;
    private InteriorDatabaseHelper database;
    private FirebaseAnalytics analytics;

    // Data sources
    private ArrayList<Brand> brandEntries;
    /**
     * Keyed by brandKey, holding each loaded brand's collections.
     */
    private HashMap<String, ArrayList<BrandCollection>> collectionsByBrand;
    /**
     * Brand state by brandKey: disabled when no collection is on, enabled when all are on,
     * indeterminate when some are on.
     */
    private HashMap<String, TriState> brandStates;
    /**
     * Number of brands not disabled, as last counted by refreshStates or updateFabVisibility.
     */
    private int enabledCount = 0;

    // ListView
    private ExpandableListView expandableListView;
    private FloatingActionButton fab;
    private PaintCollectionAdapter adapter;

    public ViewMode scanMode = ViewMode.scanning;

    // Click listener for group elements (Brands)
    private ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            Brand brand = brandEntries.get(groupPosition);

            // Enforce the maximum number of selectable brands
            TriState state = brandStates.get(brand.brandKey);
            // Only a disabled brand is blocked once 5 brands are active. Enabled or indeterminate
            // brands can still be toggled.
            if(state == TriState.disabled && countEnabledBrands() >= 5) {
                // Display an error to the user about the maximum number of selectable collections.
                Snackbar.make(rootView, context.getString(R.string.hint_maximum_brands, (short) 5), Snackbar.LENGTH_LONG)
                        .show();

                return true;
            }

            // Otherwise update all of the collections under this brand
            boolean enabled = state != TriState.enabled;

            // Update the TriState for this Brand
            state = enabled ? TriState.enabled : TriState.disabled;
            // The state is stored even when the brand has no collection list, but then the view
            // and FAB are not refreshed.
            brandStates.put(brand.brandKey, state);

            // Update all of the collections under the brand
            ArrayList<BrandCollection> collections = collectionsByBrand.get(brand.brandKey);
            if(collections != null) {
                for (BrandCollection collection : collections) {
                    collection.setEnabled(enabled);
                }

                // Update the view and FAB
                adapter.notifyDataSetChanged();
                updateFabVisibility();
            }

            // Return true because we handled the click.
            return true;
        }
    };

    // Click listener for child elements (BrandCollections)
    private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            try {
                // Update the collection
                final Brand brand = brandEntries.get(groupPosition);

                // Enforce the maximum number of selectable brands
                TriState state = brandStates.get(brand.brandKey);
                // Same limit as a group click. Toggling a child of an already active brand never
                // changes the brand count.
                if(state == TriState.disabled && countEnabledBrands() >= 5) {
                    // Display an error to the user about the maximum number of selectable collections.
                    Snackbar.make(rootView, context.getString(R.string.hint_maximum_brands, (short) 5), Snackbar.LENGTH_LONG)
                            .show();

                    return true;
                }

                ArrayList<BrandCollection> collections = collectionsByBrand.get(brand.brandKey);
                if(collections != null) {
                    BrandCollection collection = collections.get(childPosition);
                    collection.setEnabled(!collection.enabled);

                    // Count how many enabled and update the TriState
                    int enabledCount = 0;
                    for(BrandCollection col : collections) {
                        if(col.enabled) {
                            enabledCount += 1;
                        }
                    }

                    // Example with 3 collections: 0 on is disabled, 3 on is enabled, 1 or 2 on is
                    // indeterminate.
                    state = enabledCount == 0 ? TriState.disabled : (enabledCount == collections.size() ? TriState.enabled : TriState.indeterminate);
                    brandStates.put(brand.brandKey, state);

                    // Update the view and FAB visibility
                    adapter.notifyDataSetChanged();
                    updateFabVisibility();
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.e(TAG, "Error: selected brand is out of bounds!");
            }

            // Return true because the click is handled.
            return true;
        }
    };

    // PaintCollectionAdapter.OnGroupClickListener
    private PaintCollectionAdapter.OnGroupClickListener groupListener = new PaintCollectionAdapter.OnGroupClickListener() {
        @Override
        public void onGroupClicked(int groupPosition, boolean currentState) {
            // true collapses the group, false expands it.
            if(currentState == true) {
                expandableListView.collapseGroup(groupPosition);
            } else {
                expandableListView.expandGroup(groupPosition);
            }
        }
    };


    // The continue button click listener loads the selected collections into the library
    private View.OnClickListener continueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // If there currently isn't an enabled brand then don't do anything
            int enabledCount = 0;
            // Indeterminate brands count as selected here.
            for(Brand brand : brandEntries) {
                TriState state = brandStates.get(brand.brandKey);
                if(state != TriState.disabled) {
                    enabledCount += 1;
                }
            }

            // With no brand selected the click does nothing and no dialog appears.
            if(enabledCount == 0) {
                return;
            }

            // Otherwise display the progress dialog and start the loading process
            progressDialog.setMessage(context.getString(R.string.status_database_loading));
            progressDialog.show();

            // Gather all of the collections
            ArrayList<BrandCollection> selectedCollections = new ArrayList<>();
            // Walks brandEntries so selections keep brand order. Brands without a collection list
            // are skipped.
            for(Brand brand : brandEntries) {
                ArrayList<BrandCollection> collections = collectionsByBrand.get(brand.brandKey);
                if(collections != null) {
                    selectedCollections.addAll(collections);
                }
            }

            // Remove unselected, then store them for future load.
            Iterator<BrandCollection> iterator = selectedCollections.iterator();
            while (iterator.hasNext()) {
                if(!iterator.next().enabled) {
                    iterator.remove();
                }
            }

            // Store the new selections into app preferences and then load the library with them
            Gson gson = new Gson();
            // A set, so collections that serialize to the same JSON are stored once.
            Set<String> selectedStrings = new HashSet<>();
            for(BrandCollection collection : selectedCollections) {
                selectedStrings.add(gson.toJson(collection));
            }

            // Saved before the load starts, so the stored selection does not wait on the load.
            AppPreferences.setSelectedCollections(context, selectedStrings);

            // Load the selected collections into the database
            database.setLoadListener(databaseCallback);
            // The callback is registered just before this load so databaseCallback is the listener
            // in place for it.
            InteriorDatabaseHelper.loadSelectedRecords(database, selectedCollections);

            // Track analytics
            String contentName = scanMode == ViewMode.scanning ? "scanning_collections"
                    : (scanMode == ViewMode.crossReference ? "library_cross_reference" : "browsing_library");
            // contentName is "scanning_collections" for scanning, "library_cross_reference" for
            // crossReference, and "browsing_library" for any other mode.
            PaintAnalytics.logPaintCollectionSelected(context, analytics, selectedCollections, contentName);
        }
    };

    // The database load callback dismisses the progress dialog and passes the loaded records to the listener.
    private InteriorDatabaseHelper.LibraryListener databaseCallback = new InteriorDatabaseHelper.LibraryListener() {
        @Override
        public void onRecordsLoaded(ArrayList<PaintColor> records) {
            // Dismiss the progress dialog now that we've finished loading
            progressDialog.dismiss();

            // Pass the loaded records to the listener (if set)
            if(changeListener != null) {
                // Records are dropped when no change listener is set. The dialog is dismissed
                // either way.
                changeListener.onCollectionsChanged(records);
            }
        }

        @Override
        public void onDataChanged() {
            // Clear the current data and reload.
            brandEntries = new ArrayList<>();
            // Emptying brandEntries sends loadData down the full reload path instead of only
            // refreshing states.
            loadData();
        }
    };

    /**
     * Counts enabled and indeterminate brands. A brand with no stored state also counts, since
     * null is not disabled.
     */
    private int countEnabledBrands() {
        int enabledCount = 0;
        for(Brand brand : brandEntries) {
            TriState state = brandStates.get(brand.brandKey);
            if(state != TriState.disabled) {
                enabledCount += 1;
            }
        }

        return enabledCount;
    }

    /**
     * Static, with context and callback passed in. Results reach the fragment only through the
     * callback.
     */
    private static void loadBrands(final Context context, final CollectionLoadCallback callback) {
        // Do everything on a background thread in order to load all of the brands and their collections
        new AsyncTask<Void, Void, Boolean>() {
            InteriorDatabaseHelper database;
            long startTime;
            private ArrayList<Brand> brands;
            private HashMap<String,ArrayList<BrandCollection>> collections;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                startTime = System.currentTimeMillis();
                // onPreExecute runs on the calling thread before the background work, so
                // onLoadStarted can show the dialog.
                database = InteriorDatabaseHelper.getInstance(context);

                // Create the arrays before starting the background thread
                this.brands = new ArrayList<>();
                this.collections = new HashMap<>();

                // Call back before starting the background work
                if(callback != null) {
                    callback.onLoadStarted();
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Load brands based on the user's region
                ArrayList<Brand> regionBrands = database.getBrandsByRegion(AppPreferences.getUserRegion(context));
                // Brands with no collections are still added, with an empty list.
                for(Brand brand : regionBrands) {
                    // Load collections and store them
                    ArrayList<String> collectionNames = database.getCollectionNames(brand.brandKey);
                    ArrayList<BrandCollection> brandCollections = new ArrayList<>();
                    for(String collectionName : collectionNames) {
                        brandCollections.add(new BrandCollection(brand.brandKey, collectionName));
                    }

                    this.collections.put(brand.brandKey, brandCollections);
                    this.brands.add(brand);
                }

                // Pad the load to take at least 750ms
                long totalTime = System.currentTimeMillis() - startTime;
                // Example: a load taking 300 ms sleeps another 450 ms, so the dialog stays up at
                // least 750 ms.
                if(totalTime < 750) {
                    try { Thread.sleep(750 - totalTime); } catch (Throwable ex) { }
                }

                // Store the loaded collections and call back after finishing
                if(callback != null) {
                    // Called on the background thread before onPostExecute, so the fields are
                    // replaced before onLoadFinished reads them.
                    callback.onLoaded(brands, collections);
                }

                // Always true, so onLoadFinished never receives false from this task.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);

                // Call back when finished
                if(callback != null) {
                    callback.onLoadFinished(success);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
    }

    private void setupViews() {
        // Setup the progress dialog
        progressDialog = new ProgressDialog(context, R.style.AlertDialogStyle);
        progressDialog.setMessage(context.getString(R.string.status_database_updating));
        // Not cancelable, so the dialog stays until code dismisses it.
        progressDialog.setCancelable(false);

        // Setup the database
        database = InteriorDatabaseHelper.getInstance(context.getApplicationContext());
        // Starting empty makes the first loadData do the full brand load.
        brandEntries = new ArrayList<>();
        collectionsByBrand = new HashMap<>();
        brandStates = new HashMap<>();

        // ListView
        expandableListView = rootView.findViewById(R.id.expandable_brand_list);
        expandableListView.setOnGroupClickListener(groupClickListener);
        expandableListView.setOnChildClickListener(childClickListener);

        // Setup the FAB for continuing to the library
        fab = rootView.findViewById(R.id.fab_continue);
        fab.setOnClickListener(continueClickListener);
        fab.hide();
    }

    public static ExpandableBrandBrowserFragment newInstance(int instanceNum) {
        final Bundle args = new Bundle();
        args.putInt("argsInstance", instanceNum);

        final ExpandableBrandBrowserFragment fragment = new ExpandableBrandBrowserFragment();
        fragment.setArguments(args);

        return fragment;
    }

    private void refreshStates() {
        ArrayList<BrandCollection> selections = database.getSavedSelections();
        enabledCount = 0;

        // Compare against the brands to update which ones are enabled.
        for(Brand brand : brandEntries) {
            // Get the collections for the brand
            ArrayList<BrandCollection> collections = collectionsByBrand.get(brand.brandKey);
            if(collections == null) {
                return;
            }

            int enabledCollectionsCount = 0;
            for(BrandCollection collection : collections) {
                // Relies on BrandCollection equality, since contains compares with equals.
                collection.setEnabled(selections.contains(collection));

                if(collection.enabled) {
                    enabledCollectionsCount += 1;
                }
            }

            // Is the brand enabled, disabled, or indeterminate (has both enabled/disabled)
            TriState state = enabledCollectionsCount == 0 ? TriState.disabled : (enabledCollectionsCount == collections.size() ? TriState.enabled : TriState.indeterminate);
            // Only brands with at least one collection on add to the count.
            if(state != TriState.disabled) {
                enabledCount += 1;
            }

            // Store the state for the brand
            brandStates.put(brand.brandKey, state);
        }

        // Update the FAB
        if(enabledCount == 0) {
            fab.hide();
        } else {
            fab.show();
        }
    }

    private void loadData() {
        // If this is the first time loading the data then show the progress dialog and load the brands/collections, otherwise just need to update collections/states.
        if(database == null) {
            // database is created in setupViews. Before that there is nothing to load.
            return;
        }

        // An empty brand list means a full asynchronous load with a new adapter. Otherwise the
        // adapter is kept and only states are refreshed.
        if(brandEntries.size() == 0) {
            loadBrands(context, new CollectionLoadCallback() {
                @Override
                public void onLoadStarted() {
                    progressDialog.setMessage(context.getString(R.string.status_database_loading));

                    if(!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                }

                @Override
                public void onLoadFinished(Boolean success) {
                    // Runs after onLoaded, so brandEntries and collectionsByBrand already hold the
                    // new data.
                    refreshStates();

                    // Create the adapter and update the listview
                    adapter = new PaintCollectionAdapter(context, brandEntries, brandStates, collectionsByBrand, groupListener);
                    expandableListView.setAdapter(adapter);

                    // Add a disclaimer at the bottom
                    if(expandableListView.getFooterViewsCount() == 0) {
                        // The footer check keeps repeated full loads from stacking disclaimers.
                        TextView disclaimer = (TextView) LayoutInflater.from(context).inflate(R.layout.short_disclaimer_textview, null);
                        expandableListView.addFooterView(disclaimer, null, false);
                    }

                    // Dismiss the spinner if able
                    if(progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // Update the FAB
                    if(enabledCount == 0) {
                        fab.hide();
                    } else {
                        fab.show();
                    }
                }

                @Override
                public void onLoaded(ArrayList<Brand> brands, HashMap<String, ArrayList<BrandCollection>> collections) {
                    brandEntries = brands;
                    collectionsByBrand = collections;
                }
            });

        } else {
            refreshStates();

            // Update the adapter and listview
            adapter.notifyDataSetChanged();
            // After a refresh every group is collapsed and the list returns to the top.
            for(int i = 0; i < adapter.getGroupCount(); i++) {
                expandableListView.collapseGroup(i);
            }

            // Scroll back to the top of the list
            expandableListView.setSelectionAfterHeaderView();
        }
    }

    private void updateFabVisibility() {
        // If there currently isn't an enabled brand then disable the FAB
        int enabledCount = 0;
        for(Brand brand : brandEntries) {
            TriState state = brandStates.get(brand.brandKey);
            if(state != TriState.disabled) {
                enabledCount += 1;
            }
        }

        if(enabledCount == 0) {
            fab.hide();
        } else {
            fab.show();
        }

        // Keeps the field in step with the count that decided the FAB.
        this.enabledCount = enabledCount;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Apply the correct title
        ActionBar toolbar = ((AppCompatActivity) activity).getSupportActionBar();
        if (toolbar != null) {
            toolbar.setTitle(context.getString(R.string.title_collection_select));
        }

        // If the database is still importing show the progress dialog; otherwise load in the current data.
        if(database.importing) {
            progressDialog.show();
        } else {
            loadData();
        }

        // onDataChanged on this callback later drives a full reload through loadData.
        database.setLoadListener(databaseCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The helper outlives this fragment; it must not call back into it.
        database.removeLoadListener(databaseCallback);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        analytics.setCurrentScreen(activity, "Paint Brand Expandable Browser", screenName);
    }

    private interface CollectionLoadCallback {
        void onLoadStarted();
        void onLoadFinished(Boolean success);
        void onLoaded(ArrayList<Brand> brands, HashMap<String,ArrayList<BrandCollection>> collections);
    }

    public interface CollectionsListener {
        void onCollectionsChanged(ArrayList<PaintColor> records);
    }

    /**
     * Optional. When unset, loaded records are not forwarded.
     */
    CollectionsListener changeListener;
    public void setChangeListener(CollectionsListener listener) {
        changeListener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        // Get the hosting activity as a FragmentActivity.
        try {
            // No listener is required of the host here. Results go through setChangeListener
            // instead.
            this.activity = getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must extent FragmentActivity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenName = context.getClass().getSimpleName();
        analytics = FirebaseAnalytics.getInstance(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_paint_brand_browser_expandable, container, false);
            setupViews();
        }

        return rootView;
    }
}
