/*
 * Binds one row of a testing-runner cursor into item_testing_runner: the runner's name, with an
 * icon that marks whether the runner owns the room, and a status line derived from the position
 * column. Running and stopped rows also show the distance, in feet or meters according to the
 * cached weight-system setting. As in the test-result adapter, that setting is re-read from
 * Settings whenever the cursor is changed or the data set is notified as changed.
 */
package com.quavotec.cooperTest.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;
import android.widget.TextView;

import com.quavotec.cooperTest.provider.BaseProviderConstants;
import com.quavotec.cooperTest.provider.testingrunner.TestingRunnerContract;
import com.quavotec.cooperTest.util.Measurement;
import com.quavotec.cooperTest.util.Settings;
import com.quavotec.cooperTestLite.R;

public class TestingRunnerAdapter extends ResourceCursorAdapter {
    private Settings.WeightSystem mWeightSystem;
    private final Context mContext;

    public TestingRunnerAdapter(Context context) {
        // Starts with no cursor and no flags, so rows appear only after changeCursor.
        super(context, R.layout.item_testing_runner, null, 0);
        mContext = context;
        loadSettings();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView textName = (TextView) view.findViewById(R.id.text_name);
        TextView textStatus = (TextView) view.findViewById(R.id.text_status);

        // Read once up front, because both the status switch and the running/stopped label test
        // it.
        int position = cursor.getInt(cursor.getColumnIndex(TestingRunnerContract.COLUMN_POSITION));

        textName.setText(cursor.getString(cursor.getColumnIndex(TestingRunnerContract.COLUMN_RUNNER_NAME)));

        // The room-owner flag is stored as an int boolean. A value matching neither constant
        // leaves whatever drawable the reused row view already had.
        switch (cursor.getInt(cursor.getColumnIndex(TestingRunnerContract.COLUMN_ROOM_OWNER))) {
            case BaseProviderConstants.INT_BOOL_FALSE:
                textName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_runner, 0, 0, 0);
                break;
            case BaseProviderConstants.INT_BOOL_TRUE:
                textName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_runner_room_owner, 0, 0, 0);
                break;
        }

        // position: 0 not ready, 1 ready, 2 watching, 3 running, 4 finished, 5 declined
        switch (position) {
            case TestingRunnerContract.POSITION_NOT_READY:
                textStatus.setText(R.string.text_not_ready);
                break;
            case TestingRunnerContract.POSITION_READY:
                textStatus.setText(R.string.ready);
                break;
            case TestingRunnerContract.POSITION_WATCHING:
                textStatus.setText(R.string.watching);
                break;
            case TestingRunnerContract.POSITION_RUNNING:
            // Running and stopped rows share the distance display. Only the label differs, and it
            // is chosen by testing position again.
            case TestingRunnerContract.POSITION_STOPPED:
                String title_progress;
                if (position == TestingRunnerContract.POSITION_RUNNING) {
                    title_progress = context.getString(R.string.running);
                } else {
                    title_progress = context.getString(R.string.finished);
                }
                // Distance is stored in whole meters. For imperial it is converted and then
                // truncated to whole feet by the int cast.
                int distance = cursor.getInt(cursor.getColumnIndex(TestingRunnerContract.COLUMN_DISTANCE));
                switch (mWeightSystem) {
                    case IMPERIAL:
                        distance = (int) Measurement.metersToFeet(distance);
                        // Produces the label, a dash and the number with its unit symbol, such as
                        // "<running label> - 2400" followed by the feet symbol.
                        textStatus.setText(String.format("%s - %d%s", title_progress, distance, Measurement.UNIT_FEET_SYMBOL));
                        break;
                    case METRIC:
                        textStatus.setText(String.format("%s - %d%s", title_progress, distance, Measurement.UNIT_METERS_SYMBOL));
                        break;
                    // Any other setting value clears the status text.
                    default:
                        textStatus.setText(null);
                }
                break;
            // A position matching none of these cases leaves the status text the reused view
            // already held.
            case TestingRunnerContract.POSITION_DECLINED:
                textStatus.setText(R.string.declined);
                break;
        }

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
