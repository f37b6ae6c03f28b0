/*
 * Opens the SQLite file for test results and creates its single table the first time the file is
 * opened; the schema is at version 1.
 */
package com.quavotec.cooperTest.provider.testresult;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavotec.cooperTest.provider.DatabaseUtils;

public class TestResultHelper extends SQLiteOpenHelper {

    public static final String DATABASE_FILENAME = "test-results.sqlite";

    public static final int DB_VERSION = 1;

    /**
     * Only distance must be given on insert; the date columns take their defaults and sync starts
     * at 0 (UNSYNCED). The provider's default sort names date_created literally, so renaming it
     * here breaks that order.
     */
    private static final String DB_CREATOR =
            "CREATE TABLE " + TestResultContract.TABLE_NAME + " ( "
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "date_created TEXT NOT NULL DEFAULT "
                    + DatabaseUtils.formatNumber(0, true) + ", "
            + "date_modified TEXT NOT NULL DEFAULT "
                    + DatabaseUtils.formatNumber(0, true) + ", "
            + TestResultContract.COLUMN_DISTANCE + " INTEGER NOT NULL, "
            + TestResultContract.COLUMN_SYNC + " INTEGER NOT NULL DEFAULT 0"
            + " )";

    public TestResultHelper(Context context) {
        super(context, DATABASE_FILENAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DB_CREATOR);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
