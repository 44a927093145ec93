/*
 * Holds content URIs for the four tables that DatabaseProvider bulk-inserts into, each ending in
 * the table name the provider reads from the last path segment, plus a fixed AWS region.
 */
package com.dalsatra.nixpaint.provider;

import android.net.Uri;

import com.amazonaws.regions.Regions;

public final class ProviderContract {

    static final Uri libraryListUri = Uri.parse("content://com.dalsatra.nixpaint/library_list");
    static final Uri swatchesListUri = Uri.parse("content://com.dalsatra.nixpaint/swatches_list");
    static final Uri regionsUri = Uri.parse("content://com.dalsatra.nixpaint/regions");
    static final Uri brandsUri = Uri.parse("content://com.dalsatra.nixpaint/brands");
    static final Regions awsRegion = Regions.US_EAST_1;

}
