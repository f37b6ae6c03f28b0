package com.quavotec.cooperTest.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;

import com.quavotec.cooperTest.AppTestCase;
import com.quavotec.cooperTest.provider.testresult.TestResultContract;
import com.quavotec.cooperTest.services.MainService.ServiceState;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class MainServiceTest extends AppTestCase {
    private final List<Bundle> mStates = new ArrayList<Bundle>();
    private final List<Bundle> mOtherStates = new ArrayList<Bundle>();
    private ServiceController<MainService> mService;
    private int mStartId = 0;

    private static ResultReceiver recorder(final List<Bundle> states) {
        return new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                states.add(resultData);
            }
        };
    }

    @Before
    public void startService() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2940, 0));
        mService = Robolectric.buildService(MainService.class).create();
        MainService.registerListener(app(), recorder(mStates), 1);
        deliver();
    }

    /**
     * Runs the service with the intents sent to it, as the system would.
     */
    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            mService.withIntent(intent).startCommand(0, ++mStartId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        app().startService(new Intent(action, null, app(), MainService.class));
        deliver();
    }

    private Bundle last() {
        return mStates.get(mStates.size() - 1);
    }

    private ServiceState state() {
        return (ServiceState) last().getSerializable(MainService.EXTRA_STATE);
    }

    private void fix(double latitude) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setAccuracy(3);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int savedRuns() {
        Cursor cursor = app().getContentResolver().query(TestResultContract.getContentUri(app()), null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void playsOnlyFromIdleAndStopsOnlyFromPlaying() {
        assertEquals(ServiceState.IDLE, state());
        send(MainService.ACTION_STOP);
        assertEquals(1, mStates.size());

        send(MainService.ACTION_PLAY);
        assertEquals(ServiceState.PLAYING, state());
        long startingTime = last().getLong(MainService.EXTRA_STARTING_TIME);
        send(MainService.ACTION_PLAY);
        assertEquals(2, mStates.size());

        send(MainService.ACTION_STOP);
        assertEquals(ServiceState.STOPPED, state());
        assertEquals(startingTime, last().getLong(MainService.EXTRA_STARTING_TIME));
        send(MainService.ACTION_PLAY);
        assertEquals(ServiceState.STOPPED, state());
        assertEquals(3, mStates.size());
    }

    @Test
    public void distanceCountsOnlyWhilePlaying() {
        fix(0);
        assertTrue(last().getBoolean(MainService.EXTRA_GPS_READY));
        fix(0.001);
        assertEquals(0f, last().getFloat(MainService.EXTRA_TOTAL_DISTANCE), 0f);

        send(MainService.ACTION_PLAY);
        fix(0.002);
        float distance = last().getFloat(MainService.EXTRA_TOTAL_DISTANCE);
        assertEquals(111.3f, distance, 1f);

        send(MainService.ACTION_STOP);
        int notified = mStates.size();
        fix(0.003);
        assertEquals(notified, mStates.size());
        assertEquals(distance, last().getFloat(MainService.EXTRA_TOTAL_DISTANCE), 0f);
    }

    @Test
    public void withoutSoundAndSaveItStopsAtTwelveMinutesAndKeepsNoResult() {
        settings().setSound(false);
        settings().setSave(false);
        send(MainService.ACTION_PLAY);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(720000 - 1));
        assertEquals(ServiceState.PLAYING, state());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(ServiceState.STOPPED, state());
        assertEquals(0, savedRuns());
    }

    @Test
    public void listenersAreKeptByIdUntilUnregistered() {
        MainService.registerListener(app(), recorder(mOtherStates), 1);
        MainService.registerListener(app(), recorder(mOtherStates), -1);
        deliver();
        assertTrue(mOtherStates.isEmpty());

        MainService.registerListener(app(), recorder(mOtherStates), 2);
        deliver();
        assertEquals(1, mOtherStates.size());
        MainService.unregisterListener(app(), 2);
        send(MainService.ACTION_PLAY);
        assertEquals(1, mOtherStates.size());
        assertEquals(ServiceState.PLAYING, state());
    }
}
