package com.quavotec.cooperTest.provider.testingrunner;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.quavotec.cooperTest.provider.BaseColumns;

/**
 * Contract for the {@link TestingRunnerProvider} provider class
 */

public class TestingRunnerContract implements BaseColumns {

    /**
     * Appended to the package name so the authority is unique per app, e.g. package a.b gives
     * a.b.testing-runner.
     */
    private static final String AUTHORITY = "testing-runner";

    /** Column name for (unique) runner ID */
    public static final String COLUMN_RUNNER_ID = "runner_id";
    /** Column name to represent whether current runner is the room owner */
    public static final String COLUMN_ROOM_OWNER = "room_owner";
    /** Column name for the runner name */
    public static final String COLUMN_RUNNER_NAME = "runner_name";
    /** Column to hold current (integer position code) */
    public static final String COLUMN_POSITION = "position";
    /** Column to hold current distance */
    public static final String COLUMN_DISTANCE = "distance";

    /**
     * Integer codes stored in COLUMN_POSITION.
     */
    public static final int POSITION_NOT_READY = 0;
    public static final int POSITION_READY = 1;
    public static final int POSITION_WATCHING = 2;
    public static final int POSITION_RUNNING = 3;
    public static final int POSITION_STOPPED = 4;
    public static final int POSITION_DECLINED = 5;

    /**
     * Returns the authority for the testing-runner provider. This authority is unique to the app.
     *
     * @param context
     *      {@link Context}
     *
     * @return
     *      {@link String}
     */
    public static String getAuthority(Context context) {
        return context.getPackageName() + "." + AUTHORITY;
    }


    /**
     * Returns the base content URI for this provider.
     *
     * @param context
     *      {@link Context}
     *
     * @return
     *      {@link Uri}
     */
    public static final Uri getContentUri(Context context) {
        // Has no path. TestingRunnerProvider matches this URI as the collection of all runners.
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(getAuthority(context)).build();
    }

    /**
     * Returns the base content uri (for an item) for this provider.
     *
     * @param context
     *      {@link Context}
     *
     * @return
     *      {@link Uri}
     */
    public static final Uri getContentIdUriBase(Context context) {
        // Item URIs are this base plus a single path segment.
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(getAuthority(context)).build();
    }

    /**
     * Returns the content uri for the item with the given id.
     *
     * @param context
     *      {@link Context}
     *
     * @param id
     *      {@link String}
     *
     * @return
     *      {@link Uri}
     */
    public static final Uri getContentIdUri(Context context, String id) {
        // The id is the runner ID, which the provider uses as its map key, not the _ID column.
        return getContentIdUriBase(context).buildUpon().appendPath(id).build();
    }

    /**
     * The MIME type for a content URI for the testing-runner provider.
     * @param context
     *      {@link Context}
     *
     * @return
     *      {@link String}
     */
    public static String getContentType(Context context) {
        // e.g. package a.b gives vnd.android.cursor.dir/vnd.a.b.testing-runner.
        return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + context.getPackageName() + "."
                + AUTHORITY;
    }

    /**
     * The MIME type for a content URI for single/current record for the testing-runner provider.
     *
     * @param context
     *      {@link Context}
     *
     * @return
     *      {@link String}
     */
    public static String getContentItemType(Context context) {
        // e.g. package a.b gives vnd.android.cursor.item/vnd.a.b.testing-runner.
        return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + context.getPackageName() + "."
                + AUTHORITY;
    }

}
