/*
 * Binds one row of a test-result cursor into item_test_result: the date, the distance, VO2max and
 * the rating. The distance is shown in feet or meters depending on the weight-system setting. That
 * setting is cached in mWeightSystem and re-read from Settings whenever the cursor is swapped or
 * the data set is notified as changed. A settings change therefore shows the next time either
 * happens, not on every bind.
 */
package com.quavotec.cooperTest.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;
import android.widget.TextView;

import com.quavotec.cooperTest.provider.testresult.TestResultContract;
import com.quavotec.cooperTest.util.Measurement;
import com.quavotec.cooperTest.util.Settings;
import com.quavotec.cooperTestLite.R;

public class TestResultAdapter extends ResourceCursorAdapter {

    private final Context mContext;
    private Settings.WeightSystem mWeightSystem;

    public TestResultAdapter(Context context) {
        // Starts with no cursor and no flags. The cursor arrives later through changeCursor.
        super(context, R.layout.item_test_result, null, 0);
        mContext = context;
        loadSettings();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        TextView textDate = (TextView) view.findViewById(R.id.text_date);
        TextView textDistance = (TextView) view.findViewById(R.id.text_distance);
        TextView textVo2 = (TextView) view.findViewById(R.id.text_vo2);
        TextView textRating = (TextView) view.findViewById(R.id.text_rating);

        // Distance is read as whole meters. In the imperial branch, the int cast truncates the
        // converted value, so any fraction of a foot is dropped.
        int distance = cursor.getInt(cursor.getColumnIndex(TestResultContract.COLUMN_DISTANCE));
        // If mWeightSystem matches neither case, this stays null and the distance view is cleared.
        String s_distance = null;
        switch (mWeightSystem) {
            case IMPERIAL:
                distance = (int) Measurement.metersToFeet(distance);
                s_distance = distance + Measurement.UNIT_FEET_SYMBOL;
                break;
            case METRIC:
                s_distance = distance + Measurement.UNIT_METERS_SYMBOL;
                break;
        }

        // The creation date is stored as text holding a long. Long.parseLong throws if the column
        // is null or not numeric.
        textDate.setText(Settings.formatDate(Long.parseLong(cursor.getString(cursor.getColumnIndex(TestResultContract.COLUMN_DATE_CREATED)))));
        textDistance.setText(s_distance);
        // Formats with two decimals and grouping in the default locale. For example, 1234.5
        // becomes "1,234.50" in an English locale.
        textVo2.setText(String.format("%,.2f", cursor.getDouble(cursor.getColumnIndex(TestResultContract.EXTRA_COLUMN_VO2MAX))));
        textRating.setText(cursor.getString(cursor.getColumnIndex(TestResultContract.EXTRA_COLUMN_RATING)));
    }

    @Override
    public void notifyDataSetChanged() {
        loadSettings();
        super.notifyDataSetChanged();
    }

    @Override
    public void changeCursor(Cursor cursor) {
        loadSettings();
        super.changeCursor(cursor);
    }

    private void loadSettings() {
        mWeightSystem = Settings.getInstance(mContext).getWeightSystem();
    }
}
