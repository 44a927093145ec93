/*
 * Shows a searchable, sorted list of paint colors and passes the color the user taps to the
 * hosting activity, which must implement LibraryBrowserListener. The host supplies colors through
 * setItems. The fragment keeps them in allItems and displays filteredItems, which filterItems
 * rebuilds when a search is submitted from the toolbar SearchView. The call order matters:
 * onAttach stores the context and listener that onCreate uses, and onCreateView creates listView
 * before onViewCreated fills it.
 */
package com.dalsatra.nixpaint.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import androidx.core.view.MenuItemCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalsatra.nixpaint.R;
import com.dalsatra.nixpaint.adapters.LibraryBrowserAdapter;
import com.dalsatra.nixpaint.util.PaintColor;

import java.util.ArrayList;
import java.util.Collections;

public class LibraryBrowserFragment extends Fragment {
    /**
     * Static, so it is shared by all instances and overwritten by whichever instance ran onCreate
     * last; it holds the host class's simple name for analytics.
     */
    private static String screenName;

    private Context context;
    private FragmentActivity activity;
    private View rootView;
    private FirebaseAnalytics analytics;

    // Empty until setItems, which a fragment the system recreates never gets.
    private ArrayList<PaintColor> allItems = new ArrayList<>();
    /**
     * The list the adapter displays and the click handler reads; null until setItems or
     * filterItems assigns it.
     */
    private ArrayList<PaintColor> filteredItems;

    public interface LibraryBrowserListener {
        void onLibraryItemSelected(PaintColor color);
    }

    private LibraryBrowserListener listener;
    private ListView listView;
    private LibraryBrowserAdapter adapter;

    // Helper to refresh the list with the current filteredItems array.
    private void refreshList(){
        // A null or empty list is replaced by a fresh empty one so the adapter never gets null;
        // otherwise the list is sorted in place with PaintColor.IndexComparator. Because setItems
        // gives allItems and filteredItems the same list, the first sort also reorders allItems.
        if(filteredItems == null || filteredItems.size() <= 0) {
            filteredItems = new ArrayList<>();
        } else{
            Collections.sort(filteredItems, new PaintColor.IndexComparator());
        }

        // A new adapter is built on every call instead of notifying the old one, so the view
        // always shows the current filteredItems object.
        adapter = new LibraryBrowserAdapter(context, R.layout.library_browser_cell, filteredItems, false);
        listView.setAdapter(adapter);
    }

    // Searches through the items using 'search'
    private void filterItems(String search){
        // Reset the filtered items
        filteredItems = new ArrayList<>();

        // Check each item against the search.
        for(PaintColor item : allItems){
            // Matches a case-insensitive substring of either the number or the name, and an empty
            // search matches every item. For example, "blue" keeps an item named "Sky Blue" but
            // drops one named "Red".
            if(item.paintNumber.toLowerCase().contains(search.toLowerCase())
                    || item.paintName.toLowerCase().contains(search.toLowerCase())){

                // Add the match in the order it appears in the original array
                filteredItems.add(item);
            }
        }

        refreshList();
    }

    private void setupListView(){
        // Get the list for later
        listView = rootView.findViewById(R.id.library_list);

        // Set the divider height to remove the separating lines
        listView.setDividerHeight(0);
        listView.setDivider(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Apply the correct title
        ActionBar toolbar = ((AppCompatActivity) activity).getSupportActionBar();
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.title_color_select));
        }
    }

    /**
     * Nothing is redrawn here; the items appear only at the next refreshList, such as the one in
     * onViewCreated or after a search.
     */
    public void setItems(ArrayList<PaintColor> items){
        allItems = items;
        filteredItems = items;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshList();

        // The position indexes filteredItems, the same list the adapter was given, so it picks the
        // color shown in the tapped row.
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            PaintColor selectedColor = filteredItems.get(position);
            // Tags the color as chosen by manual search before the listener receives it.
            selectedColor.colorSource = "manual_search";
            listener.onLibraryItemSelected(selectedColor);
        });

        analytics.setCurrentScreen(activity, "Library Browser", screenName);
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

        try {
            // The host activity must implement LibraryBrowserListener, otherwise attaching fails
            // with a ClassCastException naming the activity.
            listener = (LibraryBrowserListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement LibraryBrowserListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenName = context.getClass().getSimpleName();
        analytics = FirebaseAnalytics.getInstance(activity);

        // Set this fragment's options menu to true
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflates the menu that will be added to the Toolbar and creates the SearchView
        inflater.inflate(R.menu.menu_search, menu);

        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        // Without an action bar the menu is still inflated, but no SearchView is attached and
        // searching is not possible.
        if(actionBar == null) {
            return;
        }

        MenuItem searchMenuItem = menu.findItem(R.id.search);
        SearchView searchView = new SearchView(actionBar.getThemedContext());
        searchView.setQueryHint(getString(R.string.ui_search_color));
        MenuItemCompat.setShowAsAction(searchMenuItem, 9);
        MenuItemCompat.setActionView(searchMenuItem, searchView);

        // Set up the listener for the color search
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                filterItems(query);
                // Filtering runs only on submit; returning false leaves the SearchView's default
                // submit handling in place, and typing alone does not filter.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and reused, so setupListView runs once per fragment instance
        // even if the view is requested again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_library_browser, container, false);
            setupListView();
        }

        return rootView;
    }
}
