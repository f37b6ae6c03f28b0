/*
 * Serves test result rows through BaseProvider, giving it this table, its helper, the item URI
 * base and a newest-first default order. Each query result is copied into an in-memory
 * MatrixCursor that adds a VO2max value and a localized rating after the distance. Both extra
 * values use the profile age and gender read from Settings when the query runs, so past results
 * are rated against the current profile.
 */
package com.quavotec.cooperTest.provider.testresult;

import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.quavotec.cooperTest.CooperTestFactory;
import com.quavotec.cooperTest.provider.BaseProvider;
import com.quavotec.cooperTest.util.Settings;

import java.util.ArrayList;
import java.util.List;

public class TestResultProvider extends BaseProvider {

    private Settings mSettings;

    @Override
    public boolean onCreate() {
        // Kept for the provider's lifetime; wrapCursor reads it for every row.
        this.mSettings = Settings.getInstance(getContext());

        return super.onCreate();
    }

    @Override
    protected void initUriMatcher(UriMatcher uriMatcher) {
        // URI_CONTENT matches the bare authority, meaning the whole table. URI_CONTENT_ITEM matches
        // the authority followed by a numeric id. getType maps them to dir and item types.
        uriMatcher.addURI(TestResultContract.getAuthority(getContext()), null, URI_CONTENT);
        uriMatcher.addURI(TestResultContract.getAuthority(getContext()), "#", URI_CONTENT_ITEM);
    }

    @Override
    protected SQLiteOpenHelper newDbHelper() {
        return new TestResultHelper(getContext());
    }

    @Override
    protected String getTableName() {
        return TestResultContract.TABLE_NAME;
    }

    @Override
    protected Uri getContentItemBaseUri() {
        return TestResultContract.getContentIdUriBase(getContext());
    }

    @Override
    protected String getDefaultSortOrder() {
        return "date_created DESC";
    }

    @Override
    public String getType(Uri uri) {
        switch (getUriType(uri)) {
            case URI_CONTENT:
                return TestResultContract.getContentType(getContext());

            case URI_CONTENT_ITEM:
                return TestResultContract.getContentItemType(getContext());

            default:
                // A URI matching neither pattern has no type.
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // The base query's cursor is replaced by the copy that wrapCursor builds.
        return wrapCursor(super.query(uri, projection, selection, selectionArgs, sortOrder), uri);
    }

    private Cursor wrapCursor(Cursor cursor, Uri uri) {
        if (cursor == null) {
            return null;
        }
        // An empty result is returned unchanged, so it lacks the vo2_max and extra_rating columns
        // that a non-empty result would have.
        if (!cursor.moveToFirst()) {
            return cursor;
        }

        // Each index is -1 when the projection left that column out, and only present columns are
        // copied.
        final int idColIndex = cursor.getColumnIndex(TestResultContract._ID);
        final int distanceColIndex = cursor.getColumnIndex(TestResultContract.COLUMN_DISTANCE);
        final int syncColIndex = cursor.getColumnIndex(TestResultContract.COLUMN_SYNC);
        final int dateCreatedColIndex = cursor.getColumnIndex(TestResultContract.COLUMN_DATE_CREATED);
        final int dateModifiedColIndex = cursor.getColumnIndex(TestResultContract.COLUMN_DATE_MODIFIED);

        List<String> allColumns = new ArrayList<String>();
        if (idColIndex >= 0) {
            allColumns.add(TestResultContract._ID);
        }
        // Output columns follow this fixed order, not the projection's: a projection of {sync,
        // distance} yields distance, vo2_max, extra_rating, sync.
        if (distanceColIndex >= 0) {
            allColumns.add(TestResultContract.COLUMN_DISTANCE);
            allColumns.add(TestResultContract.EXTRA_COLUMN_VO2MAX);
            allColumns.add(TestResultContract.EXTRA_COLUMN_RATING);
        }
        if (syncColIndex >= 0) {
            allColumns.add(TestResultContract.COLUMN_SYNC);
        }
        if (dateCreatedColIndex >= 0) {
            allColumns.add(TestResultContract.COLUMN_DATE_CREATED);
        }
        if (dateModifiedColIndex >= 0) {
            allColumns.add(TestResultContract.COLUMN_DATE_MODIFIED);
        }

        // MatrixCursor fills values by position, so the row.add calls below must follow exactly
        // the order in which allColumns was built.
        MatrixCursor filteredCursor = new MatrixCursor(allColumns.toArray(new String[0]));

        do {
            MatrixCursor.RowBuilder row = filteredCursor.newRow();

            if (idColIndex >= 0) {
                row.add(cursor.getLong(idColIndex));
            }

            if (distanceColIndex >= 0) {
                int distance = cursor.getInt(distanceColIndex);
                row.add(distance);

                // A negative distance gets a null VO2max and a null rating.
                if (distance < 0) {
                    row.add(null);
                    row.add(null);
                } else {
                    int age = mSettings.getProfileAge();
                    CooperTestFactory.Gender gender =
                            CooperTestFactory.Gender.fromId(mSettings.getProfileGender());

                    // Without a usable profile (age 0 or less, or a gender id that fromId does not
                    // map) both extra values are null.
                    if (age <= 0 || gender == null) {
                        row.add(null);
                        row.add(null);
                    } else {
                        // VO2max depends on distance alone; the rating also takes gender and age,
                        // which are reread from Settings for every row.
                        double vo2max = CooperTestFactory.calcVo2Max(distance);
                        row.add(vo2max);
                        row.add(CooperTestFactory.getRating(gender, age, distance).toLocaleString(getContext()));
                    }
                }
            }

            if (syncColIndex >= 0) {
                row.add(cursor.getInt(syncColIndex));
            }

            if (dateCreatedColIndex >= 0) {
                row.add(cursor.getString(dateCreatedColIndex));
            }

            if (dateModifiedColIndex >= 0) {
                row.add(cursor.getString(dateModifiedColIndex));
            }
        } while (cursor.moveToNext());

        // The source cursor is closed here; the caller only ever gets the copy.
        cursor.close();
        // Lets the returned cursor be notified of changes to the queried URI.
        filteredCursor.setNotificationUri(getContext().getContentResolver(), uri);

        return filteredCursor;
    }
}
