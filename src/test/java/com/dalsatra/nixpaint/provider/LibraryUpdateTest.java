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
        assertEquals(3, helper.getRecordsByCode("BIRCH").size());
        assertEquals(0, helper.getRecordsByCode("ALPINE").size());
        assertEquals(1022, InteriorDatabaseHelper.getStoredDatabaseVersion(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void serverNotAnsweringFailsTheImport() {
        cloud.stop();
        helper.startColorDownload(importListener);
        TestSupport.waitFor(() -> !finished.isEmpty());
        assertTrue(finished.contains(false));
        assertEquals(8, helper.getRecordsByCode("ALPINE").size());
    }
}
