/*
 * Checks CooperTestFactory.getRating at the edges of every age band for both genders, against the
 * tables below, and calcVo2Max at two distances.
 */
package com.quavotec.cooperTest;

import static com.quavotec.cooperTest.CooperTestFactory.Rating.ABOVE_AVERAGE;
import static com.quavotec.cooperTest.CooperTestFactory.Rating.AVERAGE;
import static com.quavotec.cooperTest.CooperTestFactory.Rating.BELOW_AVERAGE;
import static com.quavotec.cooperTest.CooperTestFactory.Rating.EXCELLENT;
import static com.quavotec.cooperTest.CooperTestFactory.Rating.POOR;
import static com.quavotec.cooperTest.CooperTestFactory.Rating.UNDEFINED;
import static org.junit.Assert.assertEquals;

import com.quavotec.cooperTest.CooperTestFactory.Gender;

import org.junit.Test;

public class CooperTestFactoryTest {

    /**
     * Each row: youngest and oldest age of a band, then the excellent, above-average, average and
     * below-average thresholds.
     */
    private static final int[][] FEMALE = {
            {13, 14, 2000, 1900, 1600, 1500},
            {15, 16, 2100, 2000, 1700, 1600},
            {17, 20, 2300, 2100, 1800, 1700},
            {21, 29, 2700, 2200, 1800, 1500},
            {30, 39, 2500, 2000, 1700, 1400},
            {40, 49, 2300, 1900, 1500, 1200},
            {50, 120, 2200, 1700, 1400, 1100},
    };
    /**
     * Same layout as FEMALE; the male bands split at 19/20 where the female ones split at 20/21.
     */
    private static final int[][] MALE = {
            {13, 14, 2700, 2400, 2200, 2100},
            {15, 16, 2800, 2500, 2300, 2200},
            {17, 19, 3000, 2700, 2500, 2300},
            {20, 29, 2800, 2400, 2200, 1600},
            {30, 39, 2700, 2300, 1900, 1500},
            {40, 49, 2500, 2100, 1700, 1400},
            {50, 120, 2400, 2000, 1600, 1300},
    };

    /**
     * Stepping by oldest minus youngest tests just the two end ages, such as 13 and 14 or 50 and
     * 120, then passes the oldest; a row with equal ages would make the step zero and never end.
     */
    private static void assertBandEdges(Gender gender, int[][] table) {
        for (int[] band : table) {
            for (int age = band[0]; age <= band[1]; age += band[1] - band[0]) {
                String where = gender + " " + age;
                // Each threshold is the lowest distance of its rating, and only distances above
                // the first are excellent: for a 13-year-old woman 2001 is excellent, 2000 and
                // 1900 above average, 1899 down to 1600 average, 1599 down to 1500 below average,
                // 1499 poor.
                assertEquals(where, EXCELLENT, CooperTestFactory.getRating(gender, age, band[2] + 1));
                assertEquals(where, ABOVE_AVERAGE, CooperTestFactory.getRating(gender, age, band[2]));
                assertEquals(where, ABOVE_AVERAGE, CooperTestFactory.getRating(gender, age, band[3]));
                assertEquals(where, AVERAGE, CooperTestFactory.getRating(gender, age, band[3] - 1));
                assertEquals(where, AVERAGE, CooperTestFactory.getRating(gender, age, band[4]));
                assertEquals(where, BELOW_AVERAGE, CooperTestFactory.getRating(gender, age, band[4] - 1));
                assertEquals(where, BELOW_AVERAGE, CooperTestFactory.getRating(gender, age, band[5]));
                assertEquals(where, POOR, CooperTestFactory.getRating(gender, age, band[5] - 1));
            }
            // A negative distance still rates poor.
            assertEquals(POOR, CooperTestFactory.getRating(gender, band[0], -1));
        }
        // Age 12 lies below every band, so the rating is undefined even for 5000.
        assertEquals(UNDEFINED, CooperTestFactory.getRating(gender, 12, 5000));
    }

    @Test
    public void femaleBandEdges() {
        assertBandEdges(Gender.FEMALE, FEMALE);
    }

    @Test
    public void maleBandEdges() {
        assertBandEdges(Gender.MALE, MALE);
    }

    @Test
    public void vo2MaxFromDistance() {
        assertEquals(42.37, CooperTestFactory.calcVo2Max(2400), 0.005);
        // Both values fit (distance − 504.9) / 44.73; for 2400 that is 1895.1 / 44.73 ≈ 42.368,
        // within the 0.005 allowed.
        assertEquals(-504.9 / 44.73, CooperTestFactory.calcVo2Max(0), 1e-9);
    }
}
