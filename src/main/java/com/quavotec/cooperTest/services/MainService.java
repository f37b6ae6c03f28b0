/*
 * Runs a timed Cooper test as a started service. onCreate takes a wake lock, prepares the
 * countdown clip and beep, starts GPS updates and, if sound is on, TextToSpeech; handleCommand
 * adds or removes ResultReceiver listeners and starts or stops the run. play records the start
 * time and posts a delayed stop to HandlerEx, which then stops, may insert the distance through
 * the test result provider, and speaks minute and end messages. LocationListenerImpl sums distance
 * while PLAYING, pushes state to listeners on every fix and announces laps. State only moves IDLE,
 * PLAYING, STOPPED, so one instance runs at most one test.
 */
package com.quavotec.cooperTest.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.SparseArray;

import com.quavotec.cooperTest.CooperTestFactory;
import com.quavotec.cooperTest.provider.testresult.TestResultContract;
import com.quavotec.cooperTest.util.Measurement;
import com.quavotec.cooperTest.util.Settings;
import com.quavotec.cooperTestLite.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainService extends Service implements TextToSpeech.OnInitListener {

    public enum ServiceState {
        IDLE,
        PLAYING,
        STOPPED
    }

    private static final String CLASSNAME = MainService.class.getName();

    public static final String ACTION_REGISTER_LISTENER =
            CLASSNAME + ".register_listener";

    public static final String ACTION_UNREGISTER_LISTENER =
            CLASSNAME + ".unregister_listener";

    public static final String ACTION_PLAY =
            CLASSNAME + ".play";

    public static final String ACTION_STOP =
            CLASSNAME + ".stop";

    /**
     * Listener entries are keyed by the caller-chosen id in EXTRA_LISTENER_ID, which must be 0 or
     * more.
     */
    public static final String EXTRA_LISTENER = CLASSNAME + ".listener";

    public static final String EXTRA_LISTENER_ID = CLASSNAME + ".listener_id";

    /**
     * Keys of the Bundle that notifyState sends to each listener.
     */
    public static final String EXTRA_STATE = CLASSNAME + ".state";

    public static final String EXTRA_STARTING_TIME = CLASSNAME + ".starting_time";

    public static final String EXTRA_ENDING_TIME = CLASSNAME + ".ending_time";

    public static final String EXTRA_GPS_READY = CLASSNAME + ".gps_ready";

    public static final String EXTRA_TOTAL_DISTANCE = CLASSNAME + ".total_distance";

    public static final int AUDIO_PLAYER_STREAM_TYPE = AudioManager.STREAM_MUSIC;

    /**
     * A lap announcement fires each time the total distance passes a multiple of this.
     */
    public static final int LAP_LENGTH = 400; // meters

    private TextToSpeech mTts;

    private PowerManager.WakeLock mWakeLock;

    private Settings mSettings;

    private LocationManager mLocationManager;

    /**
     * Keyed by listener id; a second registration with the same id is ignored.
     */
    private final SparseArray<ResultReceiver> mListeners = new SparseArray<ResultReceiver>();

    private final LocationListenerImpl mLocationListener = new LocationListenerImpl();

    private ServiceState mState = ServiceState.IDLE;

    private final HandlerEx mHandler = new HandlerEx();

    private MediaPlayer mMediaPlayer;

    private SoundPool mSoundPool;

    private int mSoundIdBeepSeconds;

    /**
     * Both hold SystemClock.elapsedRealtime values and stay 0 until play and stop set them.
     */
    private long mStartingTime = 0;

    private long mEndingTime = 0;

    /**
     * Length of the countdown sound played before the test, 0 without sound.
     */
    private long mCountdownDuration = 0;

    /**
     * Meters summed from Location.distanceTo between consecutive fixes.
     */
    private float mTotalDistance = 0;

    private boolean mTtsIsReady = false;

    /**
     * Number of laps already announced, so each lap is spoken once.
     */
    private int mLapCount = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; clients talk to the service only through startService intents and
        // ResultReceiver callbacks.
        return null;
    }

    @Override
    public void onCreate() {
        @SuppressWarnings("ResourceType")
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CLASSNAME);
        // Held without a timeout until onDestroy, so the CPU, GPS callbacks and timed messages
        // keep running with the screen off.
        mWakeLock.acquire();

        mSettings = Settings.getInstance(this);

        mMediaPlayer = MediaPlayer.create(this, R.raw.ready_set_go);
        mMediaPlayer.setAudioStreamType(AUDIO_PLAYER_STREAM_TYPE);

        // The beep is loaded now so it can loop as soon as the countdown clip ends.
        mSoundPool = new SoundPool(127, AudioManager.STREAM_MUSIC, 0);
        mSoundIdBeepSeconds = mSoundPool.load(this, R.raw.beep_seconds, 1);

        this.mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Updates start at creation rather than in play, so a first fix can set lastLocation and
        // GPS readiness can be reported before the run begins; distance is not added until
        // PLAYING.
        this.mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                mSettings.getLocationListenerMinTime(),
                mSettings.getLocationListenerMinDistance(),
                this.mLocationListener);

        if (mSettings.isSound()) {
            // onInit arrives asynchronously; until it succeeds mTtsIsReady is false and every
            // spoken message is skipped, including the minute speaker if play comes first.
            mTts = new TextToSpeech(this, this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);

        // START_STICKY may restart the service with a null intent, which handleCommand ignores.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }
        } catch (Throwable t) {
            Log.e(CLASSNAME, null, t);
        }

        try {
            if (mSoundPool != null) {
                mSoundPool.unload(mSoundIdBeepSeconds);
                mSoundPool.release();
            }
        } catch (Throwable t) {
            Log.e(CLASSNAME, null, t);
        }

        this.mLocationManager.removeUpdates(this.mLocationListener);

        if (mTts != null) {
            mTts.shutdown();
        }

        // Drops pending stop and minute messages so none runs after destruction.
        this.mHandler.removeCallbacksAndMessages(null);

        if (this.mWakeLock.isHeld()) {
            this.mWakeLock.release();
        }

        super.onDestroy();
    }

    /**
     * Called to signal the completion of the TextToSpeech engine
     * initialization
     */
    @Override
    public void onInit(int status) {
        switch (status) {
            case TextToSpeech.SUCCESS:
                List<Locale> locales = new ArrayList<Locale>();
                // The device locale is tried first unless the default_values resource is true,
                // then US English; the first language that is neither missing nor unsupported is
                // kept.
                if (!getResources().getBoolean(R.bool.default_values)) {
                    locales.add(getResources().getConfiguration().locale);
                }
                locales.add(Locale.US);
                for (Locale locale : locales) {
                    int result = mTts.setLanguage(locale);
                    if ((result != TextToSpeech.LANG_MISSING_DATA)
                            && (result != TextToSpeech.LANG_NOT_SUPPORTED)) {
                        mTtsIsReady = true;
                        break;
                    }
                }
                break;

            default:
                Log.d(CLASSNAME, "\t Could not initialize TextToSpeech.");
                break;
        }
    }

    private void handleCommand(Intent intent) {
        if (intent == null) {
            return;
        }

        if (ACTION_REGISTER_LISTENER.equals(intent.getAction())) {
            // A missing id defaults to -1, and the intent is then ignored.
            int id = intent.getIntExtra(EXTRA_LISTENER_ID, -1);
            if (id >= 0) {
                if (mListeners.indexOfKey(id) < 0) {
                    ResultReceiver listener = intent.getParcelableExtra(EXTRA_LISTENER);
                    mListeners.put(id, listener);
                    // A new listener gets the current state at once rather than waiting for the
                    // next change.
                    notifyState(listener);
                }
            }
        } else if (ACTION_UNREGISTER_LISTENER.equals(intent.getAction())) {
            int id = intent.getIntExtra(EXTRA_LISTENER_ID, -1);
            if (id >= 0) {
                int index = mListeners.indexOfKey(id);
                if (index >= 0) {
                    mListeners.removeAt(index);
                }
            }
        } else if (ACTION_PLAY.equals(intent.getAction())) {
            // PLAY is honoured only from IDLE and STOP only from PLAYING, so repeated commands do
            // nothing.
            if (mState == ServiceState.IDLE) {
                play();
                notifyState();
            }
        } else if (ACTION_STOP.equals(intent.getAction())) {
            if (mState == ServiceState.PLAYING) {
                stop();
                notifyState();
            }
        }
    }

    private void play() {
        if (mState != ServiceState.PLAYING) {
            final boolean soundIsOn = mSettings.isSound();
            // INTRO_TIME_IN_MILLIS is the length of the "ready, set, go" announcement
            mCountdownDuration = soundIsOn ? CooperTestFactory.INTRO_TIME_IN_MILLIS : 0;
            // The stop alarm counts from now, so the countdown is added and the run after it lasts
            // TEST_TIME milliseconds.
            final long testDuration = CooperTestFactory.TEST_TIME + mCountdownDuration;

            if (soundIsOn) {
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // Cleared first so stop and onDestroy do not release the finished player
                        // again.
                        mMediaPlayer = null;

                        try {
                            mediaPlayer.release();
                        } catch (Throwable t) {
                            Log.e(CLASSNAME, null, t);
                        }

                        AudioManager am = (AudioManager) getSystemService(
                                Context.AUDIO_SERVICE);
                        int maxVol = am.getStreamMaxVolume(AUDIO_PLAYER_STREAM_TYPE);
                        int vol = am.getStreamVolume(AUDIO_PLAYER_STREAM_TYPE);
                        // Plays the beep at the stream's relative volume, e.g. level 7 of 15 gives
                        // about 0.47; Math.max avoids division by zero, and loop -1 repeats the
                        // beep until stop releases the pool.
                        float volume = vol * 1.0f / Math.max(1, maxVol);

                        mSoundPool.play(mSoundIdBeepSeconds, volume, volume, 90, -1, 1.0f);
                    }
                });

                mMediaPlayer.start();
            } else {
                try {
                    // Without sound the clip is never played, so it is released at once.
                    mMediaPlayer.release();
                } catch (Throwable t) {
                    Log.e(CLASSNAME, null, t);
                }
                mMediaPlayer = null;
            }

            // Taken before the announcement ends, so later elapsed times subtract the countdown
            // duration.
            this.mStartingTime = SystemClock.elapsedRealtime();
            mState = ServiceState.PLAYING;

            mHandler.setupAlarmToStopTest(testDuration);
            if (mTtsIsReady) {
                // The first minute message comes 60 seconds after the countdown ends.
                mHandler.startMinutesSpeaker(mCountdownDuration);
            }
        }
    }

    private void stop() {
        if (mState == ServiceState.STOPPED) {
            return;
        }

        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } catch (Throwable t) {
            Log.e(CLASSNAME, null, t);
        }

        // Nulled after release so the check in onDestroy skips it.
        if (mSoundPool != null) {
            mSoundPool.unload(mSoundIdBeepSeconds);
            mSoundPool.release();
            mSoundPool = null;
        }

        mLocationManager.removeUpdates(mLocationListener);

        // An early stop drops the pending stop and minute messages, so the run is neither saved
        // nor announced.
        mHandler.removeCallbacksAndMessages(null);

        this.mEndingTime = SystemClock.elapsedRealtime();

        mState = ServiceState.STOPPED;
    }

    private void notifyState(ResultReceiver listener) {
        Bundle data = new Bundle();
        data.putSerializable(EXTRA_STATE, mState);
        data.putLong(EXTRA_STARTING_TIME, mStartingTime);
        data.putLong(EXTRA_ENDING_TIME, mEndingTime);
        // True once any fix has arrived, even before the run starts.
        data.putBoolean(EXTRA_GPS_READY, mLocationListener.lastLocation != null);
        data.putFloat(EXTRA_TOTAL_DISTANCE, mTotalDistance);

        // The result code is always 0; receivers read everything from the Bundle.
        listener.send(0, data);
    }

    private void notifyState() {
        for (int i = 0; i < mListeners.size(); ++i) {
            ResultReceiver listener = mListeners.valueAt(i);
            notifyState(listener);
        }
    }

    private class HandlerEx extends Handler {

        private static final int MSG_STOP_TEST = 0;
        private static final int MSG_SPEAK_MINUTES_PASSED = 1;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_STOP_TEST: {
                    // Stopping first removes GPS updates and pending messages, so the distance
                    // saved below is final.
                    stop();

                    if (mSettings.isSave()) {
                        ContentValues values = new ContentValues();
                        // Only the distance is stored, truncated to whole meters; the other
                        // columns take their table defaults.
                        values.put(TestResultContract.COLUMN_DISTANCE, (int) mTotalDistance);

                        getContentResolver().insert(TestResultContract.getContentUri(MainService.this),
                                values);
                    }

                    if (mTtsIsReady) {
                        String msg_test_done = getString(R.string.msg_test_done);
                        // QUEUE_FLUSH drops any lap or minute message still queued.
                        mTts.speak(msg_test_done, TextToSpeech.QUEUE_FLUSH, null);
                    }

                    notifyState();
                    break;
                }

                case MSG_SPEAK_MINUTES_PASSED: {
                    // Example: 125000 ms elapsed with sound gives (125000 - 2940) / 60000 = 2 minutes.
                    int ms_passed = (int) (SystemClock.elapsedRealtime() - mStartingTime
                            - mCountdownDuration);
                    int min_passed = ms_passed / (60 * 1000);
                    if (min_passed > 0) {
                        String msg_min_passed = getResources().getQuantityString(
                                R.plurals.pmsg_minutes_passed,
                                min_passed,
                                min_passed);
                        mTts.speak(msg_min_passed, TextToSpeech.QUEUE_ADD, null);
                    }
                    // Rescheduled while fewer than 11 whole minutes have passed, so at most
                    // minutes 1 to 11 are spoken; each delay counts from this message, while the
                    // minute count comes from the clock.
                    if (min_passed < 11) {
                        sendEmptyMessageDelayed(MSG_SPEAK_MINUTES_PASSED, 60 * 1000);
                    }

                    break;
                }
            }
        }

        public void setupAlarmToStopTest(long duration) {
            sendEmptyMessageDelayed(MSG_STOP_TEST, duration);
        }

        public void startMinutesSpeaker(long delay) {
            sendEmptyMessageDelayed(MSG_SPEAK_MINUTES_PASSED, 60 * 1000 + delay);
        }
    }

    private class LocationListenerImpl implements LocationListener {

        Location lastLocation = null;

        @Override
        public void onLocationChanged(Location location) {
            // The first fix only sets a baseline; since lastLocation updates in every state, the
            // first segment of a run starts from the last fix before play.
            if (lastLocation != null) {
                if (mState == ServiceState.PLAYING) {
                    mTotalDistance += location.distanceTo(lastLocation);
                }
            }

            lastLocation = location;
            notifyState();

            checkToSpeakOutCurrentLap();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        private void checkToSpeakOutCurrentLap() {
            if (mTtsIsReady) {
                // Example: 820 m gives floor(820 / 400) = 2 laps; if a single fix crosses two
                // laps, only the newest is announced.
                int lapCount = (int) Math.floor(mTotalDistance / LAP_LENGTH);
                if (lapCount > mLapCount) {
                    mLapCount = lapCount;

                    // Time since the countdown ended; e.g. 95000 ms gives 1 minute and 35 seconds
                    // below.
                    long milliseconds = SystemClock.elapsedRealtime() - mStartingTime
                            - mCountdownDuration;

                    int minutes = (int) (milliseconds / 60000);
                    int seconds = (int) (milliseconds / 1000 - minutes * 60);

                    // The spoken distance is the lap boundary, not the measured total: 2 laps say
                    // 800 meters.
                    int distance = mLapCount * LAP_LENGTH;

                    String distance_unit = null;
                    switch (mSettings.getWeightSystem()) {
                        case METRIC:
                            distance_unit = getResources().getQuantityString(R.plurals.meters,
                                    distance);
                            break;

                        case IMPERIAL:
                            // In imperial mode the lap distance is converted to feet and truncated
                            // to an int.
                            distance = (int) Measurement.metersToFeet(distance);
                            distance_unit = getResources().getQuantityString(R.plurals.feet,
                                    distance);
                            break;
                    }

                    String s_minutes = getResources().getQuantityString(R.plurals.minutes, minutes);
                    String s_seconds = getResources().getQuantityString(R.plurals.seconds, seconds);

                    String msg = getString(R.string.pmsg_notification_each_lap,
                            distance, distance_unit, minutes, s_minutes, seconds, s_seconds);
                    // Replaces any speech still queued.
                    mTts.speak(msg, TextToSpeech.QUEUE_FLUSH, null);
                }
            }
        }
    }

    public static void start(Context context) {
        // If the service is not running this creates it, so the wake lock and GPS updates begin,
        // but handleCommand does nothing without an action.
        context.startService(new Intent(context, MainService.class));
    }

    public static void startToPlay(Context context) {
        context.startService(new Intent(ACTION_PLAY, null, context, MainService.class));
    }

    /**
     * The id must be 0 or more, and an id already registered is ignored by the service.
     */
    public static void registerListener(Context context, ResultReceiver listener, int listener_id) {
        Intent intent = new Intent(ACTION_REGISTER_LISTENER, null, context, MainService.class);
        intent.putExtra(EXTRA_LISTENER, listener);
        intent.putExtra(EXTRA_LISTENER_ID, listener_id);

        context.startService(intent);
    }

    public static void unregisterListener(Context context, int listener_id) {
        Intent intent = new Intent(ACTION_UNREGISTER_LISTENER, null, context, MainService.class);
        intent.putExtra(EXTRA_LISTENER_ID, listener_id);

        context.startService(intent);
    }
}
