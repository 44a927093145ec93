/*
 * Serves the app's SQLite database through Android's content provider interface, taking the table
 * name from the last path segment of each request URI, so one provider serves every table without
 * URI matching. onCreate must run first, because it caches the context and the database helper
 * that every other method uses. Each write notifies observers of the request URI, and query
 * registers that same URI on the cursor it returns, so open cursors on a table are told to reload
 * when delete, insert, update or bulkInsert change it.
 */
package com.dalsatra.nixpaint.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class DatabaseProvider extends ContentProvider {

    private static final String tag = DatabaseProvider.class.getCanonicalName();
    /**
     * Both fields are set in onCreate; the context supplies the content resolver that carries
     * change notifications.
     */
    Context context;
    InteriorDatabaseHelper dbHelper;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection makes SQLiteDatabase.delete remove every row of the table, and the
        // returned count is then the number of rows removed.
        SQLiteDatabase db = dbHelper.openWritableDatabase();
        int count = 0;
        String tableName = uri.getLastPathSegment();
        try {
            count = db.delete(tableName, selection, selectionArgs);
            context.getContentResolver().notifyChange(uri, null); // notify observers of the change
        } catch (Exception e) {
            // Errors are logged and swallowed, so a failed delete gives the caller a count of 0
            // instead of an exception.
            Log.e(tag, e.getMessage(), e);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.openWritableDatabase();
        // SQLiteDatabase.insert returns -1 when it fails, and -1 is also kept when an exception is
        // caught, so either failure leads to a null result.
        long id = -1;
        String tableName = uri.getLastPathSegment();
        try {
            id = db.insert(tableName, null, values);
            context.getContentResolver().notifyChange(uri, null);
        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
        Uri instanceUri = null;
        if (id != -1) {
            instanceUri = ContentUris.withAppendedId(uri, id);
        }
        return instanceUri;
    }


    @Override
    public boolean onCreate() {
        context = getContext();
        dbHelper = InteriorDatabaseHelper.getInstance(context);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.openWritableDatabase();
        String tableName = uri.getLastPathSegment();

        // The first argument requests DISTINCT rows; groupBy, having and limit are all left null.
        Cursor cursor = db.query(true, tableName,
                projection, selection, selectionArgs,
                null, null, sortOrder, null);

        // Registering the request URI lets the notifyChange calls in the write methods reach
        // observers of this cursor.
        cursor.setNotificationUri(context.getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int count = 0;
        SQLiteDatabase db = dbHelper.openWritableDatabase();
        String tableName = uri.getLastPathSegment();
        try {

            count = db.update(tableName, values, selection, selectionArgs);
            context.getContentResolver().notifyChange(uri, null);

        } catch (Exception e) {
            Log.e(tag, e.getMessage(), e);
        }
        return count;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String tableName = uri.getLastPathSegment();
        // A URI with no path segments yields null, which is reported as -1.
        if (tableName == null) { return -1; }
        // Only these four tables are accepted; any other name returns -1 without opening the
        // database.
        if (tableName.contentEquals("library_list") || tableName.contentEquals("swatches_list") ||
                tableName.contentEquals("regions") || tableName.contentEquals("brands")) {
            SQLiteDatabase db = dbHelper.openWritableDatabase();

            // All rows are inserted in one transaction so they commit together;
            // SQLiteDatabase.insert reports a rejected row by returning -1, so that row is skipped
            // and the rest still commit.
            db.beginTransaction();
            for (ContentValues contentValues : values) {
                db.insert(tableName, null, contentValues);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            context.getContentResolver().notifyChange(uri, null);

            // Success is signalled with 1, whatever the number of rows in the array.
            return 1;
        } else {
            return -1;
        }
    }
}
