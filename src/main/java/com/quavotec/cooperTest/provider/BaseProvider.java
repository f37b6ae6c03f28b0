/*
 * Serves one SQLite table through two URI shapes: a whole-table URI, and a single-row URI whose
 * last segment is the row _ID. Subclasses supply the open helper, the table name, the default sort
 * order and the item base URI, and they register their patterns on the shared UriMatcher under
 * URI_CONTENT and URI_CONTENT_ITEM. onCreate must run before any other call, because it creates
 * the helper and fills the matcher. Inserts and updates stamp the date columns with zero-padded
 * millisecond strings from DatabaseUtils. A query whose projection is exactly "_count" returns a
 * one-row count cursor, which getRecordCount reads.
 */
package com.quavotec.cooperTest.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Date;

public abstract class BaseProvider extends ContentProvider {

    private static final String CLASSNAME = BaseProvider.class.getName();

    protected static final int URI_CONTENT = 1;
    protected static final int URI_CONTENT_ITEM = 2;

    /**
     * Only codes registered by initUriMatcher match; any other URI gets NO_MATCH and skips every
     * case below, so delete, insert and update change no rows.
     */
    private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteOpenHelper mDbHelper;

    protected abstract SQLiteOpenHelper newDbHelper();
    protected abstract Uri getContentItemBaseUri();
    protected abstract void initUriMatcher(UriMatcher uriMatcher);
    protected abstract String getTableName();
    protected abstract String getDefaultSortOrder();

    public boolean onCreate() {
        mDbHelper = newDbHelper();

        //Set up UriMatcher
        initUriMatcher(mUriMatcher);

        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int ret = 0;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        switch (mUriMatcher.match(uri)) {
            case URI_CONTENT:
                ret = db.delete(getTableName(), selection, selectionArgs);
                break;

            case URI_CONTENT_ITEM:
                // For item URIs the last path segment is the row _ID, and any caller selection is
                // ANDed onto it in parentheses.
                String where = BaseColumns._ID + "=" + uri.getLastPathSegment();
                if (selection != null) {
                    where += " AND (" + selection + ")";
                }

                ret = db.delete(getTableName(), where, selectionArgs);
                break;
        }

        // Observers are notified when rows were removed, and also whenever selection is null, even
        // if nothing matched.
        if (ret > 0 || selection == null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return ret;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri uriItem = null;
        long id = -1;
        switch (mUriMatcher.match(uri)) {
            case URI_CONTENT:
                // Only the whole-table URI accepts inserts; an item URI returns null. Timestamps
                // are added only where the caller left them out, and they are written into the
                // caller's own ContentValues. Both columns get the same instant, e.g. 1234 ms
                // gives "00000000000000001234".
                String[] dateCols = new String[] {BaseColumns.COLUMN_DATE_CREATED,
                        BaseColumns.COLUMN_DATE_MODIFIED};
                //Place timestamps
                long curTimeStamp = new Date().getTime();
                for (String curDateCol : dateCols) {
                    if (!values.containsKey(curDateCol)) {
                        values.put(curDateCol, DatabaseUtils.formatNumber(curTimeStamp, false));
                    }
                }

                SQLiteDatabase db = mDbHelper.getWritableDatabase();
                id = db.insert(getTableName(), null, values);
                // db.insert returns -1 on failure, so then no item URI is built and no
                // notification is sent; on success the new row's URI is notified, not the table
                // URI.
                if (id >= 0) {
                    uriItem = ContentUris.withAppendedId(getContentItemBaseUri(), id);

                    getContext().getContentResolver().notifyChange(uriItem, null);
                }
                break;
        }

        return uriItem;
    }

    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        qb.setTables(getTableName());

        // For an item URI the _id condition goes into the builder's WHERE, and SQLiteQueryBuilder
        // combines the caller's selection with it.
        switch (mUriMatcher.match(uri)) {
            case URI_CONTENT_ITEM:
                String where = BaseColumns._ID + "=" + uri.getLastPathSegment();
                qb.appendWhere(where);
                break;

            case URI_CONTENT:
                // Only a projection of exactly the one element "_count" takes this path; it counts
                // the whole table and ignores selection and sortOrder.
                if (Arrays.equals(projection, new String[]{"_count"})) {
                    SQLiteDatabase db = mDbHelper.getReadableDatabase();
                    cursor = DatabaseUtils.newCountCursor();
                    ((MatrixCursor) cursor).addRow(new Object[]{
                            android.database.DatabaseUtils.queryNumEntries(db, getTableName())
                    });
                }
                break;
        }

        //Apply default sort order if passed-in is blank
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = getDefaultSortOrder();
        }

        // Both ordinary cases, and unmatched URIs, reach here with a null cursor and run the
        // builder query.
        if (cursor == null) {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        }
        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int ret = 0;

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // date_modified is always overwritten with the current time, even if values already holds
        // it, and this happens before the URI is matched.
        values.put(BaseColumns.COLUMN_DATE_MODIFIED,
                DatabaseUtils.formatNumber(new Date().getTime(), false));

        switch (mUriMatcher.match(uri)) {
            case URI_CONTENT:
                ret = db.update(getTableName(), values, selection, selectionArgs);
                break;

            case URI_CONTENT_ITEM:
                String where = BaseColumns._ID + "=" + uri.getLastPathSegment();
                if (selection != null) {
                    where += " AND (" + selection + ")";
                }

                ret = db.update(getTableName(), values, where, selectionArgs);
                break;
        }

        // Unlike delete, no notification is sent when zero rows changed.
        if (ret > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return ret;
    }

    protected SQLiteOpenHelper getDbHelper() {
        return mDbHelper;
    }

    /**
     * Returns the code registered through initUriMatcher, or UriMatcher.NO_MATCH (-1).
     */
    public int getUriType(Uri uri) {
        return mUriMatcher.match(uri);
    }

    /**
     * Helper to get total number of rows for a given SELECT query
     *
     * @param context
     *      {@link Context}
     * @param uri
     *      {@link Uri}
     *
     * @return
     *      count, -1 if failure
     */
    public static long getRecordCount(Context context, Uri uri) {
        // The "_count" projection drives query's count branch on a whole-table URI; -1 remains
        // when the resolver returns null or an empty cursor.
        long count = -1;

        Cursor cur = context.getContentResolver().query(uri, new String[] {"_count"}, null, null,
                null);
        if (cur != null) {
            try {
                if (cur.moveToFirst()) {
                    count = cur.getLong(0);
                }
            } finally {
                cur.close();
            }
        }

        return count;
    }

    /**
     * Helper to delete the oldest row (from given table)
     *
     * @param context
     *      {@link Context}
     * @param uri
     *      {@link Uri}
     * @param tableName
     *      {@link String}
     * @param byDateModified
     *      whether to order by date modified instead of date created
     *
     * @return
     *      number of deleted rows
     */
    public static int deleteOldestRecord(Context context, Uri uri, String tableName,
            boolean byDateModified) {
        // The subquery picks the single _id with the smallest date string. Because dates are
        // zero-padded to 20 digits, string order matches numeric order for non-negative times,
        // e.g. "…0999" sorts before "…1000". tableName must name the table behind uri.
        return context.getContentResolver().delete(uri, BaseColumns._ID + " IN (" +
                "SELECT " + BaseColumns._ID + " FROM " + tableName + " ORDER BY " +
                (byDateModified ? BaseColumns.COLUMN_DATE_MODIFIED :
                        BaseColumns.COLUMN_DATE_CREATED) + " ASC LIMIT 1)", null);
    }

}
