/*
 * Checks that the first getInstance call after singletons are cleared imports the bundled
 * catalogue in the background. It then checks that regions, brands by region, colours by brand key
 * and collection names can be read back.
 */
package com.dalsatra.nixpaint.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.dalsatra.nixpaint.TestSupport;
import com.dalsatra.nixpaint.util.PaintColor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LibraryDataTest {
    @Test
    public void firstStartImportsBundledCatalogue() throws Exception {
        TestSupport.resetSingletons();
        Context context = RuntimeEnvironment.getApplication();
        InteriorDatabaseHelper helper = InteriorDatabaseHelper.getInstance(context);
        // The import runs off the main thread. Once ALPINE has its eight colours the import counts
        // as finished, and only then are the other counts read.
        TestSupport.waitFor(() -> helper.getRecordsByCode("ALPINE").size() == 8);
        assertEquals(2, helper.getRegions().size());
        assertEquals(2, helper.getBrandsByRegion(1).size());
        ArrayList<PaintColor> maple = helper.getRecordsByCode("MAPLE");
        assertEquals(12, maple.size());
        assertTrue(helper.getCollectionNames("MAPLE").contains("Coastal"));
    }
}
