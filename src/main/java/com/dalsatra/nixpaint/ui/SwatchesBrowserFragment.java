/*
 * Browses saved paint swatches on three levels: customers, the rooms of one customer, and the
 * swatches saved in one room. The level depends on customerName and roomName, which are set
 * through the two setters before the fragment resumes. Both empty lists customers, a customer
 * alone lists rooms, and both together list swatches. refreshList queries InteriorDatabaseHelper
 * for the current level and installs the matching adapter, title and empty-state view, and it may
 * start a tutorial. onResume calls it and attaches the click and long-click handlers. Selections
 * go to the hosting activity as a SwatchBrowserListener, while long presses rename or delete
 * entries in the database and then refresh.
 */
package com.dalsatra.nixpaint.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalsatra.nixpaint.R;
import com.dalsatra.nixpaint.adapters.LibraryBrowserAdapter;
import com.dalsatra.nixpaint.adapters.SavedEntryAdapter;
import com.dalsatra.nixpaint.provider.InteriorDatabaseHelper;
import com.dalsatra.nixpaint.util.AppPreferences;
import com.dalsatra.nixpaint.util.PaintAnalytics;
import com.dalsatra.nixpaint.util.PaintColor;
import com.dalsatra.nixpaint.util.ShareHelper;

import java.util.ArrayList;
import java.util.Locale;

public class SwatchesBrowserFragment extends Fragment {
    private View view;
    private Context context;
    private FragmentActivity activity;
    private ListView swatchList;
    /**
     * Holds customer names on the first level and room names on the second. It is the same list
     * handed to the adapter, so a list position indexes straight into it.
     */
    private ArrayList<String> swatchNames; // Used for customer names or room names
    /**
     * Filled only on the swatch level, where list positions index into it.
     */
    private ArrayList<PaintColor> swatches; // Used for swatches in a room
    private SwatchBrowserListener listener;
    /**
     * Empty strings mark a level that has not been chosen, and every level test compares against
     * empty.
     */
    private String customerName = "";
    private String roomName = "";

    private RelativeLayout infoContainer;
    private TextView infoHint;
    private InteriorDatabaseHelper swatchDatabase;

    private FirebaseAnalytics analytics;
    /**
     * Static, so it is shared by all instances and holds the simple class name of the activity
     * that last created one.
     */
    private static String screenName;
    private ShowcaseView showcaseView;

    /**
     * Given to each RenameDialogFragment opened from a long press. On save it reads the old name
     * kept in the dialog and the new text from the dialog's field.
     */
    public RenameDialogFragment.RenameDialogListener renameListener = new RenameDialogFragment.RenameDialogListener() {
        @Override
        public void onSave(androidx.fragment.app.DialogFragment dialog, Boolean isCustomer) {
            RenameDialogFragment d = (RenameDialogFragment) dialog;
            String oldName = d.name;
            String newName = d.nameField.getText().toString();
            if (isCustomer) {
                swatchDatabase.renameCustomer(oldName, newName);
            } else {
                // Rooms are renamed inside the customer currently shown, since room names are
                // stored per customer.
                swatchDatabase.renameRoom(customerName, oldName, newName);
            }
            // Reloads so the renamed entry appears at once.
            refreshList();
        }

        @Override
        public void onCancel(androidx.fragment.app.DialogFragment dialog) {

        }
    };

    /**
     * Implemented by the hosting activity, which onAttach requires.
     */
    public interface SwatchBrowserListener {
        void onEmptyList();
        void onCustomerSelected(String customerName);
        void onRoomSelected(String customerName, String roomName);
        void onSwatchSelected(PaintColor color);
    }

    // Helper function to load all the swatches for the current customer
    private ArrayList<PaintColor> loadSwatches() {
        // Gathers the swatches of every name in swatchNames. It therefore yields all of a
        // customer's swatches only while the room level is shown. For rooms A and B, it returns
        // A's swatches followed by B's.
        ArrayList<PaintColor> allSwatches = new ArrayList<>();
        for (String name : swatchNames) {
            allSwatches.addAll(swatchDatabase.getSwatchesForRoom(customerName, name));
        }
        return allSwatches;
    }

    private void initViews() {
        swatchList = view.findViewById(R.id.swatch_browser_list);
        infoContainer = view.findViewById(R.id.info_container);
        infoHint = view.findViewById(R.id.info_hint);
        // The hint inserts the scan screen's title into the no-saved-entries message.
        infoHint.setText(context.getString(R.string.hint_no_saved, context.getString(R.string.title_scan_color)));

        // Kept for the long-press and rename handlers, which use it directly.
        swatchDatabase = InteriorDatabaseHelper.getInstance(context);
    }

    public static SwatchesBrowserFragment newInstance(int instance) {
        Bundle args = new Bundle();
        args.putInt("argsInstance", instance);
        SwatchesBrowserFragment swatchesBrowserFragment = new SwatchesBrowserFragment();
        swatchesBrowserFragment.setArguments(args);
        return swatchesBrowserFragment;
    }

    /**
     * Shows the user that a row can be long-pressed to edit
     *
     */
    private void showLibraryTutorial() {
        // Skips while the fragment is detached or its view is not built yet, because the builder
        // needs the activity and the target reads the list.
        if (activity == null || !isAdded() || swatchList == null) {
            return;
        }

        // Prevents a second overlay from stacking on one that is already showing.
        if (showcaseView != null && showcaseView.isShowing()) {
            return;
        }

        try {
            // The target point is computed only when the showcase asks for it. It is centred
            // horizontally on the fragment view and vertically on the first visible row. For a
            // 1080-pixel-wide view and a 120-pixel row whose top is at 300, the point is (540,
            // 360).
            Target pointProvider = () -> {
                View child = swatchList.getChildAt(0);
                int[] location = new int[2];
                child.getLocationInWindow(location);

                int x = view.getWidth() / 2;
                int y = location[1] + child.getHeight() / 2;

                return new Point(x, y);
            };

            ShowcaseView.Builder builder = new ShowcaseView.Builder(activity);
            builder.setTarget(pointProvider);
            builder.setContentTitle(getString(R.string.tutorial_saved_modify_title));
            builder.setContentText(getString(R.string.tutorial_saved_color_text));
            builder.setStyle(R.style.CustomShowcaseTheme);
            showcaseView = builder.build();

        } catch (Exception e) {
            Log.e("SwatchesBrowserFragment", "Error initializing showcaseViewForColorDelete()");
        }

        // Cleared after the attempt, whether or not building succeeded.
        AppPreferences.setSavedColorTutorial(context, false);
    }

    /**
     * Shows the user that a row can be long-pressed to edit
     *
     * @param preference The shared preference to clear.
     */
    private void showTutorial(String preference) {
        if (activity == null || !isAdded() || swatchList == null) {
            return;
        }

        if (showcaseView != null && showcaseView.isShowing()) {
            return;
        }

        String prompt = customerName.isEmpty() ? context.getString(R.string.title_customer).toLowerCase(Locale.CANADA) : context.getString(R.string.title_room).toLowerCase(Locale.CANADA);

        try {
            // Same placement as in showLibraryTutorial: the middle of the fragment view's width
            // and the middle of the first row's height.
            Target pointProvider = () -> {
                View child = swatchList.getChildAt(0);
                int[] location = new int[2];
                child.getLocationInWindow(location);

                int x = view.getWidth() / 2;
                int y = location[1] + child.getHeight() / 2;

                return new Point(x, y);
            };

            ShowcaseView.Builder builder = new ShowcaseView.Builder(activity);
            builder.setTarget(pointProvider);
            builder.setContentTitle(getString(R.string.tutorial_saved_modify_title));
            builder.setContentText(getString(R.string.tutorial_saved_room_text));
            builder.setStyle(R.style.CustomShowcaseTheme);
            showcaseView = builder.build();

        } catch (Exception e) {
            Log.e("SwatchesBrowserFragment", "Error initializing showcaseViewForRenameDelete()");
        }

        // The given key is set to false in the default shared preferences after the attempt,
        // whether or not building succeeded.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(preference, false).apply();
    }

    /**
     * Queries the database based on the state (customer, room, swatch) and refreshes the Swatch list.
     * Handles title changes as well
     */
    private void refreshList() {

        // Queried anew on every call, so the list matches the database after any rename or delete.
        InteriorDatabaseHelper database = InteriorDatabaseHelper.getInstance(context);

        String title;
        SavedEntryAdapter adapter;
        // The order of the level tests matters: an empty customer means the customer list,
        // whatever roomName holds.
        if (customerName.isEmpty()) {
            swatchNames = database.getCustomerNames();
            // The adapter is given swatchNames itself, which keeps click positions aligned with
            // the list.
            adapter = new SavedEntryAdapter(context, R.layout.swatch_browser_row, swatchNames);
            swatchList.setAdapter(adapter);

            title = context.getString(R.string.title_select_customer);

            // An empty result hides the list and shows the no-saved hint instead. A tutorial runs
            // only when a row exists for it to point at.
            if (swatchNames.isEmpty()) {
                swatchList.setVisibility(View.INVISIBLE);
                infoContainer.setVisibility(View.VISIBLE);
            } else {
                swatchList.setVisibility(View.VISIBLE);
                infoContainer.setVisibility(View.GONE);

                if (AppPreferences.shouldShowSavedSwatchTutorial(context)) {
                    showTutorial("saved_swatch_tutorial");
                }
            }

        } else if (roomName.isEmpty()) {
            // Lists only the rooms of the chosen customer.
            swatchNames = database.getRoomNames(customerName);
            adapter = new SavedEntryAdapter(context, R.layout.swatch_browser_row, swatchNames);
            swatchList.setAdapter(adapter);

            title = context.getString(R.string.title_select_room);

            if (swatchNames.isEmpty()) {
                swatchList.setVisibility(View.INVISIBLE);
                infoContainer.setVisibility(View.VISIBLE);
            } else {
                swatchList.setVisibility(View.VISIBLE);
                infoContainer.setVisibility(View.GONE);

                if (AppPreferences.shouldShowSavedRoomTutorial(context)) {
                    showTutorial("saved_room_tutorial");
                }
            }

        } else {
            // On the swatch level, the room name itself becomes the title.
            title = roomName;
            swatches = database.getSwatchesForRoom(customerName, roomName);
            LibraryBrowserAdapter libraryBrowserAdapter = new LibraryBrowserAdapter(context, R.layout.library_browser_cell, swatches, false);
            swatchList.setAdapter(libraryBrowserAdapter);
            // Swatch cells are drawn without dividers between them.
            swatchList.setDividerHeight(0);
            swatchList.setDivider(null);

            if (swatches.isEmpty()) {
                swatchList.setVisibility(View.INVISIBLE);
                infoContainer.setVisibility(View.VISIBLE);
            } else {
                swatchList.setVisibility(View.VISIBLE);
                infoContainer.setVisibility(View.GONE);

                if (AppPreferences.shouldShowSavedColorTutorial(context)) {
                    showLibraryTutorial();
                }
            }
        }

        // Change the title on the action bar
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        // The cast requires the host to be an AppCompatActivity; without a support action bar, the
        // title is left as it was.
        if (actionBar != null) {
            actionBar.setTitle(title);
        }

        // If the list is empty, notify the listener
        if (swatchList.getAdapter().isEmpty()) {
            // Checked on whichever adapter was just installed, so it covers all three levels, and
            // it runs after the title update.
            listener.onEmptyList();
        }
    }

    /* Lifecycle callbacks */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        try {
            activity = getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must extent FragmentActivity");
        }

        try {
            // The hosting activity itself must implement SwatchBrowserListener; otherwise
            // attaching fails with a ClassCastException that names the activity.
            listener = (SwatchBrowserListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must " +
                    "implement SwatchBrowserListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context is the activity passed to onAttach, so screenName becomes the host activity's
        // class name, later sent as the analytics screen class.
        screenName = context.getClass().getSimpleName();
        analytics = FirebaseAnalytics.getInstance(activity);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate menu resource
        inflater.inflate(R.menu.fragment_swatch_browser_action_items, menu);
        MenuItem action_share = menu.findItem(R.id.action_share);
        action_share.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        action_share.setOnMenuItemClickListener(item -> {
           // On the room level roomName is empty, so sharing collects every room's swatches
           // through loadSwatches. On the swatch level it shares the shown room's swatches and
           // also logs the share to analytics.
           if (roomName.equals("")) {
               // Share all swatches for the current customer
               ArrayList<PaintColor> allSwatches = loadSwatches();
               ShareHelper.shareSwatches(context, allSwatches);
           } else {
               // Share swatches for current customer/room
               ShareHelper.shareSwatches(context, swatches);
               PaintAnalytics.logPaintColorListShared(context, analytics, swatches);
           }
           return true;
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached and reused, so initViews runs once per fragment instance
        // even when the view is requested again.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_swatches_browser, container, false);
            initViews();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshing on every resume picks up changes made while the fragment was paused.
        refreshList();
        // The options menu with its share action is enabled on the room and swatch levels, never
        // on the customer level.
        boolean show_all_swatches = customerName.equals("") && roomName.equals("");
        setHasOptionsMenu(!show_all_swatches);
        // Each click is routed by the current level. Positions are valid because refreshList has
        // just rebuilt the list the adapter shows.
        swatchList.setOnItemClickListener((parent, view, position, id) -> {
            if (customerName.isEmpty()) { // swatchNames = customers
                listener.onCustomerSelected(swatchNames.get(position));
            } else if (roomName.isEmpty()) { // swatchNames = rooms
                listener.onRoomSelected(customerName, swatchNames.get(position));
            } else {
                listener.onSwatchSelected(swatches.get(position));
            }
        });

        // A long press offers rename or delete for customers and rooms, and delete alone for
        // swatches. Returning true consumes the press so no normal click follows.
        swatchList.setOnItemLongClickListener((parent, view, position, id) -> {
            if (customerName.isEmpty()) {  // swatchNames = customers
                // Rename or delete customer
                String name = swatchNames.get(position);
                PopupMenu popupMenu = new PopupMenu(context, view);
                Menu menu = popupMenu.getMenu();
                popupMenu.getMenuInflater().inflate(R.menu.menu_swatch_edit, menu);
                popupMenu.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case R.id.rename:
                            RenameDialogFragment renameDialog = new RenameDialogFragment();
                            renameDialog.setListener(renameListener);
                            renameDialog.setName(name);
                            renameDialog.setCustomer(true);
                            renameDialog.show(activity.getSupportFragmentManager(), "rename_dialog");
                            break;
                        case R.id.delete:
                            // Removes the customer's saved swatches and redraws the list right
                            // away.
                            swatchDatabase.deleteCustomerSwatches(name);
                            refreshList();
                            break;
                    }

                    return true;
                });
                popupMenu.show();

            } else if (roomName.isEmpty()) { // swatchNames = rooms
                // Rename or delete room
                String name = swatchNames.get(position);
                PopupMenu popupMenu = new PopupMenu(context, view);
                Menu menu = popupMenu.getMenu();
                popupMenu.getMenuInflater().inflate(R.menu.menu_swatch_edit, menu);
                popupMenu.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case R.id.rename:
                            RenameDialogFragment renameDialog = new RenameDialogFragment();
                            renameDialog.setListener(renameListener);
                            renameDialog.setName(name);
                            renameDialog.setCustomer(false);
                            renameDialog.show(activity.getSupportFragmentManager(), "rename_dialog");
                            break;
                        case R.id.delete:
                            swatchDatabase.deleteRoomSwatches(customerName, name);
                            refreshList();
                            break;
                    }

                    return true;
                });
                popupMenu.show();
            } else {
                // Delete swatch
                final int swatchId = swatches.get(position).sortIndex;

                PopupMenu popupMenu = new PopupMenu(context, view);
                Menu menu = popupMenu.getMenu();
                // The single menu item needs no id, since any click on the popup deletes.
                menu.add(context.getString(R.string.action_delete));
                popupMenu.setOnMenuItemClickListener(item -> {
                    swatchDatabase.deleteSwatch(swatchId);
                    refreshList();
                    return true;
                });
                popupMenu.show();
            }

            return true;
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Records this screen in Firebase Analytics, using the class name captured in onCreate.
        analytics.setCurrentScreen(activity, "Swatches Browser", screenName);
    }

    /**
     * Must be called before the fragment resumes; setting a customer alone shows that customer's
     * rooms.
     */
    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    /**
     * Setting both selects the swatch level for that room.
     */
    public void setCustomerAndRoom(String customerName, String roomName) {
        this.customerName = customerName;
        this.roomName = roomName;
    }
}
