/*
 * Robolectric tests of the swatch browser reached from the navigation drawer of MainActivity.
 * start stores three swatches through the database helper, all for one customer and spread over
 * two rooms, then opens the swatches screen. The helpers always idle the main looper before
 * reading the fragment in contentContainer, so each click's fragment change has been applied. The
 * browser goes customers, then rooms, then swatches, then one swatch's detail, and a long press
 * opens a Rename/Delete popup. The tests check that drill-down, renaming and deleting, and sharing
 * a room.
 */
package com.dalsatra.nixpaint.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dalsatra.nixpaint.MainActivity;
import com.dalsatra.nixpaint.R;
import com.dalsatra.nixpaint.TestSupport;
import com.dalsatra.nixpaint.provider.InteriorDatabaseHelper;
import com.dalsatra.nixpaint.util.PaintColor;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SwatchesTest {
    private MainActivity activity;
    private InteriorDatabaseHelper helper;

    @Before
    public void start() throws Exception {
        TestSupport.resetSingletons();
        helper = InteriorDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // Setup needs this exact count of 12, and it reads the first three records below.
        TestSupport.waitFor(() -> helper.getRecordsByCode("MAPLE").size() == 12);
        List<PaintColor> maple = helper.getRecordsByCode("MAPLE");
        // Two swatches in Kitchen and one in Hall, all under one customer, so the levels show 1
        // customer, 2 rooms and 2 Kitchen swatches.
        save(maple.get(0), "Kitchen");
        save(maple.get(1), "Kitchen");
        save(maple.get(2), "Hall");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Passes the drawer's menu item straight to the activity, then idles so the fragment
        // transaction it starts runs before any test looks.
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_swatches));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The customer name goes into notes and the room into roomName, so the browser's customer and
     * room levels group swatches by these two fields.
     */
    private void save(PaintColor colour, String room) {
        colour.notes = "Ada";
        colour.roomName = room;
        colour.primaryName = "";
        helper.saveSwatch(colour);
    }

    private Fragment current() {
        // Idling first applies a pending fragment change from the last click; without it the
        // lookup could return the previous level.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
    }

    private ListView list() {
        // Read again on every call, because each click may put a new fragment, and so a new list,
        // in the container.
        return current().getView().findViewById(R.id.swatch_browser_list);
    }

    private void click(int position) {
        // Passes no row view and id 0, so only the position can reach the click handler.
        list().performItemClick(null, position, 0);
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses a row and picks an entry of its popup menu. */
    private void edit(int position, int entry) {
        ListView list = list();
        // getChildAt uses the position as a child index, which matches only while the short list
        // is unscrolled and the first row is child 0.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, 0);
        ShadowLooper.idleMainLooper();
        ListView items = TestSupport.find(shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        // These checks fix entry 0 as Rename and entry 1 as Delete for every caller of edit.
        assertEquals("Rename", items.getAdapter().getItem(0).toString());
        assertEquals("Delete", items.getAdapter().getItem(1).toString());
        items.performItemClick(null, entry, items.getAdapter().getItemId(entry));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void customersRoomsThenSwatchesThenDetail() {
        assertEquals(1, list().getAdapter().getCount());
        click(0);
        // One click on the single customer shows its two rooms.
        assertEquals(2, list().getAdapter().getCount());
        // The row index comes from the helper's room order rather than a fixed number, so the test
        // holds only while the list shows rooms in that order.
        int kitchen = helper.getRoomNames("Ada").indexOf("Kitchen");
        click(kitchen);
        assertEquals(2, list().getAdapter().getCount());
        click(0);
        // Clicking a swatch leaves the list levels for ColorDetailFragment.
        assertTrue(current() instanceof ColorDetailFragment);
    }

    @Test
    public void renamesACustomerAndDeletesARoom() {
        edit(0, 0);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("rename_dialog")).getDialog();
        ((EditText) dialog.findViewById(R.id.name_field)).setText("");
        // With a blank name, the positive button leaves the dialog open, so an empty rename is
        // refused.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.name_field)).setText("Grace");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Only the new name remains, so the rename moved all three swatches off the old customer.
        assertEquals(List.of("Grace"), helper.getCustomerNames());

        click(0);
        // Entry 1 of the popup deletes Hall and keeps Kitchen.
        edit(helper.getRoomNames("Grace").indexOf("Hall"), 1);
        assertEquals(List.of("Kitchen"), helper.getRoomNames("Grace"));
    }

    @Test
    public void sharesARoomsSwatches() {
        click(0);
        click(helper.getRoomNames("Ada").indexOf("Kitchen"));
        android.view.Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals("Share", menu.findItem(R.id.action_share).getTitle().toString());
        menu.performIdentifierAction(R.id.action_share, 0);
        Intent sent = shadowOf(activity.getApplication()).getNextStartedActivity();
        // Accepts either a chooser wrapping the send intent or the send intent itself.
        Intent share = Intent.ACTION_CHOOSER.equals(sent.getAction()) ? sent.getParcelableExtra(Intent.EXTRA_INTENT) : sent;
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // One stream for each of the two Kitchen swatches.
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }
}
