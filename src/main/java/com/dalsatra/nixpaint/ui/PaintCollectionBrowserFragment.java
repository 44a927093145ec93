package com.dalsatra.nixpaint.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalsatra.nixpaint.R;
import com.dalsatra.nixpaint.adapters.CollectionAdapter;
import com.dalsatra.nixpaint.util.BrandCollection;
import com.dalsatra.nixpaint.util.ShareHelper;

import java.util.ArrayList;

/**
 * Shows the list of available paint collections and allows user to select.
 */

public class PaintCollectionBrowserFragment extends Fragment
{
    /**
     * Shared by every instance of this class, so each onCreate overwrites it with the current
     * host's class name before it is sent with the screen name.
     */
    private static String screenClassName;
    private ArrayList<BrandCollection> collection;
    private CollectionAdapter adapter;
    private Context context;
    private FragmentActivity activity;
    private ListView collectionList;
    private Button confirmButton;
    private View rootView;
    private PaintCollectionBrowserListener listener;
    private FirebaseAnalytics analytics;
    /**
     * Passed back unchanged to onConfirm. A host that never sets it gets browsingLibrary.
     */
    public ShareHelper.ViewMode source = ShareHelper.ViewMode.browsingLibrary;

    /**
     * Interface for communicating with the hosting class.
     */
    public interface PaintCollectionBrowserListener
    {
        /**
         * Receives the same list instance this fragment edits, disabled entries included, so the
         * host must check each entry's enabled flag itself.
         */
        void onSamplesFetched(ArrayList<BrandCollection> collection, ShareHelper.ViewMode source);
    }

    /**
     * Place required instances in member variables
     *
     * @param context current context object
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.context = context;
        try
        {
            activity = getActivity();
        } catch (ClassCastException e)
        {
            throw new ClassCastException("Activity must extent FragmentActivity");
        }
        try
        {
            // The host activity must implement PaintCollectionBrowserListener, or attaching fails
            // with this ClassCastException.
            listener = (PaintCollectionBrowserListener) activity;
        } catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement PaintCollectionBrowserListener");
        }
    }

    /**
     * Initialize analytics and enable the options menu
     *
     * @param savedInstanceState Bundle object containing saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Relies on context having been stored by onAttach, which runs before onCreate.
        screenClassName = context.getClass().getSimpleName();
        analytics = FirebaseAnalytics.getInstance(activity);
        setHasOptionsMenu(true);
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
        // The view is inflated only once and then reused, so toggled state and the bound adapter
        // survive when the fragment's view is recreated.
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.fragment_paint_collection_browser, container, false);
            setupViews();
        }
        return rootView;
    }

    /**
     * Called when View creation is complete.  Used to initialize UI elements
     *
     * @param view               View object from onCreateView()
     * @param savedInstanceState Bundle object containing saved instance state
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Needs collectionList and confirmButton from setupViews, so it must run after
        // onCreateView.
        refreshList();
        collectionList.setOnItemClickListener((parent, view1, position, id) ->
        {
            BrandCollection brandCollection = collection.get(position);
            // The toggle changes the object in place. The set() below stores that same object back
            // at its position.
            brandCollection.setEnabled(!brandCollection.enabled);
            collection.set(position, brandCollection);
            refreshList();
        });
        // The button is enabled only while at least one entry is enabled, so onConfirm is reached
        // with one or more selected.
        confirmButton.setOnClickListener(view1 -> listener.onSamplesFetched(collection, source));
        analytics.setCurrentScreen(activity, "Paint Collection Browser", screenClassName);
    }

    /**
     * Set or refresh the list adapter and enable the confirm button if any collection is selected
     */
    private void refreshList()
    {
        // If setCollection was never called, an empty list is shown and the confirm button stays
        // disabled.
        if (collection == null) collection = new ArrayList<>();
        // The adapter is built around the list instance present at the first refresh. Later edits
        // must go to that same instance for notifyDataSetChanged to show them.
        if (adapter == null)
        {
            adapter = new CollectionAdapter(context, R.layout.paint_collection_cell, collection);
            collectionList.setAdapter(adapter);
        } else
        {
            adapter.notifyDataSetChanged();
        }
        boolean enableButton = false;
        // An empty list leaves enableButton false.
        for (BrandCollection brand : collection)
        {
            if (brand.enabled) enableButton = true;
        }
        confirmButton.setEnabled(enableButton);
    }

    /**
     * Call before the view is created. The fragment edits this list in place and hands it back
     * through onConfirm.
     */
    public void setCollection(ArrayList<BrandCollection> collection)
    {
        this.collection = collection;
    }

    /**
     * Set up references to view objects
     */
    private void setupViews()
    {
        collectionList = rootView.findViewById(R.id.collection_list);
        collectionList.setDividerHeight(0);
        collectionList.setDivider(null);
        confirmButton = rootView.findViewById(R.id.confirm_button);
        // Kept disabled until refreshList finds an enabled entry.
        confirmButton.setEnabled(false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        if (actionBar != null) actionBar.setTitle(getString(R.string.title_collection_select));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.fragment_collection_browser_action_items, menu);
        MenuItem selectItem = menu.findItem(R.id.action_select_all);
        selectItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        selectItem.setOnMenuItemClickListener(menuItem ->
        {
            // If every entry is already enabled, all are cleared; otherwise all are enabled.
            // Example: 3 of 5 selected enables all 5, while 5 of 5 clears all. An empty list gives
            // 0 == 0, so nothing changes.
            int totalSelected = 0;
            for (BrandCollection brandCollection : collection)
            {
                if (brandCollection.enabled) totalSelected++;
            }
            Boolean selectAll = totalSelected != collection.size();
            for (BrandCollection brandCollection : collection)
            {
                // indexOf matches by equals, so with duplicate entries the write-back goes to the
                // first match. The object itself is already updated by setEnabled.
                int index = collection.indexOf(brandCollection);
                brandCollection.setEnabled(selectAll);
                collection.set(index, brandCollection);
            }
            refreshList();
            return true;
        });
    }
}
