/*
 * Checks how the results list shows a saved run. Each case saves runs through the shared helpers,
 * builds TestResultActivity and reads the text views of the first row once the adapter has data.
 */
package com.quavotec.cooperTest;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavotec.cooperTest.util.Settings;
import com.quavotec.cooperTestLite.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TestResultActivityTest extends AppTestCase {

    private static View firstRow(TestResultActivity activity) throws Exception {
        final ListView list = (ListView) activity.findViewById(R.id.list);
        // The list fills asynchronously, so this polls until the adapter has a row and then
        // inflates row 0 with no recycled view.
        waitFor(() -> list.getAdapter().getCount() > 0);
        return list.getAdapter().getView(0, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void savedRunShowsDateDistanceVo2AndRatingText() throws Exception {
        setProfile("Bob", 25, CooperTestFactory.Gender.MALE);
        saveRun(2450);

        View row = firstRow(Robolectric.buildActivity(TestResultActivity.class).setup().get());
        // saveRun stamps the current time, so the date equals now as Settings formats it.
        assertEquals(Settings.formatDate(System.currentTimeMillis()), text(row, R.id.text_date));
        assertEquals("2450m", text(row, R.id.text_distance));
        // 43.49 matches the Cooper estimate (2450 − 504.9) / 44.73 ≈ 43.486, shown to two
        // decimals.
        assertEquals("43.49", text(row, R.id.text_vo2));
        assertEquals(app().getString(R.string.above_average), text(row, R.id.text_rating));
    }

    @Test
    public void imperialUnitsAndAnUnsetProfileShowNoRating() throws Exception {
        settings().setWeightSystem(Settings.WeightSystem.IMPERIAL);
        saveRun(1000);

        View row = firstRow(Robolectric.buildActivity(TestResultActivity.class).setup().get());
        // 1000 / 0.3048 ≈ 3280.84 feet shows as 3280, so the fraction is cut off rather than
        // rounded, with f as the unit.
        assertEquals("3280f", text(row, R.id.text_distance));
        // No profile is set, and the provider gives no rating without one, so the rating text is
        // empty.
        assertEquals("", text(row, R.id.text_rating));
    }

    @Test
    public void noRunsShowTheEmptyView() {
        TestResultActivity activity = Robolectric.buildActivity(TestResultActivity.class).setup().get();
        assertEquals(activity.findViewById(R.id.empty_view), ((ListView) activity.findViewById(R.id.list)).getEmptyView());
    }
}
