/*
 * Exercises the runner content provider, whose item URIs are keyed by the runner id string. add
 * inserts a runner by id and name, and row flattens a query into text so that one assertion checks
 * every column of every row.
 */
package com.quavotec.cooperTest.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quavotec.cooperTest.AppTestCase;
import com.quavotec.cooperTest.provider.testingrunner.TestingRunnerContract;

import org.junit.Test;

public class TestingRunnerProviderTest extends AppTestCase {

    private static Uri add(String id, String name) {
        ContentValues values = new ContentValues();
        values.put(TestingRunnerContract.COLUMN_RUNNER_ID, id);
        values.put(TestingRunnerContract.COLUMN_RUNNER_NAME, name);
        return app().getContentResolver().insert(TestingRunnerContract.getContentUri(app()), values);
    }

    private static String row(Uri uri) {
        Cursor cursor = app().getContentResolver().query(uri, null, null, null, null);
        // A null cursor becomes null, which tells a vanished item apart from an empty list.
        if (cursor == null) return null;
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            // Columns 1 to 5 read as id, room owner, name, position and distance, the order the
            // expected strings use.
            rows.append(cursor.getString(1)).append(' ').append(cursor.getInt(2)).append(' ').append(cursor.getString(3))
                    .append(' ').append(cursor.getInt(4)).append(' ').append(cursor.getInt(5)).append(';');
        }
        cursor.close();
        return rows.toString();
    }

    @Test
    public void runnersAreAddedOnceAndChangedByItem() {
        ContentResolver resolver = app().getContentResolver();
        Uri ann = add("p_1", "Ann");
        add("p_2", "Joe");
        // Insert returns the item URI built from the runner id, and a second insert with the same
        // id returns null.
        assertEquals(TestingRunnerContract.getContentIdUri(app(), "p_1"), ann);
        assertNull(add("p_1", "Other"));

        ContentValues values = new ContentValues();
        values.put(TestingRunnerContract.COLUMN_POSITION, 3);
        values.put(TestingRunnerContract.COLUMN_DISTANCE, 800);
        // Position and distance through Ann's URI change one row, and room owner through the
        // collection changes both. Empty values change nothing and return 0.
        assertEquals(1, resolver.update(ann, values, null, null));
        values = new ContentValues();
        values.put(TestingRunnerContract.COLUMN_ROOM_OWNER, 1);
        assertEquals(2, resolver.update(TestingRunnerContract.getContentUri(app()), values, null, null));
        assertEquals(0, resolver.update(ann, new ContentValues(), null, null));
        assertEquals("p_1 1 Ann 3 800;p_2 1 Joe 0 0;", row(TestingRunnerContract.getContentUri(app())));

        // Once Ann is deleted, her item URI gives no cursor at all and updates through it count 0;
        // deleting by the collection then removes only Joe.
        assertEquals(1, resolver.delete(ann, null, null));
        assertNull(row(ann));
        assertEquals(0, resolver.update(ann, values, null, null));
        assertEquals(1, resolver.delete(TestingRunnerContract.getContentUri(app()), null, null));
        // The collection query still returns a cursor, only without rows.
        assertEquals("", row(TestingRunnerContract.getContentUri(app())));
    }
}
