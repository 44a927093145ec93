/*
 * Exercises the app's content provider through the application ContentResolver. The first test
 * covers bulk inserts into regions, including a table that is refused and a duplicate key. The
 * second covers change notifications to an observer of the swatch list. region builds a minimal
 * region row, and each test clears singletons before it touches the resolver.
 */
package com.dalsatra.nixpaint.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.dalsatra.nixpaint.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseProviderTest {
    /**
     * Only the id and the English name are filled in. For example, region(9) gives region_id 9 and
     * the name "Region 9".
     */
    private static ContentValues region(long id) {
        ContentValues values = new ContentValues();
        values.put("region_id", id);
        values.put("region_name_en", "Region " + id);
        return values;
    }

    @Test
    public void bulkInsertTakesListedTablesOnlyAndSkipsFailingRows() throws Exception {
        TestSupport.resetSingletons();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // A path outside the provider's listed tables returns -1.
        assertEquals(-1, resolver.bulkInsert(Uri.parse("content://com.dalsatra.nixpaint/other"), new ContentValues[] {region(9)}));
        // The duplicate key fails alone; the rows around it are kept.
        assertEquals(1, resolver.bulkInsert(ProviderContract.regionsUri, new ContentValues[] {region(9), region(9), region(10)}));
        // The query counts the stored rows with ids 9 and up, independent of the count bulkInsert
        // returned. Ids 9 and 10 give two rows.
        try (Cursor cursor = resolver.query(ProviderContract.regionsUri, new String[] {"region_id"}, "region_id >= ?", new String[] {"9"}, null)) {
            assertEquals(2, cursor.getCount());
        }
    }

    @Test
    public void insertUpdateAndBulkInsertTellTheTablesObservers() throws Exception {
        TestSupport.resetSingletons();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Swatches, which the catalogue import running beside this test never writes.
        Uri swatches = ProviderContract.swatchesListUri;
        java.util.List<Uri> changes = new java.util.ArrayList<>();
        // notifyForDescendants is false, so only notifications on exactly this URI are recorded.
        // With a null handler, onChange is called on the notifying thread.
        resolver.registerContentObserver(swatches, false, new android.database.ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });
        ContentValues swatch = new ContentValues();
        swatch.put("customer_name", "Ada");
        resolver.insert(swatches, swatch);
        swatch.put("room_name", "Kitchen");
        // The update matches the row just inserted by its customer name, so exactly one row
        // changes.
        assertEquals(1, resolver.update(swatches, swatch, "customer_name = ?", new String[] {"Ada"}));
        resolver.bulkInsert(swatches, new ContentValues[] {swatch});
        // Each write sends one notification on the list URI itself, in call order: insert, update,
        // bulk insert.
        assertEquals(java.util.Arrays.asList(swatches, swatches, swatches), changes);
    }
}
