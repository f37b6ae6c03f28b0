/*
 * Exercises the test-result content provider through ContentResolver. Runs inserted with save are
 * read, updated and deleted both by the collection URI and by the item URIs that insert returns.
 * The computed VO2 max and rating columns depend on the profile in settings, so the first case
 * reads the same rows before and after setProfile.
 */
package com.quavotec.cooperTest.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quavotec.cooperTest.AppTestCase;
import com.quavotec.cooperTest.CooperTestFactory;
import com.quavotec.cooperTest.provider.testresult.TestResultContract;
import com.quavotec.cooperTestLite.R;

import org.junit.Test;

public class TestResultProviderTest extends AppTestCase {

    /**
     * Returns the new row's item URI; dateCreated is a DatabaseUtils.formatNumber string, which
     * the sync query sorts on.
     */
    private static Uri save(int distance, String dateCreated) {
        ContentValues values = new ContentValues();
        values.put(TestResultContract.COLUMN_DISTANCE, distance);
        values.put(BaseColumns.COLUMN_DATE_CREATED, dateCreated);
        return app().getContentResolver().insert(TestResultContract.getContentUri(app()), values);
    }

    @Test
    public void computedColumnsNeedAProfileAndADistance() {
        Uri run = save(2450, DatabaseUtils.formatNumber(2));
        Uri negative = save(-5, DatabaseUtils.formatNumber(1));
        ContentResolver resolver = app().getContentResolver();

        // With no profile set, both computed columns are null; the test expects the 2450 row
        // first.
        Cursor cursor = resolver.query(TestResultContract.getContentUri(app()), null, null, null, null);
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(2450, cursor.getInt(cursor.getColumnIndex("distance")));
        assertTrue(cursor.isNull(cursor.getColumnIndex(TestResultContract.EXTRA_COLUMN_VO2MAX)));
        assertTrue(cursor.isNull(cursor.getColumnIndex(TestResultContract.EXTRA_COLUMN_RATING)));
        cursor.close();

        // For Ann, 35 and female, the 2450 m run rates above average, and its VO2 max equals
        // calcVo2Max(2450) within 1e-9.
        setProfile("Ann", 35, CooperTestFactory.Gender.FEMALE);
        cursor = resolver.query(run, null, null, null, null);
        cursor.moveToFirst();
        assertEquals(1, cursor.getCount());
        assertEquals(CooperTestFactory.calcVo2Max(2450), cursor.getDouble(cursor.getColumnIndex("vo2_max")), 1e-9);
        assertEquals(app().getString(R.string.above_average), cursor.getString(cursor.getColumnIndex("extra_rating")));
        cursor.close();

        // A negative distance keeps both computed columns null even with a profile.
        cursor = resolver.query(negative, null, null, null, null);
        cursor.moveToFirst();
        assertTrue(cursor.isNull(cursor.getColumnIndex("vo2_max")));
        assertTrue(cursor.isNull(cursor.getColumnIndex("extra_rating")));
        cursor.close();
    }

    @Test
    public void itemUrisUpdateAndDeleteOneRow() {
        Uri first = save(1000, DatabaseUtils.formatNumber(1));
        Uri second = save(2000, DatabaseUtils.formatNumber(2));
        ContentResolver resolver = app().getContentResolver();
        ContentValues synced = new ContentValues();
        synced.put(TestResultContract.COLUMN_SYNC, TestResultContract.SYNCED);

        // The item URI limits the update to its own row, so it returns 1.
        assertEquals(1, resolver.update(first, synced, null, null));
        // Only the second run still has sync=0.
        Cursor cursor = resolver.query(TestResultContract.getContentUri(app()), new String[]{"_id", "distance"},
                "sync=0", null, "date_created");
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(2000, cursor.getInt(cursor.getColumnIndex("distance")));
        cursor.close();

        // A caller's OR selection stays inside the item's row.
        String eitherRun = "distance=2000 OR distance=1000";
        // Both distances exist, yet each call counts 1; if the OR escaped the row's id, the update
        // would count 2 and the delete would remove both runs.
        assertEquals(1, resolver.update(second, synced, eitherRun, null));
        assertEquals(1, resolver.delete(second, eitherRun, null));
        assertEquals(1, savedRuns());
        cursor = resolver.query(second, null, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
        // A path with extra segments matches no URI pattern, so insert returns null.
        assertNull(resolver.insert(Uri.withAppendedPath(TestResultContract.getContentUri(app()), "x/y"), synced));
        // Item and collection URIs report different types.
        assertEquals(TestResultContract.getContentItemType(app()), resolver.getType(first));
        assertEquals(TestResultContract.getContentType(app()), resolver.getType(TestResultContract.getContentUri(app())));
    }
}
