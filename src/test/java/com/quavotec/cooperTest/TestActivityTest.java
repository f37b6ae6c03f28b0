/*
 * Drives the run screen end to end under Robolectric while MainService handles the intents the
 * screen sends it. Each case opens TestActivity and answers its text-to-speech data check, then
 * feeds it clicks, GPS fixes, simulated time and room messages. openTestScreen has to come first
 * because the screen asks for the speech check as soon as it is set up. startTheTest builds on it
 * to reach the playing state through the warm-up question and the GPS-ready dialog. The room cases
 * build raw message bytes with frame, concat and number and read the results back from the runner
 * list rows.
 */
package com.quavotec.cooperTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.quavotec.cooperTest.fragments.DialogSimpleMessage;
import com.quavotec.cooperTest.provider.testresult.TestResultContract;
import com.quavotec.cooperTest.services.MainService;
import com.quavotec.cooperTest.util.Settings;
import com.quavotec.cooperTest.widgets.DigitalClock;
import com.quavotec.cooperTestLite.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;

public class TestActivityTest extends AppTestCase {
    /**
     * First byte of a room message: a MSG_START frame from the owner makes an invited screen ask
     * MainService to play, and MSG_POSITION carries a runner's position and an optional distance.
     */
    private static final byte MSG_START = 0;
    private static final byte MSG_POSITION = 1;

    private TestActivity mActivity;

    /**
     * Opens the screen and answers the text-to-speech data check, as the system would.
     */
    private void openTestScreen(Intent intent) throws Exception {
        // setup() runs create, start and resume, but the speech-data check may not be queued yet
        // when it returns, so the next line polls until an activity-for-result is waiting.
        mActivity = Robolectric.buildActivity(TestActivity.class, intent).setup().get();
        waitFor(() -> shadowOf(mActivity).peekNextStartedActivityForResult() != null);
        Intent check = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
        // Answering PASS keeps the install offer from appearing; the missing-speech-data case
        // takes the FAIL path instead.
        shadowOf(mActivity).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        // runService lets MainService handle what the screen has sent it, the same pairing send()
        // uses in MainServiceTest with startService.
        runService();
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /**
     * Start > warmed up > waits for the GPS fix > "GPS is ready" > start. Returns when the service
     * started to play.
     */
    private long startTheTest() throws Exception {
        openTestScreen(null);
        // The first Start click asks about warming up, and runService after OK lets the service
        // begin waiting for a fix.
        mActivity.findViewById(R.id.button_start).performClick();
        DialogSimpleMessage question = shownDialog(mActivity);
        assertEquals(mActivity.getString(R.string.question_warmed_up_10_mins), dialogMessage(question));
        clickDialog(question, R.id.button_ok);
        runService();

        // This fix at latitude 0 makes GPS ready and is also the point the run's distance is
        // measured from. The ready dialog appears asynchronously, so waitFor polls for it instead
        // of asserting at once.
        feed(gpsFix(0));
        waitFor(() -> shownDialog(mActivity) != null
                && mActivity.getString(R.string.msg_gps_is_ready).equals(dialogMessage(shownDialog(mActivity))));
        clickDialog(shownDialog(mActivity), R.id.button_ok);
        // Taken before runService, so the returned time is the moment OK was clicked; callers add
        // 722940 ms to it to find when the run ends.
        long playedAt = SystemClock.elapsedRealtime();
        runService();
        return playedAt;
    }

    @Before
    public void host() {
        setProfile("Bob", 25, CooperTestFactory.Gender.MALE);
        hostRunsGps();
    }

    @Test
    public void twelveMinuteTestCountsDistanceWhilePlayingAndSavesTheResult() throws Exception {
        long playedAt = startTheTest();
        DigitalClock clock = (DigitalClock) mActivity.findViewById(R.id.digital_clock);
        // While playing, the clock is visible and counts down, and the footer buttons are hidden.
        assertEquals(View.VISIBLE, clock.getVisibility());
        assertEquals(DigitalClock.Mode.COUNT_DOWN, clock.getMode());
        assertEquals(View.GONE, mActivity.findViewById(R.id.footer_button_container).getVisibility());

        // Back while running asks first.
        mActivity.onBackPressed();
        DialogSimpleMessage confirm = shownDialog(mActivity);
        assertEquals(mActivity.getString(R.string.msg_confirm_stopping_test), dialogMessage(confirm));
        clickDialog(confirm, R.id.button_cancel);
        assertFalse(mActivity.isFinishing());

        // 3 s is past the 2.94 s countdown sound, so the clock must be running by now.
        advance(3000);
        assertTrue(clock.isRunning());
        // The fixes are 0.001° of latitude apart and 3 s apart, giving legs of roughly 111 m each.
        Location a = gpsFix(0.001);
        feed(a);
        advance(3000);
        Location b = gpsFix(0.002);
        feed(b);
        // The expected total includes the leg from gpsFix(0), the last fix fed before play, so
        // counting picks up from the fix already held when play began. Two legs of about 111 m
        // make a little over 220 m.
        float distance = gpsFix(0).distanceTo(a) + a.distanceTo(b);
        // %,.0f rounds to whole meters and groups thousands, so the total shows as a whole number
        // followed by "meters".
        assertEquals(String.format("%,.0f meters", distance), text(R.id.text_distance));

        // 12 minutes and the 2.94 s countdown sound after the start, it stops by itself.
        advance(playedAt + 722940 - 1 - SystemClock.elapsedRealtime());
        assertEquals(0, savedRuns());
        advance(1);
        assertEquals(1, savedRuns());
        Cursor cursor = app().getContentResolver().query(TestResultContract.getContentUri(app()), null, null, null, null);
        cursor.moveToFirst();
        // The saved distance is the float total cast to int, so the fraction is cut off, not
        // rounded.
        assertEquals((int) distance, cursor.getInt(cursor.getColumnIndex(TestResultContract.COLUMN_DISTANCE)));
        cursor.close();

        // After the automatic stop the clock stays on screen, not running, with its base at the
        // current time.
        assertFalse(clock.isRunning());
        assertEquals(View.VISIBLE, clock.getVisibility());
        assertEquals(SystemClock.elapsedRealtime(), clock.getBase());
    }

    @Test
    public void imperialUnitsShowTheDistanceInFeet() throws Exception {
        settings().setWeightSystem(Settings.WeightSystem.IMPERIAL);
        startTheTest();
        advance(3000);
        feed(gpsFix(0.001));
        // Imperial divides meters by 0.3048, so a leg of about 111 m shows as about 364 feet.
        assertEquals(String.format("%,.0f feet", gpsFix(0).distanceTo(gpsFix(0.001)) / 0.3048), text(R.id.text_distance));
    }

    @Test
    public void cancellingTheGpsWaitStopsTheServiceAndLeaves() throws Exception {
        // No fix is ever fed here, so 500 ms after the warm-up answer the screen is still waiting
        // for GPS.
        openTestScreen(null);
        mActivity.findViewById(R.id.button_start).performClick();
        clickDialog(shownDialog(mActivity), R.id.button_ok);
        advance(500);

        // The latest dialog is the GPS wait; cancelling it finishes the screen and stops
        // MainService.
        ShadowDialog.getLatestDialog().cancel();
        waitFor(() -> mActivity.isFinishing());
        assertEquals(MainService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void missingSpeechDataOffersTheInstallAndToastsWhenItCannot() throws Exception {
        // Built without openTestScreen so the speech check can be answered with FAIL.
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
        mActivity = controller.get();
        waitFor(() -> shadowOf(mActivity).peekNextStartedActivityForResult() != null);
        shadowOf(mActivity).receiveResult(shadowOf(mActivity).getNextStartedActivityForResult().intent,
                TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
        // The offer is looked for only after a pause and resume, and the test relies on the screen
        // showing it by then.
        controller.pause().resume();

        DialogSimpleMessage offer = shownDialog(mActivity);
        assertEquals(mActivity.getString(R.string.msg_confirm_installing_tts_data), dialogMessage(offer));
        // checkActivities(true) makes Robolectric throw ActivityNotFoundException when no activity
        // resolves a started intent, so the install request fails and the screen shows the toast
        // instead.
        shadowOf(app()).checkActivities(true);
        clickDialog(offer, R.id.button_ok);
        assertEquals(mActivity.getString(R.string.msg_sorry_cound_not_install_tts_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInSubmitsUnsyncedResultsToTheLeaderboard() throws Exception {
        settings().setPremium(true);
        saveRun(2000);
        saveRun(2500);
        openTestScreen(null);

        // A single New Room click signs in, and signing in submits the saved results.
        mActivity.findViewById(R.id.button_new_room).performClick();
        // Both runs are inserted with sync=0; waitFor polls until none remain, and the finally
        // block closes each cursor even if getCount throws.
        waitFor(() -> {
            Cursor cursor = app().getContentResolver().query(TestResultContract.getContentUri(app()), null, "sync=0", null, null);
            try {
                return cursor.getCount() == 0;
            } finally {
                cursor.close();
            }
        });
    }

    private ListView runners() {
        return (ListView) mActivity.findViewById(R.id.list);
    }

    private String runnerStatus(int row) {
        // Inflates a fresh row with no recycled view each call, so it always reflects the current
        // data.
        View view = runners().getAdapter().getView(row, null, runners());
        return ((TextView) view.findViewById(R.id.text_status)).getText().toString();
    }

    private int runnerIcon(int row) {
        View view = runners().getAdapter().getView(row, null, runners());
        // The resource id the name's left compound drawable was created from tells the owner icon
        // from the plain runner icon.
        return shadowOf(((TextView) view.findViewById(R.id.text_name)).getCompoundDrawables()[0]).getCreatedFromResId();
    }

    /**
     * Builds the id followed by the parts, with a comma byte between parts. The length check adds
     * a separator only once a part is already in place: frame(MSG_POSITION, number(3),
     * number(1200)) gives {1, 3, ',', 0x04, 0xB0}. An empty first part would leave the length at 1
     * and drop the next separator, but number() never returns an empty array.
     */
    private static byte[] frame(byte id, byte[]... parts) {
        byte[] message = {id};
        for (byte[] part : parts) {
            if (message.length > 1) message = concat(message, new byte[]{','});
            message = concat(message, part);
        }
        return message;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    private static byte[] number(long value) {
        // Big-endian two's complement with the fewest bytes: 3 is {3}, 0 is {0}, 1200 is {0x04,
        // 0xB0}, and 128 needs {0x00, 0x80} to keep the sign bit clear.
        return BigInteger.valueOf(value).toByteArray();
    }

    @Test
    public void ownerCreatesARoomAndSeesTheOtherRunners() throws Exception {
        settings().setPremium(true);
        openTestScreen(null);
        mActivity.findViewById(R.id.button_new_room).performClick();
        // The first click signs in, as in the sign-in case; the second opens the player picker
        // answered below.
        mActivity.findViewById(R.id.button_new_room).performClick();

        Intent select = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        Intent chosen = new Intent().putStringArrayListExtra(Games.EXTRA_PLAYER_IDS,
                new ArrayList<String>(Arrays.asList("ann", "joe")));
        shadowOf(mActivity).receiveResult(select, Activity.RESULT_OK, chosen);
        waitFor(() -> runners().getAdapter().getCount() == 2);

        // With two runners chosen, the owner can start but cannot open another room.
        assertTrue(mActivity.findViewById(R.id.button_start).isEnabled());
        assertFalse(mActivity.findViewById(R.id.button_new_room).isEnabled());
        View first = runners().getAdapter().getView(0, null, runners());
        assertEquals("ann", ((TextView) first.findViewById(R.id.text_name)).getText().toString());
        assertEquals(R.drawable.ic_runner, runnerIcon(0));
        assertEquals(mActivity.getString(R.string.text_not_ready), runnerStatus(0));

        // Statuses seen in these cases: position 1 shows ready, 2 watching, 3 running and 4
        // finished, and running or finished rows add the distance in meters. The test expects
        // p_1's message on row 0 and p_2's on row 1.
        mActivity.onRealTimeMessageReceived(new RealTimeMessage("p_1", frame(MSG_POSITION, number(3), number(1200))));
        mActivity.onRealTimeMessageReceived(new RealTimeMessage("p_2", frame(MSG_POSITION, number(1))));
        waitFor(() -> runnerStatus(0).equals(mActivity.getString(R.string.running) + " - 1200m"));
        assertEquals(mActivity.getString(R.string.ready), runnerStatus(1));
    }

    /**
     * Invitations (signs in) > Invitations > the inbox answers with the coach's invitation.
     */
    private void joinTheCoachsRoom() throws Exception {
        mActivity.findViewById(R.id.button_show_invitations).performClick();
        mActivity.findViewById(R.id.button_show_invitations).performClick();
        Intent inbox = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        shadowOf(mActivity).receiveResult(inbox, Activity.RESULT_OK,
                new Intent().putExtra(Multiplayer.EXTRA_INVITATION, new Invitation("coach")));
        waitFor(() -> runners().getAdapter().getCount() == 1);
    }

    @Test
    public void invitedRunnerJoinsAndStartsWithTheOwner() throws Exception {
        settings().setPremium(true);
        openTestScreen(null);
        feed(gpsFix(0));
        joinTheCoachsRoom();
        // The only row is the coach, with the room-owner icon, and an invited runner cannot start.
        assertEquals(R.drawable.ic_runner_room_owner, runnerIcon(0));
        assertFalse(mActivity.findViewById(R.id.button_start).isEnabled());

        // A MSG_START frame with no parts makes the screen start MainService with ACTION_PLAY, and
        // the owner's row then shows running at 0 m.
        mActivity.onRealTimeMessageReceived(new RealTimeMessage("p_0", frame(MSG_START)));
        Intent play = shadowOf(app()).getNextStartedService();
        assertEquals(MainService.ACTION_PLAY, play.getAction());
        waitFor(() -> runnerStatus(0).equals(mActivity.getString(R.string.running) + " - 0m"));
    }

    @Test
    public void roomMessagesCarryDistanceOnlyWhenRunningOrStopped() throws Exception {
        settings().setPremium(true);
        openTestScreen(null);
        joinTheCoachsRoom();

        // The private joiner is reached by reflection. The byte[][] is cast to Object so invoke
        // takes it as one argument instead of spreading it as its varargs array.
        Method concat = TestActivity.class.getDeclaredMethod("gameServices_concatRealtimeMessages", byte[][].class);
        concat.setAccessible(true);
        byte[] stopped = (byte[]) concat.invoke(mActivity, (Object) new byte[][]{number(4), number(2400)});
        // number(4) is {4} and number(2400) is {0x09, 0x60}, so 4 bytes means one comma between
        // them and no id byte, which the next line prepends.
        assertEquals(4, stopped.length);
        mActivity.onRealTimeMessageReceived(new RealTimeMessage("p_0", concat(new byte[]{MSG_POSITION}, stopped)));
        waitFor(() -> runnerStatus(0).equals(mActivity.getString(R.string.finished) + " - 2400m"));

        // Position 2 carries no distance: a second part is ignored and the last distance stays.
        mActivity.onRealTimeMessageReceived(new RealTimeMessage("p_0", frame(MSG_POSITION, number(2), number(99))));
        waitFor(() -> runnerStatus(0).equals(mActivity.getString(R.string.watching)));
        // Back at position 3, the row shows the 2400 m kept from before.
        mActivity.onRealTimeMessageReceived(new RealTimeMessage("p_0", frame(MSG_POSITION, number(3))));
        waitFor(() -> runnerStatus(0).equals(mActivity.getString(R.string.running) + " - 2400m"));

        // Empty and id-only messages change nothing.
        mActivity.onRealTimeMessageReceived(new RealTimeMessage("p_0", new byte[0]));
        mActivity.onRealTimeMessageReceived(new RealTimeMessage("p_0", new byte[]{MSG_POSITION}));
        // Nothing is polled for here, so idle() lets queued work run before checking that the row
        // kept its state.
        idle();
        assertEquals(mActivity.getString(R.string.running) + " - 2400m", runnerStatus(0));

        // 300 m is {0x01, ','}: the separator's value inside the distance is kept.
        mActivity.onRealTimeMessageReceived(new RealTimeMessage("p_0", frame(MSG_POSITION, number(3), number(300))));
        waitFor(() -> runnerStatus(0).equals(mActivity.getString(R.string.running) + " - 300m"));
    }
}
