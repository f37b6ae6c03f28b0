/*
 * Derives the test result provider's authority, content URIs and MIME types from the app's package
 * name. It also names the table, its stored columns and two extra columns that exist only in query
 * results. The base URI has no path, so an item URI is the base plus "/" and the id.
 */
package com.quavotec.cooperTest.provider.testresult;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import com.quavotec.cooperTest.provider.BaseColumns;

public class TestResultContract implements BaseColumns {

    /**
     * Appended to the package name, so package "a.b" gives authority "a.b.test-result".
     */
    private static final String AUTHORITY = "test-result";

    public static final String TABLE_NAME = "test_result";

    public static final String COLUMN_DISTANCE = "distance";

    public static final String COLUMN_SYNC = "sync";

    /**
     * Values of COLUMN_SYNC; the helper's schema defaults new rows to 0.
     */
    public static final int UNSYNCED = 0;

    public static final int SYNCED = 1;

    /**
     * Not stored in the table; the provider computes both per row whenever distance is queried.
     */
    public static final String EXTRA_COLUMN_VO2MAX = "vo2_max";

    public static final String EXTRA_COLUMN_RATING = "extra_rating";

    public static String getAuthority(Context context) {
        return context.getPackageName() + "." + AUTHORITY;
    }

    public static final Uri getContentUri(Context context) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(getAuthority(context)).build();
    }

    public static final Uri getContentIdUriBase(Context context) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(getAuthority(context)).build();
    }

    public static final Uri getContentIdUri(Context context, long id) {
        return ContentUris.withAppendedId(getContentIdUriBase(context), id);
    }

    public static String getContentType(Context context) {
        return ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd." + context.getPackageName() + "." + AUTHORITY;
    }

    public static String getContentItemType(Context context) {
        return ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd." + context.getPackageName() + "." + AUTHORITY;
    }
}
