/*
 * Renders numbers as fixed-width 20-character strings, optionally SQL-quoted, builds the
 * single-column count cursor that BaseProvider returns, and counts rows through a ContentResolver.
 */
package com.quavotec.cooperTest.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class DatabaseUtils {

    private DatabaseUtils() {}

    public static String formatNumber(long value) {
        return formatNumber(value, false);
    }

    public static String formatNumber(long value, boolean escapeSql) {
        // "%020d" left-pads with zeros, e.g. 42 becomes "00000000000000000042"; with escapeSql,
        // sqlEscapeString wraps the result in single quotes.
        String numStr = String.format("%020d", value);
        if (escapeSql) {
            numStr = android.database.DatabaseUtils.sqlEscapeString(numStr);
        }

        return numStr;
    }

    public static MatrixCursor newCountCursor() {
        return new MatrixCursor(new String[]{"_count"});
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
    public static int getRecordCount(Context context, Uri uri) {
        // Stays -1 when the resolver gives no cursor or an empty one; finally closes the cursor.
        int count = -1;

        Cursor cur = context.getContentResolver().query(uri, new String[] {"COUNT(*)"}, null, null,
                null);
        if (cur != null) {
            try {
                if (cur.moveToFirst()) {
                    count = cur.getInt(0);
                }
            } finally {
                cur.close();
            }
        }

        return count;
    }

}
