/*
 * Walks MainActivity through the paint library, with region 1 set and the bundled catalogue
 * imported. The drawer opens the brand list, a brand with several collections asks which to use,
 * and the colour list is searched. A colour's detail then saves swatches, shares an image, crosses
 * over to another brand's nearest colours or builds colour schemes, and a tri-state brand picks
 * collections for scanning. The helpers read the fragment in the content container after idling
 * the looper, click list rows, fire toolbar menu items and read their titles. Each test starts a
 * fresh activity after clearing singletons.
 */
package com.dalsatra.nixpaint.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dalsatra.nixpaint.MainActivity;
import com.dalsatra.nixpaint.R;
import com.dalsatra.nixpaint.TestSupport;
import com.dalsatra.nixpaint.provider.InteriorDatabaseHelper;
import com.dalsatra.nixpaint.util.AppPreferences;
import com.dalsatra.nixpaint.util.PaintColor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LibraryFlowTest {
    /**
     * The controller is kept so tests can pause and resume the activity.
     */
    private org.robolectric.android.controller.ActivityController<MainActivity> controller;
    private MainActivity activity;
    private InteriorDatabaseHelper helper;

    @Before
    public void start() throws Exception {
        TestSupport.resetSingletons();
        // Region 1 is set before the activity starts, so the brand browser has that region's
        // brands to list.
        AppPreferences.setUserRegion(RuntimeEnvironment.getApplication(), 1);
        helper = InteriorDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // The test waits for the background import, so the library already has colours when
        // MainActivity is built.
        TestSupport.waitFor(() -> helper.getRecordsByCode("ALPINE").size() == 8);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
    }

    private Fragment current() {
        // Idling first commits pending fragment transactions before the lookup.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
    }

    private static void click(ListView list, int position) {
        // performItemClick takes the row's id as well as its position, and the id comes from the
        // adapter.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        ShadowLooper.idleMainLooper();
    }

    private ListView list(int id) {
        return current().getView().findViewById(id);
    }

    private void menu(int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The menu item runs as if it were tapped, through the toolbar menu the current fragment
        // has filled.
        toolbar.getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    private String title(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id).getTitle().toString();
    }

    private void clickBrand(String name) {
        ListView brands = list(R.id.brand_list);
        for (int i = 0; i < brands.getAdapter().getCount(); i++) {
            Object item = brands.getAdapter().getItem(i);
            if (item instanceof com.dalsatra.nixpaint.util.catalog.Brand && ((com.dalsatra.nixpaint.util.catalog.Brand) item).brandName.equals(name)) {
                click(brands, i);
                return;
            }
        }
        // The failure message names the brand that was not found.
        throw new AssertionError("no brand " + name);
    }

    /** Region, brand, collections, colours with search, then a colour's detail. */
    private void openLibraryColour(String search) {
        // Selecting the drawer item directly does the navigation without opening the drawer.
        activity.onNavigationItemSelected(((com.google.android.material.navigation.NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_paint_library));
        // The brand list fills asynchronously, and its adapter is only set once the brands have
        // loaded.
        TestSupport.waitFor(() -> current() instanceof PaintBrandBrowserFragment && list(R.id.brand_list).getAdapter() != null);
        clickBrand("Maple Hill Paints");
        assertTrue(current() instanceof PaintCollectionBrowserFragment);
        // The Select all title shows that the collection browser's menu is in place.
        assertEquals("Select all", title(R.id.action_select_all));
        // Confirming carries the collections on to the colour list, which shows all twelve Maple
        // Hill colours before the search.
        current().getView().findViewById(R.id.confirm_button).performClick();
        assertTrue(current() instanceof LibraryBrowserFragment);
        assertEquals(12, list(R.id.library_list).getAdapter().getCount());
        SearchView searchView = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
        // Passing true submits the query. Callers pass a name ("sage", "Mid Grey", "Harvest") or a
        // number ("MH-102"), and each must narrow the list to exactly one row.
        searchView.setQuery(search, true);
        ShadowLooper.idleMainLooper();
        assertEquals(1, list(R.id.library_list).getAdapter().getCount());
        click(list(R.id.library_list), 0);
        assertTrue(current() instanceof ColorDetailFragment);
    }

    private String text(int id) {
        // Labels are read inside the library_swatch view of the detail page.
        return ((TextView) current().getView().findViewById(R.id.library_swatch).findViewById(id)).getText().toString();
    }

    @Test
    public void browsesRegionBrandsCollectionsAndColoursToDetail() {
        openLibraryColour("sage");
        assertEquals("Sage Leaf", text(R.id.color_name_label));
        // Three back presses leave the detail, the colour list and the collection browser in turn.
        activity.onBackPressed();
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(current() instanceof PaintBrandBrowserFragment);
        // A brand with a single collection goes straight to its colours.
        clickBrand("Harbor Coatings");
        // No collection screen comes in between, so the next fragment is already the colour list.
        assertTrue(current() instanceof LibraryBrowserFragment);
        assertEquals(8, list(R.id.library_list).getAdapter().getCount());
    }

    @Test
    public void searchInAColourListRecreatedWithoutItemsShowsNothing() {
        // This list fragment is created with no arguments, so it has no colours of its own.
        // commitNow puts it in place immediately.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.contentContainer, new LibraryBrowserFragment()).commitNow();
        ShadowLooper.idleMainLooper();
        ((SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView()).setQuery("sage", true);
        // Searching that empty list must give an empty adapter.
        assertEquals(0, list(R.id.library_list).getAdapter().getCount());
    }

    @Test
    public void savesASwatchRememberingCustomerAndRoomAndRefusingEmptyOnes() {
        openLibraryColour("MH-102");
        menu(R.id.action_save);
        // The dialog is found by its fragment tag, and its AlertDialog is read through getDialog.
        DialogFragment save = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("save_dialog");
        AlertDialog dialog = (AlertDialog) save.getDialog();
        ((EditText) dialog.findViewById(R.id.customer_field)).setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An empty customer name keeps the dialog open.
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.customer_field)).setText("Ada");
        ((EditText) dialog.findViewById(R.id.room_field)).setText("Kitchen");
        ((EditText) dialog.findViewById(R.id.note_field)).setText("Accent wall");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Swatches are looked up by customer and room. The note text is read back as primaryName.
        PaintColor saved = helper.getSwatchesForRoom("Ada", "Kitchen").get(0);
        assertEquals("MH-102", saved.paintNumber);
        assertEquals("Accent wall", saved.primaryName);

        menu(R.id.action_save);
        // Opening save again pre-fills customer and room from the last save.
        AlertDialog again = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("save_dialog")).getDialog();
        assertEquals("Ada", ((EditText) again.findViewById(R.id.customer_field)).getText().toString());
        assertEquals("Kitchen", ((EditText) again.findViewById(R.id.room_field)).getText().toString());
    }

    @Test
    public void sharesTheSwatchImageAndOpensTheStores() {
        openLibraryColour("MH-102");
        assertEquals("Save", title(R.id.action_save));
        assertEquals("Share", title(R.id.action_share));
        assertEquals("Where to buy", ((Button) current().getView().findViewById(R.id.button_purchase)).getText().toString());
        menu(R.id.action_share);
        // The share is looked for among the application's started activities. It may come wrapped
        // in a chooser, in which case the inner intent is unwrapped.
        Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        Intent share = chooser.getAction().equals(Intent.ACTION_CHOOSER) ? chooser.getParcelableExtra(Intent.EXTRA_INTENT) : chooser;
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image URI comes from the app's FileProvider, whose path cache resetSingletons clears
        // so it resolves against this test's application.
        assertEquals("com.dalsatra.nixpaint.fileprovider", image.getAuthority());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://vendor.example/stores/maple"));

        current().getView().findViewById(R.id.button_purchase).performClick();
        // The purchase button opens the same store link that the share text carried.
        assertEquals("https://vendor.example/stores/maple", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void changeBrandListsNearestColoursOfAnotherBrand() throws Exception {
        openLibraryColour("Mid Grey");
        current().getView().findViewById(R.id.button_change_brand).performClick();
        // Change brand reuses the brand browser, which again loads asynchronously.
        TestSupport.waitFor(() -> current() instanceof PaintBrandBrowserFragment && list(R.id.brand_list).getAdapter() != null);
        clickBrand("Harbor Coatings");
        assertTrue(current() instanceof CrossReferenceBrandFragment);
        ListView matches = list(R.id.scan_match_list);
        // Header rows come first, so the nearest colour sits at getHeaderViewsCount().
        PaintColor nearest = (PaintColor) matches.getAdapter().getItem(matches.getHeaderViewsCount());
        assertEquals("HC-02", nearest.paintNumber);
        click(matches, matches.getHeaderViewsCount());
        assertTrue(current() instanceof ColorDetailFragment);
        assertEquals("Slate", text(R.id.color_name_label));
        // Back past the brand list: the helper lets go of that list's listener.
        activity.onBackPressed();
        activity.onBackPressed();
        activity.onBackPressed();
        assertEquals("Mid Grey", text(R.id.color_name_label));
        // The field is read by reflection: once that list has been left, the helper's listener
        // must be null.
        java.lang.reflect.Field listener = InteriorDatabaseHelper.class.getDeclaredField("listener");
        listener.setAccessible(true);
        assertEquals(null, listener.get(helper));
    }

    @Test
    public void schemesOfAColourOpenTheirColoursDetail() {
        openLibraryColour("Harvest");
        // Leaving and coming back while the schemes are built still builds each scheme once.
        java.util.List<Runnable> held = new java.util.ArrayList<>();
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(held::add);
        current().getView().findViewById(R.id.button_scheme).performClick();
        controller.pause().resume();
        // The override is removed before the held tasks run, so any AsyncTask they start later
        // executes normally.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(android.os.AsyncTask.THREAD_POOL_EXECUTOR::execute);
        TestSupport.waitFor(() -> current() instanceof PaletteBrowserFragment);
        androidx.viewpager.widget.ViewPager pager = current().getView().findViewById(R.id.palette_pager);
        TestSupport.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
        // Two more seconds give a duplicate build time to land before the titles are compared.
        TestSupport.runFor(2);
        assertTrue(pager.getAdapter().getCount() > 0);
        java.util.Set<String> schemes = new java.util.HashSet<>();
        // Set.add returns false on a repeated title, so each scheme title must appear only once.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) assertTrue(schemes.add(pager.getAdapter().getPageTitle(i).toString()));
        assertEquals("Help", title(R.id.action_help));
        menu(R.id.action_help);
        TextView help = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.palette_help_title);
        // The help dialog takes its title from the current page.
        assertEquals(pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString(), help.getText().toString());
        // The page fragment is taken from the app's TabPagerAdapter at the current index.
        Fragment page = ((com.dalsatra.nixpaint.adapters.TabPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        ListView colours = page.getView().findViewById(R.id.palette_match_list);
        assertTrue(colours.getAdapter().getCount() > 0);
        PaintColor first = (PaintColor) colours.getAdapter().getItem(0);
        click(colours, 0);
        assertTrue(current() instanceof ColorDetailFragment);
        assertEquals(first.paintName, text(R.id.color_name_label));
    }

    @Test
    public void choosesCollectionsToMatchWithATriStateBrand() {
        // The scan menu's library selection opens the expandable brand list, whose adapter is set
        // asynchronously.
        menu(R.id.scan_action_library_select);
        TestSupport.waitFor(() -> current() instanceof ExpandableBrandBrowserFragment
                && ((android.widget.ExpandableListView) list(R.id.expandable_brand_list)).getExpandableListAdapter() != null);
        android.widget.ExpandableListView brands = (android.widget.ExpandableListView) list(R.id.expandable_brand_list);
        int maple = -1;
        for (int i = 0; i < brands.getExpandableListAdapter().getGroupCount(); i++) {
            if (((com.dalsatra.nixpaint.util.catalog.Brand) brands.getExpandableListAdapter().getGroup(i)).brandKey.equals("MAPLE")) maple = i;
        }
        // Maple is found by its brand key, and maple stays -1 if no group matches.
        brands.expandGroup(maple);
        ShadowLooper.idleMainLooper();
        // Rows are clicked through their flat positions, and the row right after the group is its
        // first collection.
        int group = brands.getFlatListPosition(android.widget.ExpandableListView.getPackedPositionForGroup(maple));
        // Clicking the group and then its first child leaves exactly one collection selected, the
        // brand's second, as the saved selections show. The brand's box then reports null, its
        // third state.
        click(brands, group);
        click(brands, group + 1);
        // getChildAt counts only visible rows, so the flat position is shifted by the first
        // visible one.
        com.buildware.widget.indeterm.IndeterminateCheckBox box = brands.getChildAt(group - brands.getFirstVisiblePosition())
                .findViewById(R.id.brand_checkbox);
        assertEquals(null, box.getState());

        current().getView().findViewById(R.id.fab_continue).performClick();
        TestSupport.waitFor(() -> current() instanceof ScanFragment);
        assertTrue(current() instanceof ScanFragment);
        // Continuing stores the choice in the helper, and getSavedSelections reads it back.
        java.util.List<com.dalsatra.nixpaint.util.BrandCollection> saved = helper.getSavedSelections();
        assertEquals(1, saved.size());
        assertEquals("MAPLE", saved.get(0).brandKey);
        String other = helper.getCollectionNames("MAPLE").get(1);
        assertEquals(other, saved.get(0).collectionName);
    }
}
