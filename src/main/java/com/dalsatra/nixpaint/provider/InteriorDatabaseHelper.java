/*
 * Keeps the app's SQLite color database as one shared instance. It creates and upgrades the paint
 * library, saved swatches, regions and brands tables, answers queries on them, and fills them from
 * bundled assets or from files fetched from S3. On create or upgrade, the bundled brands.json
 * catalog is inserted first and the bundled color CSVs are imported after it; a remote update
 * keeps the same brands-then-colors order, reading from the download folder. The remote path is
 * checkForUpdates, which stores the newer version and its endpoints, then startColorDownload,
 * which lists each bucket prefix, downloads the listed objects and calls downloadAndImport once
 * completed downloads equal the listed total. Long work runs on AsyncTasks whose results reach
 * listeners on the main thread.
 */
package com.dalsatra.nixpaint.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;

import galvaVan.ColorsCSVFileDownloadListener;
import galvaVan.ColorsCSVFilesClient;
import galvaVan.ColorsCSVFilesClientListener;
import galvaVan.ColorsCSVFilesListingListener;
import galvaVan.model.ColorsCSVFilesResponse;
import galvaVan.model.ColorsCSVFilesResponseEndpointsItem;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.apigateway.ApiClientException;
import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.google.gson.Gson;
import com.zenvetra.dalsatra_lib.ColorConverter;
import com.zenvetra.dalsatra_lib.ColorSpace;
import com.dalsatra.nixpaint.util.AppPreferences;
import com.dalsatra.nixpaint.util.BrandCollection;
import com.dalsatra.nixpaint.util.PaintColor;
import com.dalsatra.nixpaint.util.ValueListener;
import com.dalsatra.nixpaint.util.catalog.Brand;
import com.dalsatra.nixpaint.util.catalog.Catalog;
import com.dalsatra.nixpaint.util.catalog.Region;
import com.opencsv.CSVReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Mutable state (the cached database, the AWS clients, endpoints, remoteVersion and the download
 * counters) lives on the single instance from getInstance. The static helpers reach that instance
 * again through getInstance(context).
 */
public class InteriorDatabaseHelper extends SQLiteOpenHelper {
    private static final String LOG_TAG = InteriorDatabaseHelper.class.getSimpleName();

	/**
	 * Lowest schema version ever passed to SQLiteOpenHelper. A version saved after a remote import
	 * can raise it but never lower it; see getStoredDatabaseVersion.
	 */
	private static final int CURRENT_LOCAL_VERSION = 1021;

	/**
	 * Cognito identity pool ids. getCredentialsProvider picks the first when the test library
	 * preference is enabled and the second otherwise.
	 */
	private static final String TESTFLIGHT_POOL_ID = "us-east-1:TEST_IDENTITY_POOL_ID_PLACEHOLDER";
	private static final String RELEASE_POOL_ID = "us-east-1:RELEASE_IDENTITY_POOL_ID_PLACEHOLDER";

	/**
	 * Asset folder for the bundled catalog, and the file name that loadBrandsAsset requires inside
	 * it.
	 */
	private static final String LOCAL_BRAND_FOLDER = "brands";
	private static final String LOCAL_BRAND_FILE_NAME = "brands.json";
	private static final String LOCAL_COLOR_FOLDER = "colors";
	/**
	 * Folder under the app's files dir that receives downloads. downloadAndImport reads
	 * download/brands/<version>/brands.json and download/colors/<version> in it, and
	 * hasDownloadedContent deletes the colors, brands and logos subfolders.
	 */
	private static final String DOWNLOAD_FOLDER_NAME = "download";
	private static final String REMOTE_COLOR_FOLDER_NAME = "colors";
	private static final String REMOTE_BRAND_FOLDER_NAME = "brands";
	private static final String REMOTE_LOGO_FOLDER_NAME = "logos";
	private static final String BRAND_FILE_NAME = "brands.json";

	/**
	 * library_list holds the imported catalog colors and swatches_list the user's saved swatches.
	 * Only the library, regions and brands tables are wiped on re-import.
	 */
	private static final String LIBRARY_SRC_TABLE = "library_list";
	private static final String SWATCHES_DEST_TABLE = "swatches_list";
	private static final String REGIONS_TABLE = "regions";
	private static final String BRANDS_TABLE = "brands";

	/**
	 * Brand lookups match note_10 against the brand key with a leading dot.
	 */
	private static final String LIBRARY_COL_BRAND = "brand_name";
	private static final String LIBRARY_COL_COLLECTION = "collection_name";
	private static final String LIBRARY_COL_NOTE_10 = "note_10";

	/**
	 * deleteSwatch uses this column to pick one swatch by its row id.
	 */
	private static final String SWATCHES_COL_SOURCE = "_id";
	private static final String SWATCHES_COL_DUPLICATE = "duplicate_id";
	private static final String SWATCHES_COL_COUNTRY = "country";
	private static final String SWATCHES_COL_PROVINCE = "province";
	private static final String SWATCHES_COL_BRAND = "brand_name";
	private static final String SWATCHES_COL_COLLECTION = "collection_name";
	private static final String SWATCHES_COL_COLOR_NAME = "color_name";
	private static final String SWATCHES_COL_COLOR_NUMBER = "color_number";
	private static final String SWATCHES_COL_REFERENCE_L = "reference_L";
	private static final String SWATCHES_COL_REFERENCE_A = "reference_a";
	private static final String SWATCHES_COL_REFERENCE_B = "reference_b";
	private static final String SWATCHES_COL_NOTE_1 = "note_1";
	private static final String SWATCHES_COL_NOTE_2 = "note_2";
	private static final String SWATCHES_COL_NOTE_3 = "note_3";
	private static final String SWATCHES_COL_NOTE_4 = "note_4";
	private static final String SWATCHES_COL_NOTE_5 = "note_5";
	private static final String SWATCHES_COL_NOTE_6 = "note_6";
	private static final String SWATCHES_COL_NOTE_7 = "note_7";
	private static final String SWATCHES_COL_NOTE_8 = "note_8";
	private static final String SWATCHES_COL_NOTE_9 = "note_9";
	private static final String SWATCHES_COL_NOTE_10 = "note_10";
	private static final String SWATCHES_COL_SCAN_L = "scan_L";
	private static final String SWATCHES_COL_SCAN_A = "scan_A";
	private static final String SWATCHES_COL_SCAN_B = "scan_B";
	/**
	 * customer_name is written from PaintColor.notes and note_user from primaryName, both in
	 * saveSwatch and in querySwatchRecords.
	 */
	private static final String SWATCHES_COL_NAME = "customer_name";
	private static final String SWATCHES_COL_ROOM = "room_name";
	private static final String SWATCHES_COL_NOTE_USER = "note_user";

	/**
	 * The _in, _ja and _ko columns may be missing from an older regions table, so
	 * hasRegionLocalizedColumns and getRegions probe for them before use.
	 */
	private static final String REGION_COLUMN_ID = "region_id";
	private static final String REGION_COLUMN_NAME_EN = "region_name_en";
	private static final String REGION_COLUMN_NAME_FR = "region_name_fr";
	private static final String REGION_COLUMN_NAME_ES = "region_name_es";
	private static final String REGION_COLUMN_NAME_IN = "region_name_in";
	private static final String REGION_COLUMN_NAME_JA = "region_name_ja";
	private static final String REGION_COLUMN_NAME_KO = "region_name_ko";

	/**
	 * brands.region_id refers to regions.region_id; getBrandsByRegion filters on it.
	 */
	private static final String BRAND_COLUMN_ID = "brand_id";
	private static final String BRAND_COLUMN_REGION_ID = "region_id";
	private static final String BRAND_COLUMN_KEY = "brand_key";
	private static final String BRAND_COLUMN_BRAND_NAME = "brand_name";
	private static final String BRAND_COLUMN_STORES_URL = "stores_url";

	private static String DB_NAME = "interior.db";
	/**
	 * Set once by getInstance under the class lock and never cleared.
	 */
	private static InteriorDatabaseHelper instance;
	/**
	 * The S3 client, TransferUtility and credentials provider are built lazily by their getters on
	 * first remote use, so a session that stays local never creates them.
	 */
	private AmazonS3Client s3Client;
	private Context context;
	private SQLiteDatabase database;
	private TransferUtility transferUtility;
	private AWSCredentialsProvider credentialsProvider;
	/**
	 * Bucket and prefix pairs from the last applied API response. startColorDownload reports
	 * failure at once when this is null or empty.
	 */
	private List<ColorsCSVFilesResponseEndpointsItem> endpoints;
	/**
	 * Server database version from the last applied response, 0 until then. It names the download
	 * folders that downloadAndImport reads and is the value that saveDatabaseVersion stores.
	 */
	private int remoteVersion = 0;
	/**
	 * Download counters, reset by startColorDownload. totalCount grows as each listing succeeds
	 * and completedCount as each file completes, and the import starts when the two are equal;
	 * startedCount is only incremented.
	 */
	private int startedCount;
	private int completedCount;
	private int totalCount;
	/**
	 * The only library listener, set and cleared through setLoadListener and removeLoadListener.
	 * The async loaders capture it when they start, and the asset import reads it when it
	 * finishes.
	 */
	private LibraryListener listener;
	/**
	 * Result of the last version check: TRUE when the server version is newer than the stored one.
	 * It stays null until checkForUpdates answers or startColorDownload or resetVersionCheck sets
	 * it to FALSE.
	 */
	private Boolean versionMatch;

	/**
	 * The record loaders set this to TRUE on the main thread before their work and to FALSE when
	 * results are delivered. It has no value before the first load.
	 */
	public Boolean loading;
    public Boolean importing = Boolean.FALSE;

	/**
	 * Passed to the asset imports so that importing is TRUE between onImportStarted and
	 * onImportFinished. During that time getUpdateStatus reports FALSE.
	 */
	private ImportListener importCallback = new ImportListener() {
        @Override
        public void onImportStarted() {
            importing = Boolean.TRUE;
        }

        @Override
		public void onDownloadStarted() {

        }

        @Override
		public void onFileProgress(int currentFile, int totalFiles) {

        }

        @Override
		public void onImportFinished(boolean success) {
			importing = Boolean.FALSE;
        }
    };

	/**
	 * Receives loaded color records on the main thread. onDataChanged fires after an asset CSV
	 * import finishes so the owner can reload.
	 */
	public interface LibraryListener {
    	public void onRecordsLoaded(ArrayList<PaintColor> records);
    	public void onDataChanged();
    }

    /**
     * Progress of a catalog import. onDownloadStarted comes only on the remote path, and
     * onFileProgress comes once per downloaded file and once per imported CSV.
     * onImportFinished(false) can arrive more than once, because every failed file or listing
     * reports it and a listing error reports it twice.
     */
    public interface ImportListener {
        public void onImportStarted();
        public void onFileProgress(int currentFile, int totalFiles);
        public void onDownloadStarted();
        public void onImportFinished(boolean success);
    }

    /**
     * Gets TRUE when the server reports a newer database version, and FALSE otherwise, including
     * when the request fails.
     */
    public interface VersionCheckListener {
        public void onResult(boolean updateAvailable);
    }

	/**
	 * Private; callers use getInstance. The version comes from getStoredDatabaseVersion, so a
	 * higher saved version makes SQLiteOpenHelper run onUpgrade when the database opens.
	 */
	private InteriorDatabaseHelper(Context c) {
		super(	c,
				DB_NAME,
				null,
				getStoredDatabaseVersion(c));		
		// Must be assigned before getWritableDatabase, because opening can run onCreate or
		// onUpgrade, and both start the asset import using this context.
		context = c;
		// Opening here creates or upgrades the schema during construction and caches the handle
		// that the query methods use.
		database = getWritableDatabase();
	}
	
	/**
	 * Only the application context is kept, so the singleton does not hold on to an activity.
	 * After the first call, the argument only serves to reach the existing instance.
	 */
	public static synchronized InteriorDatabaseHelper getInstance(Context c) {
		if(instance == null) {
			instance = new InteriorDatabaseHelper(c.getApplicationContext());
		}
		return instance;
	}

    /**
     * Loads the enabled selections on a pool thread and hands them to the listener that was
     * registered when this was called, not to one set later.
     */
    public static void loadSelectedRecords(InteriorDatabaseHelper instance,
                                                     ArrayList<BrandCollection> selections) {

        final ArrayList<PaintColor> records = new ArrayList<>();
        final LibraryListener listener = instance.listener;

        new AsyncTask<Void,Void,Boolean>() {
            long startTime=0;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Set on the main thread before the background work starts, so anything that reads
                // it right after this call sees TRUE.
                instance.loading = true;
                startTime = System.currentTimeMillis();
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                for( BrandCollection selection : selections) {
                    if( selection.enabled ) {
						// Disabled selections are skipped. Each enabled one appends its
						// collection's rows in list order, one query per selection.
						records.addAll(instance.getRecordsByCodeAndCollection(selection.brandKey, selection.collectionName));
					}
                }

                // Keep the loading state visible for at least 750 ms
                long elapsedTime = 750L - (System.currentTimeMillis() - startTime);

                // Example: queries that take 200 ms leave 550 ms of sleep. Queries that take
                // longer than 750 ms give a value of zero or less, so there is no sleep.
                if( elapsedTime > 0 ) try {
                    Thread.sleep(elapsedTime);
                } catch( Throwable t ) {
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
				super.onPostExecute(aBoolean);
				instance.loading = false;
				// The records go only to the listener captured at the start. When none was
				// registered, the loaded list is dropped.
				if( listener != null ) {
					listener.onRecordsLoaded(records);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Void)null);
	}

	/**
	 * Maps every row of a library query to a PaintColor. Column indices are looked up by name on
	 * each row, so the query must return all the library columns, as SELECT * on library_list
	 * does.
	 */
	private ArrayList<PaintColor> queryLibraryRecords(String query, String[] args) {
		ArrayList<PaintColor> records = new ArrayList<>();
		Cursor cursor = database.rawQuery(query, args);
		// An empty result gives an empty list, and the cursor is closed whether or not it held
		// rows.
		if(cursor != null && !cursor.isClosed()) {
			if(cursor.moveToFirst() && cursor.getCount() > 0) {
				int columntId = 0;
				do {
					PaintColor color = new PaintColor();
					columntId = cursor.getColumnIndex("_id");
					color.sortIndex = cursor.getInt(columntId);
					columntId = cursor.getColumnIndex("duplicate_id");
					color.sourceIndex = cursor.getInt(columntId);
					columntId = cursor.getColumnIndex("country");
					// country and province hold the CSV's category and description fields, as the
					// import stores them.
					color.category = cursor.getString(columntId);
					columntId = cursor.getColumnIndex("province");
					color.description = cursor.getString(columntId);
					columntId = cursor.getColumnIndex("brand_name");
					color.brand = cursor.getString(columntId);
					columntId = cursor.getColumnIndex("collection_name");
					color.collection = cursor.getString(columntId);
					columntId = cursor.getColumnIndex("color_number");
					color.paintNumber = cursor.getString(columntId);
					columntId = cursor.getColumnIndex("color_name");
					color.paintName = cursor.getString(columntId);
					columntId = cursor.getColumnIndex("reference_L");
					color.paintLab[0] = cursor.getFloat(columntId);
					columntId = cursor.getColumnIndex("reference_a");
					color.paintLab[1] = cursor.getFloat(columntId);
					columntId = cursor.getColumnIndex("reference_b");
					color.paintLab[2] = cursor.getFloat(columntId);
					columntId = cursor.getColumnIndex("note_1");
					color.aliases[0] = cursor.getString(columntId);
					columntId = cursor.getColumnIndex("note_2");
					color.aliases[1] = cursor.getString(columntId);
					columntId = cursor.getColumnIndex("note_3");
					color.aliases[2] = cursor.getString(columntId);
					columntId = cursor.getColumnIndex("note_4");
					color.aliases[3] = cursor.getString(columntId);
					columntId = cursor.getColumnIndex("note_5");
					color.aliases[4] = cursor.getString(columntId);
					columntId = cursor.getColumnIndex("note_6");
					color.aliases[5] = cursor.getString(columntId);
					columntId = cursor.getColumnIndex("note_7");
					color.aliases[6] = cursor.getString(columntId);
					columntId = cursor.getColumnIndex("note_8");
					color.aliases[7] = cursor.getString(columntId);
					columntId = cursor.getColumnIndex("note_9");
					color.aliases[8] = cursor.getString(columntId);
					columntId = cursor.getColumnIndex("note_10");
					color.aliases[9] = cursor.getString(columntId);
					// note_10 holds the brand key with a leading dot, so .abc gives the search key
					// abc. replaceFirst takes a regex in which . matches any character; because
					// the string starts with a dot, that first character is the one removed. Any
					// other value, including null, gives an empty search key.
					if( color.aliases[9] != null && !color.aliases[9].isEmpty() && color.aliases[9].startsWith(".")) {
						color.setSearchKey(color.aliases[9].replaceFirst(".", ""));
					} else {
						color.setSearchKey("");
					}
					records.add(color);
                } while (cursor.moveToNext());
			}
			cursor.close();
		}
		return records;
	}

    /**
     * Restores the collections saved in preferences as JSON strings and delivers their records.
     * When nothing is saved, the listener is not called, but loading still goes back to false.
     */
    public static void loadSavedSelectionsAsync(InteriorDatabaseHelper instance) {
        final LibraryListener listener = instance.listener;
        final Context  context = instance.context;

        new AsyncTask<Void,Void,Boolean>() {
            Set<String> savedSelections;
            ArrayList<PaintColor> records;

            @Override
            protected Boolean doInBackground(Void... voids) {
                savedSelections = AppPreferences.getSelectedCollections(context);
                if( savedSelections == null ) return false;
                if( savedSelections.isEmpty() ) return false;

                ArrayList<BrandCollection> selections = new ArrayList<>();
                Gson gson = new Gson();

                for( String item : savedSelections ) {
                    // Each entry must be a BrandCollection JSON string; Gson throws on malformed
                    // JSON.
                    selections.add(gson.fromJson(item, BrandCollection.class));
                }

                records = instance.getRecordsForSelections(selections);
                return true;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                instance.loading = Boolean.TRUE;
                // Runs before doInBackground, so records is never null when onPostExecute hands it
                // over.
                records = new ArrayList<>();
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                instance.loading = false;
                if( listener != null && aBoolean) {
                    listener.onRecordsLoaded(records);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Void)null);
    }

    /**
     * Version handed to SQLiteOpenHelper and compared with the server's: the larger of the saved
     * database_version preference and CURRENT_LOCAL_VERSION. Example: nothing saved gives max(0,
     * 1021) = 1021, and a saved 1030 gives 1030.
     */
    public static int getStoredDatabaseVersion(Context context) {
    	int storedVersion = PreferenceManager.getDefaultSharedPreferences(context).getInt("database_version", 0);
    	return Math.max(storedVersion, CURRENT_LOCAL_VERSION);
	}

	/**
	 * Built on first use from the cached credentials provider, in the region named by
	 * ProviderContract.
	 */
	private AmazonS3Client getS3Client() {
		if( s3Client == null ) {
			s3Client = new AmazonS3Client(getCredentialsProvider(), com.amazonaws.regions.Region.getRegion(ProviderContract.awsRegion));
		}
		return s3Client;
	}

	/**
	 * Same mapping as queryLibraryRecords plus the swatch-only columns, so the query must read
	 * swatches_list.
	 */
	private ArrayList<PaintColor> querySwatchRecords(String query, String[] args) {
		ArrayList<PaintColor> records = new ArrayList<>();
		Cursor cursor = database.rawQuery(query, args);
		if(cursor != null && !cursor.isClosed()) {
			if(cursor.moveToFirst() && cursor.getCount() > 0) {
				int columntId = 0;
				do {
					PaintColor color = new PaintColor();
					columntId = cursor.getColumnIndex("_id");
					color.sortIndex = cursor.getInt(columntId);
					columntId = cursor.getColumnIndex("duplicate_id");
					color.sourceIndex = cursor.getInt(columntId);
					columntId = cursor.getColumnIndex("country");
					color.category = cursor.getString(columntId);
					columntId = cursor.getColumnIndex("province");
					color.description = cursor.getString(columntId);
					columntId = cursor.getColumnIndex("brand_name");
					color.brand = cursor.getString(columntId);
					columntId = cursor.getColumnIndex("collection_name");
					color.collection = cursor.getString(columntId);
					columntId = cursor.getColumnIndex("color_number");
					color.paintNumber = cursor.getString(columntId);
					columntId = cursor.getColumnIndex("color_name");
					color.paintName = cursor.getString(columntId);
					columntId = cursor.getColumnIndex("reference_L");
					color.paintLab[0] = cursor.getFloat(columntId);
					columntId = cursor.getColumnIndex("reference_a");
					color.paintLab[1] = cursor.getFloat(columntId);
					columntId = cursor.getColumnIndex("reference_b");
					color.paintLab[2] = cursor.getFloat(columntId);
					columntId = cursor.getColumnIndex("note_1");
					color.aliases[0] = cursor.getString(columntId);
					columntId = cursor.getColumnIndex("note_2");
					color.aliases[1] = cursor.getString(columntId);
					columntId = cursor.getColumnIndex("note_3");
					color.aliases[2] = cursor.getString(columntId);
					columntId = cursor.getColumnIndex("note_4");
					color.aliases[3] = cursor.getString(columntId);
					columntId = cursor.getColumnIndex("note_5");
					color.aliases[4] = cursor.getString(columntId);
					columntId = cursor.getColumnIndex("note_6");
					color.aliases[5] = cursor.getString(columntId);
					columntId = cursor.getColumnIndex("note_7");
					color.aliases[6] = cursor.getString(columntId);
					columntId = cursor.getColumnIndex("note_8");
					color.aliases[7] = cursor.getString(columntId);
					columntId = cursor.getColumnIndex("note_9");
					color.aliases[8] = cursor.getString(columntId);
					columntId = cursor.getColumnIndex("note_10");
					color.aliases[9] = cursor.getString(columntId);
					// customer_name, room_name and note_user are read into notes, roomName and
					// primaryName, mirroring saveSwatch.
					columntId = cursor.getColumnIndex("customer_name");
					color.notes = cursor.getString(columntId);
					columntId = cursor.getColumnIndex("room_name");
					color.roomName = cursor.getString(columntId);
					columntId = cursor.getColumnIndex("note_user");
					color.primaryName = cursor.getString(columntId);
					columntId = cursor.getColumnIndex("scan_L");
					float scanL = cursor.getFloat(columntId);
					columntId = cursor.getColumnIndex("scan_A");
					float scanA = cursor.getFloat(columntId);
					columntId = cursor.getColumnIndex("scan_B");
					float scanB = cursor.getFloat(columntId);
					// The scan values are read as floats and widened into a double array for
					// setScanLab.
					color.setScanLab(new double[]{scanL, scanA, scanB});
					if( color.aliases[9] != null && !color.aliases[9].isEmpty() && color.aliases[9].startsWith(".")) {
						color.setSearchKey(color.aliases[9].replaceFirst(".", ""));
					} else {
						color.setSearchKey("");
					}
					records.add(color);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return records;
	}

	private TransferUtility getTransferUtility() {
		if( transferUtility == null ) {
			// Connectivity listener will attempt to pause and resume transfers based on network availability.
			TransferNetworkLossHandler.getInstance(context);
			// Built once around the shared S3 client, and every download reuses it.
			transferUtility = TransferUtility.builder().s3Client(getS3Client()).context(context).build();
		}
		return transferUtility;
	}

	/**
	 * Reads the bundled catalog and inserts its regions and brands through the content resolver.
	 * The listener first gets onValueSelected("brandsAssets") and then one onValueChanged with the
	 * outcome. The outcome is false when the file is missing or unreadable or when the insert
	 * fails.
	 */
	private static void loadBrandsAsset(Context context, ValueListener listener) {
		final AsyncTask<Void, Void, Boolean> loadTask;
		final String folder = LOCAL_BRAND_FOLDER;
		final String key = "brandsAssets";

		loadTask = new AsyncTask<Void, Void, Boolean>() {
			Catalog catalog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if(listener != null) {
					listener.onValueSelected(key);
				}
				try {
					// A missing brands.json cancels the task here. The task still runs
					// doInBackground, but the result goes to onCancelled, which reports false.
					List<String> files = Arrays.asList(context.getAssets().list(folder));
					if( !files.contains(LOCAL_BRAND_FILE_NAME) ) {
						cancel(true);
					}
				} catch(IOException e) {
					e.printStackTrace();
					cancel(true);
				}
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				if(listener != null) {
					listener.onValueChanged(key, false);
				}
			}

			@Override
			protected Boolean doInBackground(Void... voids) {
				Gson gson = new Gson();

				try {
					InputStream input = context.getAssets().open(folder + "/" + LOCAL_BRAND_FILE_NAME);
					Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8);
					catalog = gson.fromJson(reader, Catalog.class);
					reader.close();
					input.close();

					// The catalog's regions and brands are inserted from this background thread,
					// and the result becomes the listener's value.
					return insertRegionsAndBrands(context, catalog);
				} catch(Exception e) {
					e.printStackTrace();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean aBoolean) {
				super.onPostExecute(aBoolean);
				if(listener != null) {
					listener.onValueChanged(key, aBoolean);
				}
			}
		};
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Void)null);
	}

	/**
	 * Same flow as loadBrandsAsset, except that the catalog is read from a Uri and the listener's
	 * key is the Uri string.
	 */
	private static void loadBrandsFromUri(Context context, Uri path, ValueListener listener) {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			Catalog catalog;
			ParcelFileDescriptor pfd;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if(listener != null) {
					listener.onValueSelected(path.toString());
				}
				try {
					// The file is opened on the calling thread, so a missing file cancels the task
					// before any parsing.
					pfd = context.getContentResolver().openFileDescriptor(path, "r");
				} catch(FileNotFoundException e) {
					e.printStackTrace();
					cancel(true);
				}
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				if(listener != null) {
					listener.onValueChanged(path.toString(), false);
				}
			}

			@Override
			protected Boolean doInBackground(Void... voids) {
				Gson gson = new Gson();
				Reader reader = new FileReader(pfd.getFileDescriptor());
				catalog = gson.fromJson(reader, Catalog.class);
				// The reader and descriptor are closed before the insert, and a failure to close
				// them is only logged.
				try {
					reader.close();
					pfd.close();
				} catch(Exception e) {
					e.printStackTrace();
				}
				return insertRegionsAndBrands(context, catalog);
			}

			@Override
			protected void onPostExecute(Boolean aBoolean) {
				super.onPostExecute(aBoolean);
				if(listener != null) {
					listener.onValueChanged(path.toString(), aBoolean);
				}
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Void)null);
	}

	/**
	 * Imports every CSV in an asset folder (internal true) or in a folder under the files dir into
	 * library_list, in the order the listing returns them. Each data row becomes one library row,
	 * and rows are sent to the content resolver in bulkInsert batches.
	 */
	private static void importCsvFiles(Context context, boolean internal, String path, ImportListener listener) {

		final AsyncTask<Void, Void, Boolean> importTask = new AsyncTask<Void, Void, Boolean>() {
			String[] fileNames;
			File downloadDir;
			int fileCount = 0;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				fileNames = null;
				// For downloads, path is relative to the app's files folder (for example
				// download/colors/<version>). For assets it names an asset folder, and downloadDir
				// is not used.
				downloadDir = new File(context.getFilesDir(), path);
				if(listener != null) {
					listener.onImportStarted();
				}
				try {
					if( internal ) {
						fileNames = context.getAssets().list(path);
					} else {
						if( downloadDir.exists() && downloadDir.isDirectory() ) {
							fileNames = downloadDir.list();
						}
					}
					if(fileNames != null) {
						fileCount = fileNames.length;
					} else {
						// A null listing, such as a missing download folder, cancels the task.
						// onCancelled then reports onImportFinished(false).
						cancel(true);
					}
				} catch(Exception e) {
					cancel(true);
				}
				Log.d("DatabaseHelper", "Starting CSV import");
			}

			@Override
			protected Boolean doInBackground(Void... voids) {
				try {
					int progress = 0;
					// An empty folder imports nothing and still counts as success.
					if(fileNames != null && fileNames.length > 0) {
						for(String filePath : fileNames) {
							InputStream input = null;

							if( internal ) {
								input = context.getAssets().open(path + File.separator + filePath);
							} else {
								if( downloadDir.exists() && downloadDir.isDirectory() ) {
									input = new FileInputStream( new File(downloadDir, filePath));
								}
							}
							// Comma-separated UTF-8 input. Each data row must have at least 19
							// fields, because indexes 0 to 18 are read; a shorter row throws and
							// fails the import, while batches sent before it stay in the table.
							CSVReader reader = new CSVReader(new InputStreamReader(input, StandardCharsets.UTF_8), ',');
							String[] values = null;

							// Skip header line in file
							reader.readNext();

							ArrayList<ContentValues> columnList = new ArrayList<>();

							while((values = reader.readNext()) != null) {
								ContentValues content = new ContentValues();
								content.put("country", values[0]); // used as "category"
								content.put("province", values[1]); // used as "description"
								content.put("brand_name", values[2]);
								content.put("collection_name", values[3]);
								content.put("color_number", values[4]);
								content.put("color_name", values[5]);
								// Fields 6 to 8 are parsed with a default of 0 and divided by 100
								// before conversion, so "45" becomes 0.45 and an empty field
								// becomes 0. The converted triple is stored as reference_L,
								// reference_a and reference_b.
								double[] lab = ColorConverter.toLab(new double[]{
										NumberUtils.toDouble(values[6], 0d) / 100d,
										NumberUtils.toDouble(values[7], 0d) / 100d,
										NumberUtils.toDouble(values[8], 0d) / 100d
								}, ColorSpace.REFERENCE);
								content.put("reference_L", lab[0]);
								content.put("reference_a", lab[1]);
								content.put("reference_b", lab[2]);
								content.put("note_1", values[9]);
								content.put("note_2", values[10]);
								content.put("note_3", values[11]);
								content.put("note_4", values[12]);
								content.put("note_5", values[13]);
								content.put("note_6", values[14]);
								content.put("note_7", values[15]);
								content.put("note_8", values[16]);
								content.put("note_9", values[17]);
								content.put("note_10", values[18]);
								// Every imported row gets duplicate_id -1, which the queries read
								// back as sourceIndex.
								content.put("duplicate_id", -1);
								columnList.add(content);

								// Rows are flushed every 1000 to bound memory, and the leftover
								// batch is sent after the loop. For example, 2500 rows go as 1000,
								// 1000 and 500.
								if(columnList.size() == 1000) {
									context.getContentResolver().bulkInsert(ProviderContract.libraryListUri, columnList.toArray(new ContentValues[1]));
									columnList.clear();
								}
							}
							if(columnList.size() > 0) {
								context.getContentResolver().bulkInsert(ProviderContract.libraryListUri, columnList.toArray(new ContentValues[1]));
								columnList.clear();
							}

							reader.close();

							if(listener != null) {
								// progress is reported before it is incremented, so with three
								// files the calls are 0/3, 1/3 and 2/3.
								listener.onFileProgress(progress, fileCount);
							}
							progress++;
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
					return false;
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean aBoolean) {
				super.onPostExecute(aBoolean);
				Log.d("DatabaseHelper", "Finished CSV import");
				if(listener != null) {
					listener.onImportFinished(aBoolean);
				}
				// An asset import tells the library listener to reload. A downloaded import that
				// succeeded instead records the new version and deletes the downloaded folders.
				if( internal ) {
					// The helper is fetched again here because this task is static and holds no
					// instance. Only the listener registered at the moment the import finishes is
					// told.
					if(context != null && InteriorDatabaseHelper.getInstance(context) != null ) {
						InteriorDatabaseHelper helper = InteriorDatabaseHelper.getInstance(context);
						if( helper.listener != null ) {
							helper.listener.onDataChanged();
						}
					}
				} else if( aBoolean ) {
					// The version is saved before the cleanup below because hasDownloadedContent
					// keeps only the logo folders whose names contain the stored version. A
					// failed import keeps both, so the update is offered again.
					InteriorDatabaseHelper.saveDatabaseVersion(context);
					InteriorDatabaseHelper.hasDownloadedContent(context);
				}
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				if(listener != null) {
					listener.onImportFinished(false);
				}
			}
		};
		importTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Void)null);
	}

	/**
	 * Empties library_list, brands and regions but leaves swatches_list untouched. It also resets
	 * the saved collection selections and the user region, so none of them points at the removed
	 * rows.
	 */
	private void clearLibraryData(SQLiteDatabase db) {
		AppPreferences.setSelectedCollections(context, new HashSet<String>());
        AppPreferences.setUserRegion(context, 0L);
		db.execSQL("DELETE FROM library_list");
		db.execSQL("DELETE FROM brands");
		db.execSQL("DELETE FROM regions");
	}

    /**
     * Asset import of the bundled color CSVs; the given listener receives its progress.
     */
    private void importColors(InteriorDatabaseHelper.ImportListener fallBack) {
		importCsvFiles(context, true, LOCAL_COLOR_FOLDER, fallBack);
	}

    /**
     * Creates the download folder, or deletes the entries directly inside it when it already
     * exists. File.delete removes a subfolder only when that subfolder is empty.
     */
    private static File prepareDownloadDir(Context context) {
		File downloadDirectory = new File(context.getFilesDir(), DOWNLOAD_FOLDER_NAME);
		if(!downloadDirectory.exists()) {
			downloadDirectory.mkdirs();
		} else {
			if(downloadDirectory.isDirectory()) {
				File[] files = downloadDirectory.listFiles();
				for(File file : files) {
					file.delete();
				}
			}
		}
		return downloadDirectory;
	}

	/**
	 * Returns false without writing when the catalog is null or its region or brand list is null
	 * or empty. Regions are inserted first and brands only after that succeeds, and the result is
	 * true only when both inserts succeed.
	 */
	private static boolean insertRegionsAndBrands(Context context, Catalog catalog) {
        if( catalog == null ) return false;
        if( catalog.regions == null || catalog.brands == null ) return false;
        if( catalog.regions.size() == 0 || catalog.brands.size() == 0 ) return false;

        ContentResolver cr = context.getContentResolver();
        boolean resultRegion = false;
        boolean resultBrand = false;

        {
            List<ContentValues> values = new ArrayList<ContentValues>();
            for (Region region : catalog.regions) {
                ContentValues columns = new ContentValues();
                columns.put(REGION_COLUMN_ID, region.regionId);
                columns.put(REGION_COLUMN_NAME_EN, region.nameEn);
                columns.put(REGION_COLUMN_NAME_FR, region.nameFr);
                columns.put(REGION_COLUMN_NAME_ES, region.nameEs);
                columns.put(REGION_COLUMN_NAME_IN, region.nameIn);
                columns.put(REGION_COLUMN_NAME_JA, region.nameJa);
                columns.put(REGION_COLUMN_NAME_KO, region.nameKo);
                values.add(columns);
            }

            int inserts = cr.bulkInsert(ProviderContract.regionsUri, values.toArray(new ContentValues[1]));
            // A region insert counts as success only when bulkInsert returns exactly 1; the brand
            // insert below uses the same test.
            resultRegion = inserts == 1;
        }

		{
            List<ContentValues> values = new ArrayList<ContentValues>();
            for (Brand brand : catalog.brands) {
                ContentValues columns = new ContentValues();
                columns.put(BRAND_COLUMN_ID, brand.brandId);
                columns.put(BRAND_COLUMN_REGION_ID, brand.regionId);
                columns.put(BRAND_COLUMN_KEY, brand.brandKey);
                columns.put(BRAND_COLUMN_BRAND_NAME, brand.brandName);
                columns.put(BRAND_COLUMN_STORES_URL, brand.storesUrl);
                values.add(columns);
            }

            // Brands are only inserted once the regions went in
            if( resultRegion ) {
                int inserts = cr.bulkInsert(ProviderContract.brandsUri, values.toArray(new ContentValues[1]));
                resultBrand = inserts == 1;
            }
        }

        return resultRegion && resultBrand;
	}

    /**
     * Reads the regions table's column set from a SELECT * cursor. Index 0 is region_id, so an
     * index above 0 means the column is present. The result is true only when all three columns
     * exist, and also when the cursor is null or closed.
     */
    private boolean hasRegionLocalizedColumns(SQLiteDatabase db) {
		boolean hasColumn = true;
		List<String> columnNames = new ArrayList<>();
		columnNames.add(REGION_COLUMN_NAME_IN);
		columnNames.add(REGION_COLUMN_NAME_JA);
		columnNames.add(REGION_COLUMN_NAME_KO);

		Cursor cursor = db.rawQuery("SELECT * FROM " + REGIONS_TABLE, null);
        if( cursor != null && !cursor.isClosed()) {
			for(String columnName : columnNames) {
				hasColumn &= cursor.getColumnIndex(columnName) > 0;
			}
            cursor.close();
		}
		return hasColumn;
	}

	/**
	 * The ON DELETE SET NULL clause on brands.region_id keeps a brand row when its region is
	 * deleted.
	 */
	private void createRegionsAndBrandsTables(SQLiteDatabase db ) {
		StringBuilder builder = new StringBuilder();
		builder.append("create table ")
				.append(REGIONS_TABLE)
				.append("(")
				.append(REGION_COLUMN_ID).append(" INTEGER PRIMARY KEY, ")
				.append(REGION_COLUMN_NAME_EN).append(" TEXT, ")
				.append(REGION_COLUMN_NAME_FR).append(" TEXT, ")
				.append(REGION_COLUMN_NAME_ES).append(" TEXT, ")
				.append(REGION_COLUMN_NAME_IN).append(" TEXT, ")
				.append(REGION_COLUMN_NAME_JA).append(" TEXT, ")
				.append(REGION_COLUMN_NAME_KO).append(" TEXT )")
				.append("; ");
        db.execSQL(builder.toString());

		builder.setLength(0);
		builder.append("create table ")
				.append(BRANDS_TABLE)
				.append("(")
				.append(BRAND_COLUMN_ID).append(" INTEGER PRIMARY KEY, ")
				.append(BRAND_COLUMN_REGION_ID).append(" INTEGER, ")
				.append(BRAND_COLUMN_KEY).append(" TEXT, ")
				.append(BRAND_COLUMN_BRAND_NAME).append(" TEXT, ")
				.append(BRAND_COLUMN_STORES_URL).append(" TEXT, ")
				.append("FOREIGN KEY (")
				.append(BRAND_COLUMN_REGION_ID).append(") REFERENCES ")
                .append(REGIONS_TABLE).append(" (")
                .append(REGION_COLUMN_ID).append(") ON DELETE SET NULL )");
		db.execSQL(builder.toString());
	}

	/**
	 * Stores the server's version and endpoints and reports whether an update is due. A version
	 * that does not parse becomes 0, which never exceeds the stored version, which is at least
	 * 1021. Example: "1030" against a stored 1021 gives true, and "1021" gives false. A null
	 * response changes nothing and returns false.
	 */
	private boolean applyVersionResponse(ColorsCSVFilesResponse response) {
		if( response == null ) return false;

		int storedVersion = getStoredDatabaseVersion(context);
	    remoteVersion = NumberUtils.toInt(response.getDatabaseVersion(), 0);
	    endpoints = response.getEndpoints();

		return remoteVersion > storedVersion;
	}

	/**
	 * SQLite assigns _id as the INTEGER PRIMARY KEY. The remaining columns follow the order of the
	 * CSV fields that importCsvFiles writes.
	 */
	private void createLibraryTable(SQLiteDatabase db) {
		StringBuilder builder = new StringBuilder();
		builder.append("create table ")
				.append(LIBRARY_SRC_TABLE)
				.append("(_id INTEGER PRIMARY KEY, duplicate_id INTEGER, ")
				.append("country TEXT, ")
				.append("province TEXT, ")
				.append("brand_name TEXT, ")
				.append("collection_name TEXT, ")
				.append("color_number TEXT, ")
				.append("color_name TEXT, ")
				.append("reference_L FLOAT, ")
				.append("reference_a FLOAT, ")
				.append("reference_b FLOAT, ")
				.append("note_1 TEXT, ")
				.append("note_2 TEXT, ")
				.append("note_3 TEXT, ")
				.append("note_4 TEXT, ")
				.append("note_5 TEXT, ")
				.append("note_6 TEXT, ")
				.append("note_7 TEXT, ")
				.append("note_8 TEXT, ")
				.append("note_9 TEXT, ")
				.append("note_10 TEXT ")
				.append("); ");

		db.execSQL(builder.toString());
	}

	/**
	 * Same columns as library_list plus the scan values and the customer, room and user note
	 * fields.
	 */
	private void createSwatchesTable(SQLiteDatabase db) {
		StringBuilder builder = new StringBuilder();
		builder.append("create table ")
				.append(SWATCHES_DEST_TABLE)
				.append("(_id INTEGER PRIMARY KEY, duplicate_id INTEGER, ")
				.append("country TEXT, ")
				.append("province TEXT, ")
				.append("brand_name TEXT, ")
				.append("collection_name TEXT, ")
				.append("color_number TEXT, ")
				.append("color_name TEXT, ")
				.append("reference_L FLOAT, ")
				.append("reference_a FLOAT, ")
				.append("reference_b FLOAT, ")
				.append("note_1 TEXT, ")
				.append("note_2 TEXT, ")
				.append("note_3 TEXT, ")
				.append("note_4 TEXT, ")
				.append("note_5 TEXT, ")
				.append("note_6 TEXT, ")
				.append("note_7 TEXT, ")
				.append("note_8 TEXT, ")
				.append("note_9 TEXT, ")
				.append("note_10 TEXT, ")
				.append("scan_L FLOAT, ")
				.append("scan_A FLOAT, ")
				.append("scan_B FLOAT, ")
				.append("customer_name TEXT, ")
				.append("room_name TEXT, ")
				.append("note_user TEXT ")
				.append("); ");
		db.execSQL(builder.toString());
	}

	/**
	 * Deletes the downloaded colors folder, then the brands folder, then each logo subfolder whose
	 * name does not contain the stored version. It returns true only when all of those deletions
	 * succeed.
	 */
	private static boolean hasDownloadedContent(Context context) {
		File downloadDir = new File(context.getFilesDir(), DOWNLOAD_FOLDER_NAME);
        boolean result = false;

		if( downloadDir.exists() && downloadDir.isDirectory() ){
			File colorDir = new File(downloadDir, REMOTE_COLOR_FOLDER_NAME);

			if( colorDir.exists() ) {
				result = deleteRecursively(colorDir);
			}
			File brandDir = new File( downloadDir, REMOTE_BRAND_FOLDER_NAME);
			// The brands folder is deleted only when it exists and the colors deletion returned
			// true; in any other case result becomes false. A missing colors folder leaves result
			// false, so the brands folder is kept.
			result = brandDir.exists() && result && deleteRecursively(brandDir);
			File logosDir = new File( downloadDir, REMOTE_LOGO_FOLDER_NAME);
			if( logosDir.exists() && logosDir.isDirectory() ) {
				// The import path saves the version before calling this, so the stored version is
				// already the new one. Example: with 1030 stored, a logo folder named 1030 is kept
				// and one named 1021 is deleted.
				File[] logoDirs = logosDir.listFiles( (file, s) -> !s.contains(Long.toString(getStoredDatabaseVersion(context))) );
				for( File file : logoDirs ) {
					// Once result is false, the && skips deleting the remaining logo folders.
					result = result && deleteRecursively(file);
				}
			}
		}
		return result;
	}

	/**
	 * Combines the results of the file deletions. A subfolder's own result is ignored, but a
	 * folder left non-empty makes the final file.delete() fail, so leftovers still show up as
	 * false.
	 */
	private static boolean deleteRecursively(File file) {
    	boolean result = true;

		if(file.isDirectory()) {
			File[] files = file.listFiles();
			if( files != null ) {
				for(File item : files) {
					if(item.isDirectory()) {
						deleteRecursively(item);
					} else {
						result = result && item.delete();
					}
				}
			}
		}
		return result && file.delete();
	}

	/**
	 * Returns text relative to prefix, or an empty string when text does not start with it.
	 * replaceFirst treats prefix as a regex, which removes the leading match for a prefix without
	 * regex metacharacters. A key equal to the prefix gives an empty string, which listBucketFiles
	 * drops.
	 */
	private static String stripPrefix(String prefix, String text) {
		if( text.startsWith(prefix) ) {
			return text.replaceFirst(prefix, "");
		}
		return "";
	}

	/**
	 * The transfer itself is run by TransferUtility; the AsyncTask only queues it. The listener
	 * gets onFileDownloadStarted on IN_PROGRESS, onFileDownloadCompleted on COMPLETED and
	 * onError(DOWNLOAD_ERROR) on FAILED.
	 */
	private static void downloadFile(TransferUtility utility, String bucket, String prefix, String key, File folder, ColorsCSVFileDownloadListener listener) {
		// The object's full key is recreated under folder, so a prefix such as colors/1030/ with
		// key a.csv maps to download/colors/1030/a.csv. That is the layout downloadAndImport
		// reads.
		final File destFile = new File(folder, prefix + key);
		final String srcKey = prefix + key;

		final TransferListener tListener = new TransferListener() {
			@Override
			public void onStateChanged(int id, TransferState state) {
				if(listener != null) {
					switch(state) {
						case IN_PROGRESS:
							listener.onFileDownloadStarted(bucket, srcKey);
							break;
						case COMPLETED:
							listener.onFileDownloadCompleted(bucket, srcKey);
							break;
						case FAILED:
							listener.onError(ColorsCSVFileDownloadListener.DOWNLOAD_ERROR);
						default:
							break;
					}
				}
			}

			@Override
			public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

			}

			@Override
			public void onError(int id, Exception ex) {

			}
		};

		AsyncTask<Void, Void, Boolean> transferTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... voids) {
				utility.download(bucket, srcKey, destFile, tListener);
				return null;
			}
		};
		// SERIAL_EXECUTOR runs the queueing calls one at a time, in the order they were made.
		transferTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,(Void)null);
	}

	/**
	 * Lists the objects under prefix in bucket on a background thread and reports their names
	 * relative to prefix, dropping empty keys and keys equal to the prefix. Any exception during
	 * listing gives onFileListingError instead.
	 */
	private static void listBucketFiles(AmazonS3Client s3Client, String bucket, String prefix, ColorsCSVFilesListingListener listener) {
		final AsyncTask<Void, Void, Boolean> s3Task = new AsyncTask<Void, Void, Boolean>() {
			List<S3ObjectSummary> summaries;
			ArrayList<String> objectNames;

			@Override
			protected Boolean doInBackground(Void... voids) {
				try {
					ObjectListing listing = s3Client.listObjects(bucket, prefix);
					summaries = listing.getObjectSummaries();
					for( S3ObjectSummary summary : summaries) {
						if( summary.getKey() != null && summary.getKey().length() > 0) {
							if( stripPrefix(prefix, summary.getKey()).length() > 0 ) {
								objectNames.add(stripPrefix(prefix, summary.getKey()));
							}
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
					return false;
				}
				return true;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Created on the main thread before doInBackground fills it.
				objectNames = new ArrayList<>();
			}

			@Override
			protected void onPostExecute(Boolean aBoolean) {
				super.onPostExecute(aBoolean);
				if( aBoolean && listener != null ) {
					listener.onFileListingSuccess(bucket, prefix, objectNames);
				} else {
					if( listener != null ) {
						listener.onFileListingError(bucket, prefix);
					}
				}
			}
		};
		// Listings share the serial executor, so they run one after another.
		s3Task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,(Void)null);
	}

	/**
	 * Calls the colorfiles API with the given credentials. The listener gets one onApiResponse,
	 * which carries null when the call throws ApiClientException or ClassCastException.
	 */
	private static void fetchColorsResponse(AWSCredentialsProvider provider, ColorsCSVFilesClientListener listener) {
		final AsyncTask<Void, Void, Boolean> colorsTask = new AsyncTask<Void, Void, Boolean>() {
			ColorsCSVFilesResponse response;
			ColorsCSVFilesClient apiFactory;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The client is built on the main thread; only the request itself runs in the
				// background.
				apiFactory = new ApiClientFactory()
						.region(ProviderContract.awsRegion.getName())
						.credentialsProvider(provider)
						.build(ColorsCSVFilesClient.class);
			}

			@Override
			protected Boolean doInBackground(Void... voids) {
				try {
					response = apiFactory.colorfilesGet();
				} catch(ApiClientException e) {
					e.printStackTrace();
					return false;
				} catch(ClassCastException e) {
					e.printStackTrace();
					Log.e(LOG_TAG, "API response was in an unexpected format");
					return false;
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean aBoolean) {
				super.onPostExecute(aBoolean);
				if( aBoolean ) {
					if( listener != null ) {
						listener.onApiResponse(response);
					}
				} else {
					if( listener != null ) {
						listener.onApiResponse(null);
					}
				}
			}
		};
		colorsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Void)null);
	}

    /**
     * Loads the bundled catalog and then imports the bundled colors once the catalog step ends,
     * whether it succeeded or not. The import uses importCallback, so importing follows it.
     */
    private void initBrandsAndColors() {
		final ValueListener fallBack = new ValueListener() {
			@Override
			public void onValueSelected(String key) {
			}

			@Override
			public void onValueChanged(String key, boolean value) {
				importColors(importCallback);
			}
		};

		loadBrandsAsset(context, fallBack);
	}

	/**
	 * Writes remoteVersion both to the open database's version and to the preference that
	 * getStoredDatabaseVersion reads. On the next open the two agree, so onUpgrade does not run
	 * and wipe the downloaded data.
	 */
	private static void saveDatabaseVersion(Context context) {
    	InteriorDatabaseHelper instance = InteriorDatabaseHelper.getInstance(context);

    	SQLiteDatabase db = instance.getWritableDatabase();
		db.setVersion(instance.remoteVersion);

		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("database_version", instance.remoteVersion).apply();
	}

	/**
	 * Each ALTER runs in its own try, so a column that already exists only logs and the other
	 * columns are still added.
	 */
	private void addRegionLocalizedColumns(SQLiteDatabase db) {
		final ArrayList<String> alterations = new ArrayList<>();
		alterations.add("ALTER TABLE " + REGIONS_TABLE + " ADD COLUMN " + REGION_COLUMN_NAME_IN + " TEXT DEFAULT NULL");
		alterations.add("ALTER TABLE " + REGIONS_TABLE + " ADD COLUMN " + REGION_COLUMN_NAME_JA + " TEXT DEFAULT NULL");
		alterations.add("ALTER TABLE " + REGIONS_TABLE + " ADD COLUMN " + REGION_COLUMN_NAME_KO + " TEXT DEFAULT NULL");

        for(String change : alterations) {
            try {
                db.execSQL(change);
            } catch(SQLException e) {
                Log.e(LOG_TAG, "Altering " + REGIONS_TABLE + ": " + e.getMessage());
            }
        }
	}

	/**
	 * The pool id is chosen on every call, but the provider is built only on the first call and
	 * then cached. Later changes to the test library preference therefore do not switch pools for
	 * this instance.
	 */
	private AWSCredentialsProvider getCredentialsProvider() {
	    String poolID;
	    if( AppPreferences.isTestLibraryEnabled(context) ) {
	        poolID = TESTFLIGHT_POOL_ID;
        } else {
            poolID = RELEASE_POOL_ID;
        }
		if( credentialsProvider == null ) {
			credentialsProvider = new CognitoCachingCredentialsProvider(context.getApplicationContext(), poolID, ProviderContract.awsRegion);
		}
		return credentialsProvider;
	}

	/**
	 * Returns all library rows of one brand. code is matched against note_10 with a leading dot,
	 * so abc finds the rows whose note_10 is .abc.
	 */
	public ArrayList<PaintColor> getRecordsByCode(String code) {
		final String[] whereArgs = new String[1];
		whereArgs[0] = "." + code;
		return queryLibraryRecords(
				"SELECT * FROM " + LIBRARY_SRC_TABLE + " WHERE " + LIBRARY_COL_NOTE_10 + " = ?",
				whereArgs);
	}

	/**
	 * Narrows the brand match to one collection name, which must match exactly.
	 */
	public ArrayList<PaintColor> getRecordsByCodeAndCollection(String brandKey, String collection) {
		final String[] whereArgs = new String[2];
		whereArgs[0] = "." + brandKey;
		whereArgs[1] = collection;
		return queryLibraryRecords(
				"SELECT * FROM " + LIBRARY_SRC_TABLE
				+ " WHERE " + LIBRARY_COL_NOTE_10 + " = ? AND " + LIBRARY_COL_COLLECTION + " = ?",
				whereArgs);
	}

	/**
	 * Runs one query per enabled selection on the calling thread. loadSavedSelectionsAsync calls
	 * it from its background thread.
	 */
	public ArrayList<PaintColor> getRecordsForSelections(ArrayList<BrandCollection> selections ) {
		ArrayList<PaintColor> records = new ArrayList<>();
		for(BrandCollection selection : selections) {
			if( selection.enabled ) {
				records.addAll(
						getRecordsByCodeAndCollection(selection.brandKey, selection.collectionName));
			}
		}

	    return records;
    }

	/**
	 * Returns distinct brand names from the imported library, sorted case-insensitively, or an
	 * empty list when the library is empty.
	 */
	public ArrayList<String> getBrandNames() {
		ArrayList<String> brandNames = new ArrayList<>();
	    Cursor cursor = database.rawQuery(
                "SELECT DISTINCT " + LIBRARY_COL_BRAND
                + " FROM " + LIBRARY_SRC_TABLE
                + " ORDER BY " + LIBRARY_COL_BRAND + " COLLATE NOCASE ASC", null);
	    if(cursor != null && !cursor.isClosed()) {
            if(cursor.moveToFirst() && cursor.getCount() > 0) {
                do {
                    brandNames.add(cursor.getString(cursor.getColumnIndex(LIBRARY_COL_BRAND)));
                } while(cursor.moveToNext());
            }
            cursor.close();
        }
	    return brandNames;
    }

    /**
     * regionId is a long, so concatenating it keeps the SQL numeric. A region with no brands gives
     * an empty list.
     */
    public ArrayList<Brand> getBrandsByRegion(long regionId) {
        ArrayList<Brand> brands = new ArrayList<>();
        String query = "SELECT * FROM " + BRANDS_TABLE
                + " WHERE " + BRAND_COLUMN_REGION_ID + " = " + regionId
                + " ORDER BY " + BRAND_COLUMN_BRAND_NAME + " COLLATE NOCASE ASC";
        Cursor cursor = database.rawQuery(query, null);
        if( cursor != null && !cursor.isClosed() ) {
            if( cursor.moveToFirst() && cursor.getCount() > 0 ) {
                do {
                    final Brand.Builder builder = new Brand.Builder();
                    builder.setBrandId(cursor.getInt(cursor.getColumnIndex(BRAND_COLUMN_ID)));
                    builder.setRegionId(cursor.getInt(cursor.getColumnIndex(BRAND_COLUMN_REGION_ID)));
                    builder.setBrandKey(cursor.getString(cursor.getColumnIndex(BRAND_COLUMN_KEY)));
                    builder.setBrandName(cursor.getString(cursor.getColumnIndex(BRAND_COLUMN_BRAND_NAME)));
                    builder.setStoresUrl(cursor.getString(cursor.getColumnIndex(BRAND_COLUMN_STORES_URL)));
                    brands.add(builder.build());
                } while( cursor.moveToNext() );
            }
            cursor.close();
        }
        return brands;
    }

    /**
     * A localized column that an older table lacks comes back as an empty string, while a present
     * column holding NULL comes back as null from getString.
     */
    public ArrayList<Region> getRegions() {
        ArrayList<Region> regionList = new ArrayList<>();
        Cursor cursor = database.rawQuery("SELECT * FROM " + REGIONS_TABLE, null);
        if( cursor != null && !cursor.isClosed() ) {
            if( cursor.moveToFirst() && cursor.getCount() > 0 ) {
                do {
                    String nameIn = cursor.getColumnIndex(REGION_COLUMN_NAME_IN) > 0 ? cursor.getString(cursor.getColumnIndex(REGION_COLUMN_NAME_IN)) : "";
                    String japan = cursor.getColumnIndex(REGION_COLUMN_NAME_JA) > 0 ? cursor.getString(cursor.getColumnIndex(REGION_COLUMN_NAME_JA)) : "";
                    String korea = cursor.getColumnIndex(REGION_COLUMN_NAME_KO) > 0 ? cursor.getString(cursor.getColumnIndex(REGION_COLUMN_NAME_KO)) : "";
                    final Region.Builder builder = new Region.Builder();
                    builder.setRegionId(cursor.getInt(cursor.getColumnIndex(REGION_COLUMN_ID)));
                    builder.setNameEn(cursor.getString(cursor.getColumnIndex(REGION_COLUMN_NAME_EN)));
                    builder.setNameFr(cursor.getString(cursor.getColumnIndex(REGION_COLUMN_NAME_FR)));
                    builder.setNameEs(cursor.getString(cursor.getColumnIndex(REGION_COLUMN_NAME_ES)));
                    builder.setNameIn(nameIn);
                    builder.setNameJa(japan);
                    builder.setNameKo(korea);
                    regionList.add(builder.build());
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return regionList;
    }
	
	/**
	 * Returns distinct rooms of one customer in ascending order, matched exactly and
	 * case-sensitively.
	 */
	public ArrayList<String> getRoomNames(String customerName) {
		ArrayList<String> roomNames = new ArrayList<>();
		Cursor cursor = database.rawQuery(
				"SELECT DISTINCT " + SWATCHES_COL_ROOM 
				+ " FROM " + SWATCHES_DEST_TABLE 
				+ " WHERE " + SWATCHES_COL_NAME + " = ?"
				+ " ORDER BY " + SWATCHES_COL_ROOM + " ASC", new String[]{customerName});
		if(cursor != null && !cursor.isClosed()) {
			if(cursor.moveToFirst() && cursor.getCount() > 0) {
				do {
					roomNames.add(cursor.getString(cursor.getColumnIndex(SWATCHES_COL_ROOM)));
				} while(cursor.moveToNext());
			}
			cursor.close();
		}
		
		return roomNames;
	}

    /**
     * Returns the URL of the first brand with that key, or an empty string when no brand has it. A
     * stored NULL comes back as null.
     */
    public String getStoresUrl(String brandKey) {
        final Cursor cursor = database.rawQuery(
                "SELECT " + BRAND_COLUMN_STORES_URL
                        + " FROM " + BRANDS_TABLE
                        + " WHERE " + BRAND_COLUMN_KEY + " = ?", new String[]{brandKey});
        String url = "";
        if(cursor != null && !cursor.isClosed()) {
            if(cursor.moveToFirst() && cursor.getCount() > 0) {
                url = cursor.getString(cursor.getColumnIndex(BRAND_COLUMN_STORES_URL));
            }
            cursor.close();
        }
        return url;
    }
	
	public ArrayList<String> getCustomerNames() {
		ArrayList<String> customerNames = new ArrayList<>();
		Cursor cursor = database.rawQuery("SELECT DISTINCT " + SWATCHES_COL_NAME + " FROM " + SWATCHES_DEST_TABLE + " ORDER BY " + SWATCHES_COL_NAME + " ASC", null);
		if(cursor != null && !cursor.isClosed()) {
			if(cursor.moveToFirst() && cursor.getCount() > 0) {
				do {
					customerNames.add(cursor.getString(cursor.getColumnIndex(SWATCHES_COL_NAME)));
				} while(cursor.moveToNext());
			}
			cursor.close();
		}
		
		return customerNames;
	}
	
	/**
	 * Inserts through the content resolver rather than through the cached database, then records
	 * the customer and room as the last pair used. SQLite assigns the new _id; sortIndex is not
	 * stored, and sourceIndex goes into duplicate_id.
	 */
	public void saveSwatch(PaintColor color) {
		ContentValues columns = new ContentValues();
		columns.put(SWATCHES_COL_DUPLICATE, color.sourceIndex);
		columns.put(SWATCHES_COL_COUNTRY, color.category);
		columns.put(SWATCHES_COL_PROVINCE, color.description);
		columns.put(SWATCHES_COL_BRAND, color.brand);
		columns.put(SWATCHES_COL_COLLECTION, color.collection);
		columns.put(SWATCHES_COL_COLOR_NAME, color.paintName);
		columns.put(SWATCHES_COL_COLOR_NUMBER, color.paintNumber);
		columns.put(SWATCHES_COL_REFERENCE_L, color.paintLab[0]);
		columns.put(SWATCHES_COL_REFERENCE_A, color.paintLab[1]);
		columns.put(SWATCHES_COL_REFERENCE_B, color.paintLab[2]);
		columns.put(SWATCHES_COL_NOTE_1, color.aliases[0]);
		columns.put(SWATCHES_COL_NOTE_2, color.aliases[1]);
		columns.put(SWATCHES_COL_NOTE_3, color.aliases[2]);
		columns.put(SWATCHES_COL_NOTE_4, color.aliases[3]);
		columns.put(SWATCHES_COL_NOTE_5, color.aliases[4]);
		columns.put(SWATCHES_COL_NOTE_6, color.aliases[5]);
		columns.put(SWATCHES_COL_NOTE_7, color.aliases[6]);
		columns.put(SWATCHES_COL_NOTE_8, color.aliases[7]);
		columns.put(SWATCHES_COL_NOTE_9, color.aliases[8]);
		columns.put(SWATCHES_COL_NOTE_10, color.aliases[9]);
		columns.put(SWATCHES_COL_SCAN_L, color.scanLab[0]);
		columns.put(SWATCHES_COL_SCAN_A, color.scanLab[1]);
		columns.put(SWATCHES_COL_SCAN_B, color.scanLab[2]);
		columns.put(SWATCHES_COL_NAME, color.notes);
		columns.put(SWATCHES_COL_ROOM, color.roomName);
		columns.put(SWATCHES_COL_NOTE_USER, color.primaryName);
		context.getContentResolver().insert(ProviderContract.swatchesListUri, columns);

		AppPreferences.setLastCustomerAndRoom(context, color.notes, color.roomName);
	}
	
	public ArrayList<PaintColor> getSwatchesForRoom(String customerName, String roomName) {
		return querySwatchRecords("SELECT * FROM " + SWATCHES_DEST_TABLE
				+ " WHERE " + SWATCHES_COL_NAME + " =  ? AND " + SWATCHES_COL_ROOM + " = ?", 
				new String[]{customerName, roomName});
	}

	/**
	 * Asynchronous. It fetches the server response, stores its version and endpoints through
	 * applyVersionResponse and tells the listener on the main thread. A failed request gives FALSE
	 * and keeps the endpoints from an earlier check.
	 */
	public void checkForUpdates(final VersionCheckListener listener) {
		fetchColorsResponse(getCredentialsProvider(), new ColorsCSVFilesClientListener() {
			@Override
			public void onApiResponse(ColorsCSVFilesResponse response) {
				InteriorDatabaseHelper.this.versionMatch = applyVersionResponse(response);
				if( listener != null ) {
					listener.onResult(InteriorDatabaseHelper.this.versionMatch);
				}
			}
		});
	}

	/**
	 * Reports FALSE while importCallback marks an asset import as running. Otherwise it returns
	 * the last check's result, which may be null.
	 */
	public Boolean getUpdateStatus() {
		if( importing ) return Boolean.FALSE;
		return versionMatch;
	}

    /**
     * Readable and writable callers share the one cached handle.
     */
    @Override
    public SQLiteDatabase getReadableDatabase() {
        return getWritableDatabase();
    }

    /**
     * The constructor fills the cache, so later calls return that same handle.
     */
    @Override
	public SQLiteDatabase getWritableDatabase() {
	    if( database == null ) {
	        database = super.getWritableDatabase();
        }
	    return database;
    }

    public void deleteCustomerSwatches(String customerName) {
        // The customer name is a bound argument; every swatch row with that exact name is removed.
        database.execSQL("DELETE FROM " + SWATCHES_DEST_TABLE + " WHERE " + SWATCHES_COL_NAME + " = ?",
                new String[]{customerName});
    }

    public void deleteRoomSwatches(String customerName, String roomName) {
        database.execSQL("DELETE FROM " + SWATCHES_DEST_TABLE
                        + " WHERE " + SWATCHES_COL_NAME + " = ?"
                        + " AND " + SWATCHES_COL_ROOM + " = ?",
                new String[]{customerName, roomName});
    }

    /**
     * Locale.US keeps the number in ASCII digits whatever the device locale. The id is an int, so
     * it is formatted into the SQL instead of being bound.
     */
    public void deleteSwatch(int swatchId) {
	    final StringBuilder builder = new StringBuilder();
	    builder.append("DELETE FROM ").append(SWATCHES_DEST_TABLE).append(" WHERE ")
        .append(SWATCHES_COL_SOURCE).append(" = ")
        .append(String.format(Locale.US, "%d", swatchId));
        database.execSQL(builder.toString());
    }

    /**
     * Moves every swatch of customer key to the name value, which merges them into an existing
     * customer of that name.
     */
    public void renameCustomer(String key, String value) {
        database.execSQL( "UPDATE " + SWATCHES_DEST_TABLE + " SET "
                        + SWATCHES_COL_NAME + " = ? WHERE "
                        + SWATCHES_COL_NAME + " = ?",
        new String[]{value, key});
    }

    /**
     * Needs endpoints from an earlier checkForUpdates. It clears the update flag and the counters,
     * adds any missing localized region columns, empties the download folder, then lists each
     * endpoint and queues a download for every listed object. The import starts when completed
     * downloads equal the files listed.
     */
    public void startColorDownload(ImportListener listener) {
        if( endpoints == null || endpoints.size() == 0 ) {
        	if( listener != null ) {
        		listener.onImportFinished(false);
			}
        	return;
		}
	    versionMatch = Boolean.FALSE;
        totalCount = startedCount = completedCount = 0;
        // The new catalog fills the localized region columns, so they must exist before
        // downloadAndImport inserts it.
        if( !hasRegionLocalizedColumns(database) ) {
            addRegionLocalizedColumns(database);
		}
        final File downloadDir = prepareDownloadDir(context);
        final ColorsCSVFileDownloadListener fileListener = new ColorsCSVFileDownloadListener() {
            @Override
            public void onFileDownloadCompleted(String bucket, String key) {
                if( listener != null ) {
                    // The pre-increment makes the first completed file report 1. Example: three
                    // listed files report 1/3, 2/3 and 3/3, and the third one starts
                    // downloadAndImport.
                    listener.onFileProgress(++completedCount, totalCount);
                }
                if( completedCount == totalCount ) {
                    downloadAndImport(listener);
                }
            }

            @Override
            public void onFileDownloadStarted(String bucket, String key) {
                ++startedCount;
            }

            @Override
            public void onError(int whichCase) {
                if( listener != null ) {
                    listener.onImportFinished(false);
                }
            }
        };
        if( listener != null ) {
        	listener.onDownloadStarted();
		}
        for( ColorsCSVFilesResponseEndpointsItem endpoint : endpoints ) {
            listBucketFiles(getS3Client(), endpoint.getBucket(), endpoint.getPrefix(), new ColorsCSVFilesListingListener() {
                @Override
                public void onFileListingSuccess(String bucket, String prefix, ArrayList<String> objectNames) {
                    // Each successful listing adds its file count to totalCount before queueing
                    // those downloads.
                    totalCount += objectNames.size();
                    for( String objectName : objectNames ) {
                        downloadFile(getTransferUtility(), bucket, prefix, objectName, downloadDir, fileListener);
                    }
                }

                @Override
                public void onFileListingError(String bucket, String prefix) {
                    // A listing failure reports through fileListener.onError, which calls
                    // onImportFinished(false) itself, and the call below sends it a second time.
                    fileListener.onError(ColorsCSVFileDownloadListener.LISTING_ERROR);
                    if( listener != null ) {
                        listener.onImportFinished(false);
                    }
                }
            });
        }
    }

    /**
     * Renames a room only within the given customer; all of that customer's swatches in room key
     * move to value.
     */
    public void renameRoom(String customer, String key, String value) {
        database.execSQL(   "UPDATE " + SWATCHES_DEST_TABLE + " SET "
                        + SWATCHES_COL_ROOM + " = ? WHERE "
                        + SWATCHES_COL_ROOM + " = ? AND "
                        + SWATCHES_COL_NAME + " = ?",
                new String[]{value, key, customer});
    }

	/**
	 * Creates all four tables, then starts the asset import, which runs asynchronously after this
	 * method returns.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		createLibraryTable(db);
		createSwatchesTable(db);
		createRegionsAndBrandsTables(db);
		
		initBrandsAndColors();
	}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if( oldVersion == 1 ) { // version 1 has no swatches table
            createSwatchesTable(db);
        }

        if( oldVersion < 30 ) { // versions below 30 have no regions and brands tables
            createRegionsAndBrandsTables(db);
        } else if( !hasRegionLocalizedColumns(db) ) {
            addRegionLocalizedColumns(db);
		}

        // Every upgrade wipes the library, brands and regions and reloads them from assets,
        // keeping the swatches. Example: old version 25 first gets the regions and brands tables,
        // while old version 1021 only gains any missing localized region columns.
        clearLibraryData(db);
        initBrandsAndColors();
    }
	
	/**
	 * swatchKey is a brand key; it gets the same leading dot as in getRecordsByCode. The result is
	 * that brand's distinct collections, sorted case-insensitively.
	 */
	public ArrayList<String> getCollectionNames(String swatchKey) {
		ArrayList<String> collectionNames = new ArrayList<>();
		String whereValue = "." + swatchKey;
		Cursor cursor = database.rawQuery(
				"SELECT DISTINCT " + LIBRARY_COL_COLLECTION 
				+ " FROM " + LIBRARY_SRC_TABLE 
				+ " WHERE " + LIBRARY_COL_NOTE_10 + " = ?"
				+ " ORDER BY " + LIBRARY_COL_COLLECTION + " COLLATE NOCASE ASC", new String[]{whereValue});
		if(cursor != null && !cursor.isClosed()) {
			if(cursor.moveToFirst() && cursor.getCount() > 0) {
				do {
					collectionNames.add(cursor.getString(cursor.getColumnIndex(LIBRARY_COL_COLLECTION)));
				} while(cursor.moveToNext());
			}
			cursor.close();
		}		
		return collectionNames;
	}

    /**
     * Replaces any previous listener. Loaders that are already running keep the listener they
     * captured.
     */
    public void setLoadListener(LibraryListener listener){
    	this.listener = listener;
	}

    /**
     * Clears the listener only while it is still the given one, so a screen that goes away keeps
     * a listener set after its own.
     */
    public void removeLoadListener(LibraryListener listener){
    	if (this.listener == listener) this.listener = null;
	}

    /**
     * Parses the saved selection strings synchronously. Nothing saved gives an empty list, and
     * malformed JSON makes Gson throw.
     */
    public ArrayList<BrandCollection> getSavedSelections() {
        Set<String> selections = AppPreferences.getSelectedCollections(context);
        ArrayList<BrandCollection> brandCollections = new ArrayList<>();

        if( selections == null ) return brandCollections;
        if( selections.isEmpty() ) return brandCollections;

        Gson gson = new Gson();
        for( String selection : selections ) {
            brandCollections.add(gson.fromJson(selection, BrandCollection.class));
        }
        return brandCollections;
    }

    /**
     * Imports a finished download for remoteVersion. Both download/brands/<version>/brands.json
     * and the folder download/colors/<version> must exist; otherwise it reports
     * onImportFinished(false) without touching data. It then wipes the library, loads the catalog,
     * and imports the CSVs only if the catalog inserted.
     */
    public void downloadAndImport(ImportListener listener) {

        final String rawPath = DOWNLOAD_FOLDER_NAME + File.separator
                + REMOTE_BRAND_FOLDER_NAME + File.separator + remoteVersion
                + File.separator + BRAND_FILE_NAME;
        final String colorPath = DOWNLOAD_FOLDER_NAME + File.separator
                + REMOTE_COLOR_FOLDER_NAME + File.separator + remoteVersion;

        File brandsRaw = new File(context.getFilesDir(), rawPath);
        File colorsFolder = new File(context.getFilesDir(), colorPath);

        if( !brandsRaw.exists() ) {
            if( listener != null ) {
                listener.onImportFinished(false);
            }
            return;
        }

        if( !colorsFolder.exists() || !colorsFolder.isDirectory() ) {
            if( listener != null ) {
                listener.onImportFinished(false);
            }
            return;
        }
        SQLiteDatabase db = openWritableDatabase();
        // The wipe happens before the new catalog is read, so a failure after this point leaves
        // the library empty until another import succeeds.
        clearLibraryData(db);

        loadBrandsFromUri(context, Uri.fromFile(brandsRaw), new ValueListener() {
            @Override
            public void onValueSelected(String key) {
                if( listener != null ) {
                    // onImportStarted comes from the catalog loader's onValueSelected, before the
                    // catalog is parsed.
                    listener.onImportStarted();
                }
            }

            @Override
            public void onValueChanged(String key, boolean value) {
                if( value ) {
                    // On success, importCsvFiles saves the new version and deletes the downloaded
                    // folders; on failure, both stay.
                    importCsvFiles(context, false, colorPath, listener);
                } else {
                    if( listener != null ) {
                        listener.onImportFinished(false);
                    }
                }
            }
        });
    }

    /**
     * Sets the flag to FALSE, so getUpdateStatus reports no update until the next check.
     */
    public void resetVersionCheck() {
        versionMatch = Boolean.FALSE;
    }

    /**
     * Same cached handle as getWritableDatabase.
     */
    public SQLiteDatabase openWritableDatabase() {
        return getWritableDatabase();
    }
}
