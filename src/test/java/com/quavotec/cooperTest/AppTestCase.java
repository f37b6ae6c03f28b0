/*
 * Base for the app's Robolectric tests: static helpers reach the current Application and its
 * Settings, play the host's part for GPS and media, drive MainService from recorded start intents,
 * feed GPS fixes, move the main looper's clock, read and write saved runs, and find and click
 * DialogSimpleMessage dialogs. Most helpers end by idling the main looper, so work the app posted
 * there has run before the test checks it. The only instance state is the service controller and
 * its start id, and JUnit builds a new instance for each test.
 */
package com.quavotec.cooperTest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.quavotec.cooperTest.fragments.DialogSimpleMessage;
import com.quavotec.cooperTest.provider.testresult.TestResultContract;
import com.quavotec.cooperTest.services.MainService;
import com.quavotec.cooperTest.util.Settings;
import com.quavotec.cooperTestLite.R;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Runs each test in Robolectric with the app's own Application, and drops the Settings singleton
 * afterwards, since the next test gets a new Application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Built on the first start intent and reused, so later intents reach the same MainService
     * instance.
     */
    private ServiceController<MainService> mService;
    /**
     * Pre-incremented before each startCommand, so the first command gets start id 1.
     */
    private int mStartId = 0;

    @After
    public void dropSettings() throws Exception {
        // Reflection on the private static field; if it is renamed, getDeclaredField throws in
        // every test's teardown.
        Field instance = Settings.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Goes through getInstance on each call, so after dropSettings it binds to the current test's
     * Application.
     */
    protected static Settings settings() {
        return Settings.getInstance(app());
    }

    /**
     * Gender is stored as the enum's id.
     */
    protected static void setProfile(String name, int age, CooperTestFactory.Gender gender) {
        settings().setProfileName(name);
        settings().setProfileAge(age);
        settings().setProfileGender(gender.id);
    }

    /**
     * The host's part for MainService: a targetSdk-22 install holds the location permission, GPS
     * is on, and the countdown sound lasts 2.94 s.
     */
    protected static void hostRunsGps() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Applies to every data source, with zero preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2940, 0));
    }

    /**
     * Robolectric only records startService: run MainService with each intent the app sent.
     */
    protected void runService() {
        Intent intent;
        // Each call takes one recorded intent, so the loop also delivers any start the service
        // itself records while handling one.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (mService == null) mService = Robolectric.buildService(MainService.class).create();
            mService.withIntent(intent).startCommand(0, ++mStartId);
        }
        idle();
    }

    /**
     * Only latitude is set, longitude stays 0, accuracy is 3 m, and both the wall clock and
     * elapsed-realtime stamps are current, so the fix reads as fresh.
     */
    protected static Location gpsFix(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setAccuracy(3);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * The shadow hands the fix to registered listeners; idle then runs whatever they posted.
     */
    protected static void feed(Location location) {
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    /**
     * Moves the main looper's clock forward, running each task that comes due on the way.
     */
    protected static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Inserts a row holding only the distance column.
     */
    protected static void saveRun(int distance) {
        ContentValues values = new ContentValues();
        values.put(TestResultContract.COLUMN_DISTANCE, distance);
        app().getContentResolver().insert(TestResultContract.getContentUri(app()), values);
    }

    protected static int savedRuns() {
        Cursor cursor = app().getContentResolver().query(TestResultContract.getContentUri(app()), null, null, null, null);
        // The cursor is closed even if getCount throws.
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * Runs what is due now on the main looper without moving its clock.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, while background tasks (loaders, the app's
     * AsyncTasks) finish on their own threads.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds with 10 ms sleeps, so about five seconds of wall time before the last
        // check.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        // One last check, failing the test with this message if the condition still does not hold.
        assertTrue("condition not met in time", condition.call());
    }

    /**
     * The newest DialogSimpleMessage shown on the activity, or null.
     */
    protected static DialogSimpleMessage shownDialog(FragmentActivity activity) {
        idle();
        DialogSimpleMessage found = null;
        // When the manager returns no list, no dialog is found.
        if (activity.getSupportFragmentManager().getFragments() != null) {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                // Later matches overwrite earlier ones, so the last in list order wins; fragments
                // no longer added are skipped.
                if (f instanceof DialogSimpleMessage && f.isAdded()) found = (DialogSimpleMessage) f;
            }
        }
        return found;
    }

    /**
     * Needs the dialog showing, since getDialog supplies the window that holds text_message.
     */
    protected static String dialogMessage(DialogSimpleMessage dialog) {
        return ((TextView) dialog.getDialog().findViewById(R.id.text_message)).getText().toString();
    }

    protected static void clickDialog(DialogSimpleMessage dialog, int buttonId) {
        View button = dialog.getDialog().findViewById(buttonId);
        button.performClick();
        // Lets posted work from the click, such as a dismissal or a started activity, run before
        // the test checks.
        idle();
    }
}
