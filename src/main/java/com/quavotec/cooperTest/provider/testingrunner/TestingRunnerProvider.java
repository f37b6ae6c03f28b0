/*
 * Keeps runner profiles only in memory, in a LinkedHashMap from runner ID string to a Bundle of
 * fields, and exposes them as a content provider. The bare authority URI addresses all runners,
 * and the authority plus one path segment addresses one runner by ID. query, insert, delete and
 * update are synchronized on the instance, so they share one lock over the map, and each write
 * that changes the map notifies observers of the request URI. query turns the map into a
 * MatrixCursor, while insert and update copy fields out of ContentValues through updateProfile.
 */
package com.quavotec.cooperTest.provider.testingrunner;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Content provider for all testing runner profiles
 */
public class TestingRunnerProvider extends ContentProvider {

    private static final int URI_CONTENT = 0;
    private static final int URI_CONTENT_ITEM = 1;

    /**
     * The column order here must match the order of the rowBuilder.add calls in query.
     */
    private static final String[] DEFAULT_TESTING_RUNNER_COLUMNS = new String[] {
        BaseColumns._ID, TestingRunnerContract.COLUMN_RUNNER_ID,
            TestingRunnerContract.COLUMN_ROOM_OWNER,
            TestingRunnerContract.COLUMN_RUNNER_NAME,
            TestingRunnerContract.COLUMN_POSITION,
            TestingRunnerContract.COLUMN_DISTANCE
    };

    private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Insertion order is kept, so query lists runners in the order they were first inserted.
     */
    private final Map<String, Bundle> mMapRunners = new LinkedHashMap<>();

    @Override
    public boolean onCreate() {
        // A null path matches the bare authority URI; "*" matches any single segment, which is
        // taken as a runner ID.
        mUriMatcher.addURI(TestingRunnerContract.getAuthority(getContext()), null, URI_CONTENT);
        mUriMatcher.addURI(TestingRunnerContract.getAuthority(getContext()), "*",
                URI_CONTENT_ITEM);

        return true;
    }

    @Override
    public String getType(Uri uri) {
        String type = null;

        // Unmatched URIs give a null type.
        switch (mUriMatcher.match(uri)) {
            case URI_CONTENT:
                type = TestingRunnerContract.getContentType(getContext());
                break;

            case URI_CONTENT_ITEM:
                type = TestingRunnerContract.getContentItemType(getContext());
                break;
        }

        return type;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor ret = null;

        String[] runnerIds = null;

        switch (mUriMatcher.match(uri)) {
            case URI_CONTENT:
                runnerIds = mMapRunners.keySet().toArray(new String[0]);
                break;

            case URI_CONTENT_ITEM:
                String runnerId = uri.getLastPathSegment();
                // An unknown ID leaves runnerIds null, so query returns null rather than an empty
                // cursor; an empty map on the base URI gives an empty cursor.
                if (mMapRunners.containsKey(runnerId)) {
                    runnerIds = new String[]{runnerId};
                }
                break;
        }

        if (runnerIds != null) {
            // projection, selection, selectionArgs and sortOrder are not consulted; every cursor
            // carries all six columns.
            MatrixCursor cursor = new MatrixCursor(DEFAULT_TESTING_RUNNER_COLUMNS);
            for (int i = 0; i < runnerIds.length; i++) {
                String curId = runnerIds[i];
                Bundle curRunner = mMapRunners.get(curId);

                MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
                // _ID is the row's index within this result, so a single-runner query always
                // reports 0.
                rowBuilder.add(i);
                rowBuilder.add(curId);
                // Bundle getters return 0 or null for keys never set, e.g. a runner inserted
                // without position reads as 0, POSITION_NOT_READY.
                rowBuilder.add(curRunner.getInt(TestingRunnerContract.COLUMN_ROOM_OWNER));
                rowBuilder.add(curRunner.getString(TestingRunnerContract.COLUMN_RUNNER_NAME));
                rowBuilder.add(curRunner.getInt(TestingRunnerContract.COLUMN_POSITION));
                rowBuilder.add(curRunner.getInt(TestingRunnerContract.COLUMN_DISTANCE));
            }

            ret = cursor;
            ret.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return ret;
    }

    /**
     * Writes, like query, synchronize on this provider instance.
     */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Uri ret = null;
        switch (mUriMatcher.match(uri)) {
            case URI_CONTENT:
                //Only allow a single insert call per runner ID
                String runnerId = values.getAsString(TestingRunnerContract.COLUMN_RUNNER_ID);
                // A repeated runner ID leaves the stored profile untouched and returns null; an
                // item URI also returns null.
                if (!mMapRunners.containsKey(runnerId)) {
                    Bundle runnerProfile = new Bundle();
                    updateProfile(runnerProfile, values);

                    mMapRunners.put(runnerId, runnerProfile);

                    //Notify any observers of dataset change
                    getContext().getContentResolver().notifyChange(uri, null);

                    // The notification goes to the base URI, while the returned URI is the item
                    // URI, the authority followed by the runner ID.
                    ret = TestingRunnerContract.getContentIdUri(getContext(), runnerId);
                }
                break;
        }

        return ret;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int ret = 0;
        switch (mUriMatcher.match(uri)) {
            case URI_CONTENT:
                // The size is read before clear, so clearing three runners returns 3; selection is
                // not consulted.
                ret += mMapRunners.size();
                mMapRunners.clear();
                break;

            case URI_CONTENT_ITEM:
                String runnerId = uri.getLastPathSegment();
                if (mMapRunners.remove(runnerId) != null) {
                    ret++;
                }
                break;
        }

        //If something modified in the map, send dataset change notification
        if (ret > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return ret;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int ret = 0;

        String[] runnerIds = null;
        switch (mUriMatcher.match(uri)) {
            case URI_CONTENT:
                runnerIds = mMapRunners.keySet().toArray(new String[0]);
                break;

            case URI_CONTENT_ITEM:
                String runnerId = uri.getLastPathSegment();
                if (mMapRunners.containsKey(runnerId)) {
                    runnerIds = new String[]{runnerId};
                }
                break;
        }

        if (runnerIds != null) {
            for (String curRunnerId : runnerIds) {
                // The same values go to each profile. ret counts profiles whose values held any
                // recognised column, so values with only runner_id give 0 and no notification.
                // runner_id is never copied, so update never changes map keys.
                if (updateProfile(mMapRunners.get(curRunnerId), values)) {
                    ret++;
                }
            }

            if (ret > 0) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }

        return ret;
    }

    /**
     * Copies room_owner, position and distance as ints and runner_name as a string, and ignores
     * other keys; returns true when any of them is present, even if the stored value is unchanged.
     */
    private boolean updateProfile(Bundle profile, ContentValues values) {
        boolean isUpdated = false;

        String[] intColumns = new String[] {
                TestingRunnerContract.COLUMN_ROOM_OWNER,
                TestingRunnerContract.COLUMN_POSITION,
                TestingRunnerContract.COLUMN_DISTANCE
        };
        for (String curColumn : intColumns) {
            if (values.containsKey(curColumn)) {
                isUpdated = true;
                profile.putInt(curColumn, values.getAsInteger(curColumn));
            }
        }

        String[] stringColumns = new String[] {
                TestingRunnerContract.COLUMN_RUNNER_NAME
        };
        for (String curColumn : stringColumns) {
            if (values.containsKey(curColumn)) {
                isUpdated = true;
                profile.putString(curColumn, values.getAsString(curColumn));
            }
        }

        return isUpdated;
    }

}
