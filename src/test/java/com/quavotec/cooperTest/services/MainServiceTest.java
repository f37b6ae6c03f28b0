/*
 * Drives MainService with start intents and records each state bundle it sends to registered
 * ResultReceivers. startService registers recorder(mStates) under id 1 and runs the service, so
 * the list already holds the idle state. send starts the service with an action and runs it, and
 * fix advances time 3 s before feeding a GPS fix. last() and state() read the newest bundle.
 */
package com.quavotec.cooperTest.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.quavotec.cooperTest.AppTestCase;
import com.quavotec.cooperTest.services.MainService.ServiceState;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainServiceTest extends AppTestCase {
    private final List<Bundle> mStates = new ArrayList<Bundle>();
    private final List<Bundle> mOtherStates = new ArrayList<Bundle>();

    private static ResultReceiver recorder(final List<Bundle> states) {
        // The receiver has no handler, and each bundle it is given is appended to the list passed
        // in.
        return new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                states.add(resultData);
            }
        };
    }

    @Before
    public void startService() {
        hostRunsGps();
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // Registering sends the current state at once, which is why state() already reads IDLE.
        MainService.registerListener(app(), recorder(mStates), 1);
        runService();
    }

    private void send(String action) {
        app().startService(new Intent(action, null, app(), MainService.class));
        runService();
    }

    private Bundle last() {
        return mStates.get(mStates.size() - 1);
    }

    private ServiceState state() {
        return (ServiceState) last().getSerializable(MainService.EXTRA_STATE);
    }

    private static void fix(double latitude) {
        advance(3000);
        feed(gpsFix(latitude));
    }

    @Test
    public void playsOnlyFromIdleAndStopsOnlyFromPlaying() {
        assertEquals(ServiceState.IDLE, state());
        // STOP from idle sends nothing, so one bundle remains.
        send(MainService.ACTION_STOP);
        assertEquals(1, mStates.size());

        send(MainService.ACTION_PLAY);
        assertEquals(ServiceState.PLAYING, state());
        long startingTime = last().getLong(MainService.EXTRA_STARTING_TIME);
        // A second PLAY while playing sends nothing.
        send(MainService.ACTION_PLAY);
        assertEquals(2, mStates.size());

        send(MainService.ACTION_STOP);
        assertEquals(ServiceState.STOPPED, state());
        // Stopping keeps the run's starting time.
        assertEquals(startingTime, last().getLong(MainService.EXTRA_STARTING_TIME));
        send(MainService.ACTION_PLAY);
        assertEquals(ServiceState.STOPPED, state());
        // Stopped early, the run is neither saved nor announced when the 12 minutes end.
        advance(722940);
        // No bundle follows the stop, and the speech engine was never asked to speak.
        assertEquals(3, mStates.size());
        assertEquals(0, savedRuns());
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().isEmpty());
    }

    @Test
    public void distanceCountsOnlyWhilePlaying() {
        // Two fixes before PLAY make GPS ready but add no distance.
        fix(0);
        assertTrue(last().getBoolean(MainService.EXTRA_GPS_READY));
        fix(0.001);
        assertEquals(0f, last().getFloat(MainService.EXTRA_TOTAL_DISTANCE), 0f);

        send(MainService.ACTION_PLAY);
        // The first fix while playing counts from the fix already held, 0.001° of latitude away:
        // about 111 m, within 1 m.
        fix(0.002);
        float distance = last().getFloat(MainService.EXTRA_TOTAL_DISTANCE);
        assertEquals(111.3f, distance, 1f);

        send(MainService.ACTION_STOP);
        int notified = mStates.size();
        // After STOP, a new fix sends no bundle, so the last total stays.
        fix(0.003);
        assertEquals(notified, mStates.size());
        assertEquals(distance, last().getFloat(MainService.EXTRA_TOTAL_DISTANCE), 0f);
    }

    @Test
    public void withoutSoundAndSaveItStopsAtTwelveMinutesAndKeepsNoResult() {
        settings().setSound(false);
        settings().setSave(false);
        send(MainService.ACTION_PLAY);

        // Without the 2.94 s countdown sound the run stops at exactly 720000 ms; 1 ms earlier it
        // is still playing.
        advance(720000 - 1);
        assertEquals(ServiceState.PLAYING, state());
        advance(1);
        assertEquals(ServiceState.STOPPED, state());
        assertEquals(0, savedRuns());
    }

    @Test
    public void listenersAreKeptByIdUntilUnregistered() {
        // Neither a second listener under the taken id 1 nor one under -1 gets a state. mStates
        // still sees PLAYING below, so the repeated id 1 did not replace the first listener.
        MainService.registerListener(app(), recorder(mOtherStates), 1);
        MainService.registerListener(app(), recorder(mOtherStates), -1);
        runService();
        assertTrue(mOtherStates.isEmpty());

        // A new id gets the current state at once, and after id 2 is unregistered, PLAY reaches
        // only listener 1.
        MainService.registerListener(app(), recorder(mOtherStates), 2);
        runService();
        assertEquals(1, mOtherStates.size());
        MainService.unregisterListener(app(), 2);
        send(MainService.ACTION_PLAY);
        assertEquals(1, mOtherStates.size());
        assertEquals(ServiceState.PLAYING, state());
    }
}
