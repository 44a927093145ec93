/*
 * Tests catalogue updates against VendorCloudStandIn. Each setup starts it, waits for the bundled
 * import, and requires checkForUpdates to report true before the test runs. stop shuts it down
 * afterwards. importListener records only the success flag of each finished import, in finished,
 * which the tests read as their outcome. The cases are a full download and import, an import with
 * nothing downloaded, a colour CSV with a short row, and a server that has stopped.
 */
package com.dalsatra.nixpaint.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalsatra.nixpaint.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.cloud.VendorCloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class LibraryUpdateTest {
    private VendorCloudStandIn cloud;
    private InteriorDatabaseHelper helper;
    /**
     * This list is filled from the import callback, so tests poll it with waitFor or runFor
     * instead of reading it at once.
     */
    private final List<Boolean> finished = new ArrayList<>();

    private final InteriorDatabaseHelper.ImportListener importListener = new InteriorDatabaseHelper.ImportListener() {
        @Override
        public void onImportStarted() {
        }

        @Override
        public void onFileProgress(int currentFile, int totalFiles) {
        }

        @Override
        public void onDownloadStarted() {
        }

        @Override
        public void onImportFinished(boolean success) {
            finished.add(success);
        }
    };

    @Before
    public void start() throws Exception {
        TestSupport.resetSingletons();
        cloud = VendorCloudStandIn.start();
        helper = InteriorDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        TestSupport.waitFor(() -> helper.getRecordsByCode("ALPINE").size() == 8);
        List<Boolean> check = new ArrayList<>();
        // check::add collects the reported result. The list must hold exactly true, so every test
        // starts with an update on offer.
        helper.checkForUpdates(check::add);
        TestSupport.waitFor(() -> !check.isEmpty());
        assertEquals(List.of(true), check);
    }

    @After
    public void stop() {
        cloud.stop();
    }

    @Test
    public void refreshDownloadsAndImportsTheNewerCatalogue() {
        helper.startColorDownload(importListener);
        TestSupport.waitFor(() -> !finished.isEmpty());
        assertEquals(List.of(true), finished);
        // After the refresh BIRCH has colours and ALPINE has none, so the new catalogue replaces
        // the bundled one rather than adding to it. The stored version becomes 1022.
        assertEquals(3, helper.getRecordsByCode("BIRCH").size());
        assertEquals(0, helper.getRecordsByCode("ALPINE").size());
        assertEquals(1022, InteriorDatabaseHelper.getStoredDatabaseVersion(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void missingDownloadsFailOnceAndKeepTheLibrary() {
        // Nothing has been fetched before this call, so no downloaded files exist for it to
        // import.
        helper.downloadAndImport(importListener);
        // A fixed second is used instead of waitFor, so a second finished callback arriving late
        // would also appear in the list.
        TestSupport.runFor(1);
        assertEquals(List.of(false), finished);
        assertEquals(8, helper.getRecordsByCode("ALPINE").size());
    }

    @Test
    public void aCsvFailingPartwayLeavesTheUpdateOnOffer() throws Exception {
        java.io.File files = RuntimeEnvironment.getApplication().getFilesDir();
        // A valid brands file and a one-row colour CSV are placed where downloaded files for
        // version 1022 are read from.
        java.io.File brands = new java.io.File(files, "download/brands/1022/brands.json");
        brands.getParentFile().mkdirs();
        java.nio.file.Files.copy(java.nio.file.Paths.get("stubs/server/catalog/brands/1022/brands.json"), brands.toPath());
        java.io.File colors = new java.io.File(files, "download/colors/1022");
        colors.mkdirs();
        // The data row is cut short, so the colour import fails after the header.
        java.nio.file.Files.write(new java.io.File(colors, "update.csv").toPath(),
                "header\nInterior,,Birch & Co,Woodland,BC-1,Short row,80,83,70\n".getBytes());
        helper.downloadAndImport(importListener);
        TestSupport.waitFor(() -> !finished.isEmpty());
        assertEquals(List.of(false), finished);
        // The stored version must not become 1022 and the CSV must still exist, so the same update
        // stays on offer.
        assertTrue(InteriorDatabaseHelper.getStoredDatabaseVersion(RuntimeEnvironment.getApplication()) != 1022);
        assertTrue(new java.io.File(colors, "update.csv").exists());
    }

    @Test
    public void serverNotAnsweringFailsTheImport() {
        // The server is stopped before the download starts. contains is used rather than equals,
        // which allows for more than one finished callback.
        cloud.stop();
        helper.startColorDownload(importListener);
        TestSupport.waitFor(() -> !finished.isEmpty());
        assertTrue(finished.contains(false));
        assertEquals(8, helper.getRecordsByCode("ALPINE").size());
    }
}
