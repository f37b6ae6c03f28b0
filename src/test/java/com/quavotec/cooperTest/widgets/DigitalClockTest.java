/*
 * Checks DigitalClock's count-down mode, its width as the digits change, and when it stops and
 * completes. Widths are measured unconstrained. The assertions take 24 px per digit and 12 px for
 * the colon, so width tells how many digits are shown.
 */
package com.quavotec.cooperTest.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.View;

import com.quavotec.cooperTest.AppTestCase;

import org.junit.Test;

public class DigitalClockTest extends AppTestCase {
    /**
     * Counts calls of the listener set by countDownClock; each case gets a fresh instance, so it
     * starts at zero.
     */
    private int mCompleted = 0;

    private DigitalClock countDownClock() {
        DigitalClock clock = new DigitalClock(app());
        clock.setMode(DigitalClock.Mode.COUNT_DOWN);
        clock.setEventListener(src -> mCompleted++);
        return clock;
    }

    private static int measuredWidth(DigitalClock clock) {
        clock.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return clock.getMeasuredWidth();
    }

    @Test
    public void countsDownToItsBaseAndCompletesOnce() {
        DigitalClock clock = countDownClock();
        // Passing true starts the clock at once.
        clock.setBase(SystemClock.elapsedRealtime() + 12 * 60 * 1000, true);
        assertTrue(clock.isRunning());
        // "12:00" takes four digits and a colon, "9:59" three.
        assertEquals(4 * 24 + 12, measuredWidth(clock));
        // After 2:01 of 12:00, 9:59 remains, and one digit fewer narrows the clock by 24 px.
        advance(2 * 60 * 1000 + 1000);
        assertEquals(3 * 24 + 12, measuredWidth(clock));

        // 121000 + 598000 = 719000 ms leaves 1 s. Another 1.2 s passes the base, fires the
        // listener once and stops the clock.
        advance(10 * 60 * 1000 - 2000);
        assertEquals(0, mCompleted);
        advance(1200);
        assertEquals(1, mCompleted);
        assertFalse(clock.isRunning());
        advance(5000);
        assertEquals(1, mCompleted);
    }

    @Test
    public void stoppingFreezesTheClock() {
        DigitalClock clock = countDownClock();
        clock.setBase(SystemClock.elapsedRealtime() + 60 * 1000, true);
        advance(1000);
        // Moving the base to now and stopping leaves a three-digit display, and a stopped clock
        // never reports completion, even two minutes later.
        clock.setBase(SystemClock.elapsedRealtime(), true);
        clock.stop();

        assertFalse(clock.isRunning());
        assertEquals(3 * 24 + 12, measuredWidth(clock));
        advance(120 * 1000);
        assertEquals(0, mCompleted);

        // A mode change stops a running clock at the time it showed: counting up, "10:00".
        DigitalClock up = new DigitalClock(app());
        up.start();
        advance(10 * 60 * 1000);
        up.setMode(DigitalClock.Mode.COUNT_DOWN);
        assertFalse(up.isRunning());
        assertEquals(4 * 24 + 12, measuredWidth(up));
    }
}
