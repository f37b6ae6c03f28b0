/*
 * Runs a timed running test on screen and links it with other runners through Google Play Games
 * real-time rooms. MainService reports state, GPS readiness and distance to a ResultReceiver,
 * which updates the distance text, the clock and the messages sent to peers. Peer messages and
 * room callbacks are written as rows of TestingRunnerContract, and a CursorLoader feeds those rows
 * to the runner list, so the provider table is the state that network code and UI share. After
 * sign-in a Handler loop rebroadcasts this device's position every one to three seconds, and
 * unsynced results are submitted to a leaderboard. initialize must clear the table and register
 * with the service before the loader starts.
 */
package com.quavotec.cooperTest;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.google.example.games.basegameutils.BaseGameActivity;
import com.quavotec.cooperTest.adapter.TestingRunnerAdapter;
import com.quavotec.cooperTest.fragments.DialogSimpleMessage;
import com.quavotec.cooperTest.provider.BaseProviderConstants;
import com.quavotec.cooperTest.provider.testingrunner.TestingRunnerContract;
import com.quavotec.cooperTest.provider.testresult.TestResultContract;
import com.quavotec.cooperTest.services.MainService;
import com.quavotec.cooperTest.util.Dlg;
import com.quavotec.cooperTest.util.Loaders;
import com.quavotec.cooperTest.util.LoadingDialog;
import com.quavotec.cooperTest.util.Measurement;
import com.quavotec.cooperTest.util.Settings;
import com.quavotec.cooperTest.widgets.DigitalClock;
import com.quavotec.cooperTestLite.R;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TestActivity extends BaseGameActivity implements LoaderManager.LoaderCallbacks<Cursor>,
		RoomUpdateListener, RealTimeMessageReceivedListener, RoomStatusUpdateListener,
		OnInvitationReceivedListener {

	/**
	 * Used as the log tag for every Log.e call here.
	 */
	private static final String CLASSNAME = TestActivity.class.getName();

	/**
	 * Each loader callback checks this id, so no other loader can swap the adapter's cursor.
	 */
	private final static int ID_LOADER_DATA = Loaders.genId();

	/**
	 * Request codes are routed in onActivityResult; the purchase result is accepted and then
	 * ignored.
	 */
	private static final int REQ_PURCHASE_PREMIUM = 1;
	private static final int REQ_CHECK_TTS_DATA = 2;
	private static final int REQ_SELECT_INVITATION = 3;
	private static final int REQ_SELECT_OPPONENTS = 4;
	
	/**
	 * A message is one type byte plus a payload. START has no payload. POSITION carries a position
	 * code, then optionally GAME_MSG_SEPARATOR and a distance, each as BigInteger.toByteArray
	 * bytes, e.g. a distance of 2400 is {0x09, 0x60}.
	 */
	private static final byte GAME_MSG_START = 0;
	private static final byte GAME_MSG_POSITION = 1;
	private static final byte GAME_MSG_SEPARATOR = ',';
	
	/**
	 * Used to register the ResultReceiver with MainService and to unregister it again in
	 * onDestroy.
	 */
	private final int mIdServiceListener = Loaders.genId();
	
	/**
	 * Created and loaded on the background thread in initialize, then unloaded and released in
	 * onDestroy.
	 */
	private SoundPool mSoundPool;

	private Settings mSettings;

	private ListView mListViewRunners;

	private TextView mTextDistance;

	private DigitalClock mDigitalClock;

	private TestingRunnerAdapter mTestingRunnerAdapter;

	private int mSoundIdEndingBeep;

	private View mViewFooterButtonContainer;

	/**
	 * When true, onDestroy skips unregistering the service listener.
	 */
	private boolean mUserExits = false;

	/**
	 * Set in onActivityResult when the TTS check fails and consumed in onResumeFragments. A
	 * fragment dialog committed before fragments resume can fail with a state-loss error.
	 */
	private boolean mConfirmUserToInstallTtsData = false;

	private Button mBtnStart;

	private Settings.WeightSystem mWeightSystem;

	private Button mBtnNewRoom;

	private Button mBtnShowInvitations;

	/**
	 * The last state MainService reported. It gates back-press confirmation, incoming invitations,
	 * the start button and the kind of periodic broadcast.
	 */
	private MainService.ServiceState mServiceState = MainService.ServiceState.IDLE;

	/**
	 * Written by the service receiver and polled every 200 ms by the GPS wait loop in startTest.
	 */
	private boolean mGpsIsReady = false;

	/**
	 * Distance in meters as reported by the service; it is truncated to int before it is sent to
	 * peers.
	 */
	private double mTotalDistance = 0;

	/**
	 * The current room, or null outside one. Most room callbacks replace it with the Room instance
	 * they receive.
	 */
	private Room mRoom;

	/**
	 * Non-null only while a blocking progress dialog is up. onInvitationReceived treats that as
	 * busy and dismisses invitations.
	 */
	private ProgressDialog mProgressDialog;

	private final GameServicesStatsUpdater mGameServicesStatsUpdater = new GameServicesStatsUpdater();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// These game-helper settings are applied before super.onCreate, where BaseGameActivity
		// sets up its helper. Zero auto sign-in attempts means sign-in only starts from the room
		// and invitation buttons.
		enableDebugLog(true);
		setRequestedClients(CLIENT_GAMES);
		getGameHelper().setMaxAutoSignInAttempts(0);
		
		super.onCreate(savedInstanceState);
		// Keeps the display awake while the clock runs.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_test);
		
		// show ad
		CooperTestApplication.getInstance().showAd();

		mSettings = Settings.getInstance(this);
		mWeightSystem = mSettings.getWeightSystem();
		mTextDistance = (TextView) findViewById(R.id.text_distance);
		mBtnStart = (Button) findViewById(R.id.button_start);
		mBtnNewRoom = (Button) findViewById(R.id.button_new_room);
		mBtnShowInvitations = (Button) findViewById(R.id.button_show_invitations);
		mDigitalClock = (DigitalClock) findViewById(R.id.digital_clock);
		mListViewRunners = (ListView) findViewById(R.id.list);
		mViewFooterButtonContainer = findViewById(R.id.footer_button_container);

		mTestingRunnerAdapter = new TestingRunnerAdapter(this);
		mListViewRunners.setAdapter(mTestingRunnerAdapter);
		
		mBtnStart.setOnClickListener(mBtnStartOnClickListener);
		mBtnNewRoom.setOnClickListener(mBtnNewRoomOnClickListener);
		mBtnShowInvitations.setOnClickListener(mBtnShowInvitationsOnClickListener);
		mListViewRunners.setEmptyView(findViewById(R.id.empty_view));
		
		// Continues asynchronously, so the loader and the sound pool are not ready when onCreate
		// returns.
		initialize();
	}

	@Override
	public void onBackPressed() {
		// Outside PLAYING the activity stops the service and leaves at once. During a run the user
		// must confirm first.
		if (mServiceState != MainService.ServiceState.PLAYING) {
			stopTestByUser();
			mUserExits = true;
			super.onBackPressed();
		} else {
			DialogSimpleMessage.newInstance()
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.confirm)
					.setMessage(R.string.msg_confirm_stopping_test)
					.setTitleButtonCancel(android.R.string.cancel)
					.setButtonOkOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							stopTestByUser();
							finish();
						}
					})
					.show(getSupportFragmentManager());
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only the TTS check, invitation and opponent requests are handled here. Unknown codes go
		// to the base class, which handles its own sign-in results.
		switch (requestCode) {
		case REQ_CHECK_TTS_DATA:
			switch (resultCode) {
			// Any result other than PASS, including a cancelled check, triggers the install prompt
			// on the next resume.
			case TextToSpeech.Engine.CHECK_VOICE_DATA_PASS:
				break;
			default:
				mConfirmUserToInstallTtsData = true;
				break;
			}
			break;

		case REQ_PURCHASE_PREMIUM:
			break;
			
		case REQ_SELECT_INVITATION:
			if (resultCode == Activity.RESULT_OK) {
				// Leaves any room already joined before accepting the chosen invitation.
				gameServices_leaveCurrentRoom();
				Invitation invitation = data.getExtras().getParcelable(Multiplayer.EXTRA_INVITATION);
				gameServices_joinRoom(invitation.getInvitationId());
			}
			break;
			
		case REQ_SELECT_OPPONENTS:
			if (resultCode == Activity.RESULT_OK) {
				// The dialog is dismissed in onRoomCreated, whatever the status.
				showProgressDialog(R.string.msg_creating_new_room);
				RoomConfig.Builder rcb = gameServices_newRoomBuilder();
				// Passes the player ids chosen in the opponent picker as invitees.
				rcb.addPlayersToInvite(data.getStringArrayListExtra(Games.EXTRA_PLAYER_IDS));
				Games.RealTimeMultiplayer.create(getApiClient(), rcb.build());
			}
			break;
			
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();

		if (mConfirmUserToInstallTtsData) {
			mConfirmUserToInstallTtsData = false;
			confirmUserToInstallTtsData();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {

		// Releases the beep sound and stops the broadcast loop before the room is left.
		mSoundPool.unload(mSoundIdEndingBeep);
		mSoundPool.release();
		mGameServicesStatsUpdater.stop();

		if (!mUserExits) {
			MainService.unregisterListener(this, mIdServiceListener);
		}
		
		// Leaving here makes onLeftRoom clear mRoom if the callback still arrives.
		gameServices_leaveCurrentRoom();
		
		super.onDestroy();
	}
	
	@Override
	public void onSignInFailed() {
		
	}

	@Override
	public void onSignInSucceeded() {
		// Registers invitations only after sign-in, because the call needs a connected API client.
		Games.Invitations.registerInvitationListener(getApiClient(), this);
		
		// A non-empty id means the app was opened from an invitation, so the room is joined
		// instead of uploading results.
		String invitationId = getInvitationId();
		if (TextUtils.isEmpty(invitationId)) {
			gameServices_updateResultsToServer();
		} else {
			gameServices_joinRoom(invitationId);
		}
		
		// Starts periodic broadcasting. The loop sends nothing until mRoom is set.
		mGameServicesStatsUpdater.start();
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Unknown ids get null. The data loader queries every runner row unfiltered.
		return id == ID_LOADER_DATA ? new CursorLoader(this, TestingRunnerContract.getContentUri(this), null, null, null, null) : null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (loader.getId() == ID_LOADER_DATA) {
			mTestingRunnerAdapter.changeCursor(data);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == ID_LOADER_DATA) {
			mTestingRunnerAdapter.changeCursor(null);
		}
	}

	@Override
	public void onJoinedRoom(int status, Room room) {
		dismissProgressDialog();

		// On success the rows are rebuilt and all three buttons disabled. Start can be re-enabled
		// later by gameServices_updateParticipants if this device becomes owner while IDLE.
		if (status == GamesStatusCodes.STATUS_OK) {
			mRoom = room;
			
			gameServices_reloadParticipants();
			
			mBtnStart.setEnabled(false);
			mBtnNewRoom.setEnabled(false);
			mBtnShowInvitations.setEnabled(false);

			mDigitalClock.setVisibility(View.GONE);
			mViewFooterButtonContainer.setVisibility(View.VISIBLE);
		} else {
			mRoom = null;
			Dlg.toast(this, R.string.msg_failed_to_join_room, Toast.LENGTH_LONG);
		}
	}

	@Override
	public void onLeftRoom(int statusCode, String roomId) {
		// Reacts only to the room currently held, so a late callback for an older room changes
		// nothing.
		if (mRoom != null && mRoom.getRoomId().equals(roomId)) {
			mRoom = null;

			// With mRoom now null this only empties the runner table.
			gameServices_reloadParticipants();

			mBtnStart.setEnabled(true);
			mBtnNewRoom.setEnabled(true);
			mBtnShowInvitations.setEnabled(true);
		}
	}

	@Override
	public void onRoomConnected(int status, Room room) {
		mRoom = room;
		gameServices_updateParticipants();
	}

	@Override
	public void onRoomCreated(int status, Room room) {
		dismissProgressDialog();
		
		// The creator may start the test at once. On failure all buttons come back, but mRoom
		// keeps its earlier value.
		switch (status) {
		case GamesStatusCodes.STATUS_OK:
			mRoom = room;
			gameServices_reloadParticipants();
			mBtnStart.setEnabled(true);
			mBtnNewRoom.setEnabled(false);
			mBtnShowInvitations.setEnabled(false);
			break;
		default:
			mBtnStart.setEnabled(true);
			mBtnNewRoom.setEnabled(true);
			mBtnShowInvitations.setEnabled(true);
			Dlg.toast(this, R.string.msg_failed_to_create_room, Toast.LENGTH_LONG);
			break;
		}
	}

	@Override
	public void onRealTimeMessageReceived(RealTimeMessage msg) {
		byte[] msgData = msg.getMessageData();
		// Empty or missing payloads are dropped before the type byte is read.
		if (msgData == null || msgData.length == 0) {
			return;
		}
		
		switch (msgData[0]) {
		case GAME_MSG_START:
			// SYNC
			if (mGpsIsReady) {
				// When GPS is ready the START joins the run. startTest(false) answers with a
				// RUNNING position, not a second START, so the start is not echoed around the
				// room. Otherwise this device only watches.
				startTest(false);
			} else {
				startWatching();
			}
			
			ContentValues values = new ContentValues();
			values.put(TestingRunnerContract.COLUMN_POSITION, TestingRunnerContract.POSITION_RUNNING);
			// The sender's participant id is the row key, so the sender's row is marked running.
			getContentResolver().update(TestingRunnerContract.getContentIdUri(this, msg.getSenderParticipantId()), values, null, null);
			
			break;
		case GAME_MSG_POSITION:
			// Strips the type byte. A POSITION with no payload is ignored.
			byte[] positionData = gameServices_extractData(msgData);
			if (positionData == null) {
				break;
			}
			// A limit of 2 splits only at the first separator, so distance bytes that equal the
			// separator are not split again.
			byte[][] msgs = gameServices_extractRealtimeMessage(positionData, 2);
			if (msgs.length == 0 || msgs[0].length == 0) {
				break;
			}
			
			// Decodes big-endian two's complement, e.g. {0x09, 0x60} gives 2400.
			final int position = new BigInteger(msgs[0]).intValue();
			values = new ContentValues();
			values.put(TestingRunnerContract.COLUMN_POSITION, position);
			
			switch (position) {
			case TestingRunnerContract.POSITION_RUNNING:
			case TestingRunnerContract.POSITION_STOPPED:
				// Distance is stored only for RUNNING or STOPPED, and only when a non-empty second
				// part exists. Other codes update the position alone.
				if (msgs.length == 2 && msgs[1].length > 0) {
					values.put(TestingRunnerContract.COLUMN_DISTANCE, new BigInteger(msgs[1]).intValue());
				}
				break;
			default:
				break;
			}
			
			getContentResolver().update(TestingRunnerContract.getContentIdUri(this, msg.getSenderParticipantId()), values, null, null);
			break;
		default:
			break;
		}
	}

	@Override
	public void onConnectedToRoom(Room room) {
		mRoom = room;
		gameServices_updateParticipants();
	}

	@Override
	public void onDisconnectedFromRoom(Room room) {
		// Leaves the room explicitly but still stores it and refreshes rows until onLeftRoom
		// clears mRoom.
		Games.RealTimeMultiplayer.leave(getApiClient(), this, room.getRoomId());
		
		mRoom = room;
		
		gameServices_updateParticipants();
	}

	@Override
	public void onP2PConnected(String participant) {
		// Refreshes against the room already held, since these callbacks carry no Room.
		gameServices_updateParticipants();
	}

	@Override
	public void onP2PDisconnected(String participant) {
		gameServices_updateParticipants();
	}

	@Override
	public void onPeerDeclined(Room room, List<String> roomParticipant) {
		mRoom = room;
		gameServices_updateParticipants();
	}

	@Override
	public void onPeerInvitedToRoom(Room room, List<String> roomParticipant) {
		mRoom = room;
		gameServices_updateParticipants();
	}

	@Override
	public void onPeerJoined(Room room, List<String> roomParticipant) {
		mRoom = room;
		gameServices_updateParticipants();
	}

	@Override
	public void onPeerLeft(Room room, List<String> roomParticipant) {
		mRoom = room;
		gameServices_updateParticipants();
	}

	@Override
	public void onPeersConnected(Room room, List<String> roomParticipant) {
		mRoom = room;
		gameServices_updateParticipants();
	}

	@Override
	public void onPeersDisconnected(Room room, List<String> roomParticipant) {
		mRoom = room;
		gameServices_updateParticipants();
	}

	@Override
	public void onRoomAutoMatching(Room room) {
		// Stores the room without refreshing rows.
		mRoom = room;
	}

	@Override
	public void onRoomConnecting(Room room) {
		mRoom = room;
		gameServices_updateParticipants();
	}

	@Override
	public void onInvitationReceived(Invitation invitation) {
		// Invitations are dismissed while the clock shows, while a progress dialog is up, or
		// whenever the service is not IDLE. Otherwise the inbox opens rather than the specific
		// invitation.
		if (mDigitalClock.isShown()) {
			Games.RealTimeMultiplayer.dismissInvitation(getApiClient(), invitation.getInvitationId());
		} else if (mProgressDialog != null) {
			Games.RealTimeMultiplayer.dismissInvitation(getApiClient(), invitation.getInvitationId());
		} else {
			switch (mServiceState) {
			case IDLE:
				gameServices_showInvitationDialog();
				break;
			default:
				Games.RealTimeMultiplayer.dismissInvitation(getApiClient(), invitation.getInvitationId());
				break;
			}
		}
	}

	@Override
	public void onInvitationRemoved(String invitationId) {
	}

	private void initialize() {
		new LoadingDialog<Void, Void, Void>(this, false) {
			@SuppressWarnings("deprecation")
			@Override
			protected Void doInBackground(Void... params) {
				
				// Registers before any result can arrive, so the first service update reaches the
				// receiver.
				MainService.registerListener(TestActivity.this, mMainServiceListener, mIdServiceListener);
				
				// Allows up to 127 simultaneous streams on the music stream; a quality of 0 is the
				// default.
				mSoundPool = new SoundPool(127, AudioManager.STREAM_MUSIC, 0);
				mSoundIdEndingBeep = mSoundPool.load(TestActivity.this, R.raw.ending_beep, 1);
				
				// clear data
				getContentResolver().delete(TestingRunnerContract.getContentUri(TestActivity.this), null, null);

				// check TTS data (if needed)
				if (mSettings.isSound()) {
	                Intent checkIntent = new Intent();
	                checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
	                // The check runs only when sound is enabled. Its result arrives in
	                // onActivityResult under REQ_CHECK_TTS_DATA.
	                startActivityForResult(checkIntent, REQ_CHECK_TTS_DATA);
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// The loader starts only after the table is cleared, so the list never shows rows
				// from an earlier session.
				super.onPostExecute(result);

				// prepare data loader
				getSupportLoaderManager().initLoader(ID_LOADER_DATA, null, TestActivity.this);
			}
		}.execute();
	}
	
	// GAME SERVICES -- START
	
	private class GameServicesStatsUpdater extends Handler {

		/**
		 * Guards rescheduling, so stop ends the loop even when a tick is already running.
		 */
		private boolean on = false;
		
		@Override
		public void handleMessage(Message msg) {
			// Clears any queued tick, so at most one pending tick exists even when start and a
			// scheduled tick overlap.
			removeCallbacksAndMessages(null);
			
			if (on) {
				long delayForNextUpdate;

				// In IDLE with the clock shown this sends WATCHING every 3 s; otherwise READY or
				// NOT_READY every second. PLAYING and STOPPED send the position plus the int
				// distance every 3 s.
				switch (mServiceState) {
				case IDLE:
					if (mDigitalClock.isShown()) {
						gameServices_sendMessage(GAME_MSG_POSITION, BigInteger.valueOf(TestingRunnerContract.POSITION_WATCHING).toByteArray());
						delayForNextUpdate = 3 * DateUtils.SECOND_IN_MILLIS;
					} else {
						gameServices_sendMessage(GAME_MSG_POSITION, BigInteger.valueOf((mGpsIsReady ? TestingRunnerContract.POSITION_READY : TestingRunnerContract.POSITION_NOT_READY)).toByteArray());
						delayForNextUpdate = DateUtils.SECOND_IN_MILLIS;
					}
					break;
					
				case PLAYING:
					byte[] data = gameServices_concatRealtimeMessages(BigInteger.valueOf(TestingRunnerContract.POSITION_RUNNING).toByteArray(), BigInteger.valueOf((int) mTotalDistance).toByteArray());
					gameServices_sendMessage(GAME_MSG_POSITION, data);
					
					delayForNextUpdate = 3 * DateUtils.SECOND_IN_MILLIS;
					break;
					
				case STOPPED:
					data = gameServices_concatRealtimeMessages(BigInteger.valueOf(TestingRunnerContract.POSITION_STOPPED).toByteArray(), BigInteger.valueOf((int) mTotalDistance).toByteArray());
					gameServices_sendMessage(GAME_MSG_POSITION, data);
					
					delayForNextUpdate = 3 * DateUtils.SECOND_IN_MILLIS;
					break;
					
				default:
					delayForNextUpdate = 3 * DateUtils.SECOND_IN_MILLIS;
					break;
				}
				
				// Every branch above sets a non-negative delay, so the loop keeps rescheduling
				// while on stays true.
				if (delayForNextUpdate >= 0) {
					sendEmptyMessageDelayed(0, delayForNextUpdate);
				}
			}
		}
		
		public void start() {
			if (!on) {
				on = true;
				// The first tick runs as soon as the main looper handles it; later ticks are
				// delayed.
				sendEmptyMessage(0);
			}
		}
		
		public void stop() {
			if (on) {
				on = false;
				removeCallbacksAndMessages(null);
			}
		}
	}

	/**
	 * Maps the signed-in player to this room's participant id. Returns null with no room or no
	 * player id.
	 */
	private String gameServices_getCurrentParticipantId() {
		String participantId = null;
		
		Room room = mRoom;
		if (room != null) {
			String currentPlayerId = Games.Players.getCurrentPlayerId(getApiClient());
			if (!TextUtils.isEmpty(currentPlayerId)) {
				participantId = room.getParticipantId(currentPlayerId);
			}
		}
		
		return participantId;
	}

	/**
	 * The owner is the lexicographically smallest JOINED participant id, so every device picks the
	 * same owner without exchanging messages, e.g. among "p_2" and "p_1" it picks "p_1". Returns
	 * null when nobody has joined.
	 */
	private String gameServices_getOwnerParticipantId() {
		String ownerId = null;
		
		Room room = mRoom;
		if (room != null) {
			List<String> allParticipantIds = new ArrayList<String>();
			for (Participant p : room.getParticipants()) {
				switch (p.getStatus()) {
				case Participant.STATUS_JOINED:
					allParticipantIds.add(p.getParticipantId());
					break;
				default:
					break;
				}
			}
			
			if (!allParticipantIds.isEmpty()) {
				Collections.sort(allParticipantIds);
				ownerId = allParticipantIds.get(0);
			}
		}
		
		return ownerId;
	}

	private void gameServices_reloadParticipants() {
		// Clears the table first, so a null room leaves the list empty.
		getContentResolver().delete(TestingRunnerContract.getContentUri(this), null, null);
		
		Room room = mRoom;
		if (room != null) {
			String ownerParticipantId = gameServices_getOwnerParticipantId();
			String currentParticipantId = gameServices_getCurrentParticipantId();
			
			ArrayList<Participant> participants = room.getParticipants();
			// Sorts by participant id so rows are inserted in a stable order on every device.
			Collections.sort(participants, new Comparator<Participant>() {
				@Override
				public int compare(Participant lhs, Participant rhs) {
					return lhs.getParticipantId().compareTo(rhs.getParticipantId());
				}
			});
			
			for (Participant participant : participants) {
				String participantId = participant.getParticipantId();
				// This device gets no row of its own. Every other participant starts as NOT_READY
				// until its own broadcast arrives.
				if (!participantId.equals(currentParticipantId)) {
					ContentValues values = new ContentValues();
					values.put(TestingRunnerContract.COLUMN_POSITION, TestingRunnerContract.POSITION_NOT_READY);
					values.put(TestingRunnerContract.COLUMN_ROOM_OWNER, participantId.equals(ownerParticipantId) ? BaseProviderConstants.INT_BOOL_TRUE : BaseProviderConstants.INT_BOOL_FALSE);
					values.put(TestingRunnerContract.COLUMN_RUNNER_ID, participantId);
					values.put(TestingRunnerContract.COLUMN_RUNNER_NAME, participant.getDisplayName());
					
					getContentResolver().insert(TestingRunnerContract.getContentUri(this), values );
				}
			}			
		}
	}

	private void gameServices_updateParticipants() {
		Room room = mRoom;
		if (room != null) {
			// update room owner
			String ownerParticipantId = gameServices_getOwnerParticipantId();
			String currentParticipantId = gameServices_getCurrentParticipantId();			
			// Both ids must be non-empty and equal for this device to own the room.
			boolean isOwner = ( !TextUtils.isEmpty(ownerParticipantId) && ownerParticipantId.equals(currentParticipantId) ); 
			
			// The start button follows ownership only while IDLE, so ownership changes during a
			// run leave it unchanged.
			switch (mServiceState) {
			case IDLE:
				mBtnStart.setEnabled(isOwner);
				break;
			default:
				break;
			}
			
			ContentValues values = new ContentValues();
			
			// Clears the owner flag on all rows, then sets it on the owner's row. If the owner is
			// this device no row matches, so no row is flagged.
			values.put(TestingRunnerContract.COLUMN_ROOM_OWNER, BaseProviderConstants.INT_BOOL_FALSE);
			getContentResolver().update(TestingRunnerContract.getContentUri(this), values, null, null);
			
			if ( !TextUtils.isEmpty(ownerParticipantId) ) {
				values = new ContentValues();
				values.put(TestingRunnerContract.COLUMN_ROOM_OWNER, BaseProviderConstants.INT_BOOL_TRUE);
				getContentResolver().update(TestingRunnerContract.getContentIdUri(this, ownerParticipantId), values, null, null);
			}
			
			// update runner state
			for (Participant p : room.getParticipants()) {
				// Rows of joined participants keep the position they reported. Anyone not JOINED
				// is reset to NOT_READY.
				switch (p.getStatus()) {
				case Participant.STATUS_JOINED:
					continue;
				default:
					values = new ContentValues();
					values.put(TestingRunnerContract.COLUMN_POSITION, TestingRunnerContract.POSITION_NOT_READY);
					getContentResolver().update(TestingRunnerContract.getContentIdUri(this, p.getParticipantId()), values, null, null);
					break;
				}
			}
		}
	}

	private void gameServices_showInvitationDialog() {
        Intent i = Games.Invitations.getInvitationInboxIntent(getApiClient());
        startActivityForResult(i, REQ_SELECT_INVITATION);
    }
	
	private void gameServices_joinRoom(String invitationId) {
	    // The progress dialog is dismissed in onJoinedRoom.
	    showProgressDialog(R.string.msg_joining_room);

	    RoomConfig roomConfig = 
	    		gameServices_newRoomBuilder()
	    			.setInvitationIdToAccept(invitationId)
	    			.build();
	    Games.RealTimeMultiplayer.join(getApiClient(), roomConfig);
	}
	
	private void gameServices_sendMessage(byte id, byte[] data) {
		Room room = mRoom;
		if (room != null && room.getParticipantIds() != null) {
			
			// Frame layout is the id byte followed by the data, e.g. POSITION with {0x09, 0x60}
			// becomes {1, 0x09, 0x60}. A null data array gives a one-byte frame.
			byte[] msg = new byte[(data != null ? data.length : 0) + 1];
			msg[0] = id;
			if (data != null) {
				System.arraycopy(data, 0, msg, 1, data.length);
			}

			String currentPlayerId = Games.Players.getCurrentPlayerId(getApiClient());
			for (String participantId : room.getParticipantIds()) {
				// This device is skipped by comparing player ids. Participants whose getPlayer
				// returns null are still sent the message.
				if (!TextUtils.isEmpty(currentPlayerId)) {
					Player player = room.getParticipant(participantId).getPlayer();
					if (player != null && currentPlayerId.equals(player.getPlayerId())) {
						continue;
					}
				}

				// Errors are caught per recipient, so one failed send does not stop delivery to
				// the rest.
				try {
					Games.RealTimeMultiplayer.sendReliableMessage(getApiClient(), null, msg, room.getRoomId(), participantId);
				} catch (Throwable t) {
					Log.e(CLASSNAME, t.getMessage(), t);
				}
			}
		}
	}

	private byte[] gameServices_extractData(byte[] messageData) {
		byte[] data;
		// Returns null when the frame holds only the type byte, so callers must check for null.
		if (messageData.length <= 1) {
			data = null;
		} else {
			data = new byte[messageData.length - 1];
			System.arraycopy(messageData, 1, data, 0, data.length);
		}
		
		return data;
	}
	
	private void gameServices_leaveCurrentRoom() {
		Room room = mRoom;
		if (room != null) {
			// Any Throwable is logged, so onDestroy and the invitation join go on even if leaving
			// fails.
			try {
				Games.RealTimeMultiplayer.leave(getApiClient(), this, room.getRoomId());
			} catch (Throwable t) {
				Log.e(CLASSNAME, t.getMessage(), t);
			}
		}
	}

	private void gameServices_updateResultsToServer() {
		
		// Does nothing when signed out. The rows stay unsynced until a later sign-in or test stop.
		if (isSignedIn()) {
			new LoadingDialog<Void, String, Void>(this, true, R.string.text_loading) {
				@SuppressWarnings("deprecation")
				@Override
				protected Void doInBackground(Void... params) {
					// Selects rows with sync=0, oldest first by date_created.
					Cursor cursor = getContentResolver().query(TestResultContract.getContentUri(TestActivity.this), new String[] {
							TestResultContract._ID, TestResultContract.COLUMN_DISTANCE
					}, "sync=0", null, "date_created");
					if (cursor != null) {
						try {
							if (cursor.moveToFirst()) {
								publishProgress(getString(R.string.msg_submitting_results));
								
								GoogleApiClient apiClient = getApiClient();
								String leaderboardId = getString(R.string.google_play_game_services_leaderboard_cooper_test);
								int colId = cursor.getColumnIndex(TestResultContract._ID);
								int colDistance = cursor.getColumnIndex(TestResultContract.COLUMN_DISTANCE);
								
								ContentValues values = new ContentValues();
								values.put(TestResultContract.COLUMN_SYNC, TestResultContract.SYNCED);
								
								do {
									// Cancelling between rows leaves the remaining rows unsynced,
									// so the next call submits them.
									if (isCancelled()) return null;
									
									long _id = cursor.getInt(colId);
									int distance = cursor.getInt(colDistance);
									
									Games.Leaderboards.submitScore(apiClient, leaderboardId, distance);

									// update synced state
									getContentResolver().update(TestResultContract.getContentIdUri(TestActivity.this, _id), values, null, null);
								} while (cursor.moveToNext());
							}
						} finally {
							cursor.close();
						}
					}
					
					return null;
				}
				
				@Override
				protected void onProgressUpdate(String... values) {
					updateMessage(values[0]);
				}
			}.execute();
		}
	}

	// GAME SERVICES -- END

	private void confirmUserToInstallTtsData() {
		DialogSimpleMessage.newInstance()
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.info)
				.setMessage(R.string.msg_confirm_installing_tts_data)
				.setTitleButtonCancel(android.R.string.cancel)
				.setTitleButtonOk(R.string.install)
				.setButtonOkOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// open TTS data installation window 
						Intent intent = new Intent();
						intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							// Devices with no installer activity get a toast instead.
							Dlg.toast(TestActivity.this, R.string.msg_sorry_cound_not_install_tts_data, Toast.LENGTH_LONG);
						}
					}
				})
				.show(getSupportFragmentManager());
	}
	
	private void startTest(boolean byUser) {
		// update UI
		mViewFooterButtonContainer.setVisibility(View.GONE);
		// The clock base is set 50 ms past the full test length from now.
		mDigitalClock.setBase(SystemClock.elapsedRealtime() + CooperTestFactory.TEST_TIME + 50);
		mDigitalClock.setVisibility(View.VISIBLE);

		if (mGpsIsReady) {
			// The user's start sends START to every peer. A start caused by a peer's START answers
			// with a RUNNING position instead.
			if (byUser) {
				gameServices_sendMessage(GAME_MSG_START, null);
			} else {
				gameServices_sendMessage(GAME_MSG_POSITION, BigInteger.valueOf(TestingRunnerContract.POSITION_RUNNING).toByteArray());
			}

			MainService.startToPlay(this);
		} else {
			new LoadingDialog<Void, Void, Void>(new ContextThemeWrapper(this, R.style.AppTheme_Dialog_Light), true, R.string.msg_waiting_for_gps) {
				
				@Override
				protected Void doInBackground(Void... params) {
					// Starts the service so GPS can warm up, then polls mGpsIsReady every 200 ms
					// until it is set or the task is cancelled.
					MainService.start(TestActivity.this);

					while (!isCancelled() && !mGpsIsReady) {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							Log.e(CLASSNAME, e.getMessage(), e);
							cancel(true);
							break;
						}
					}
					
					return null;
				}

				@Override
				protected void onCancelled() {
					super.onCancelled();
					// Sends the no-argument cancel callback to the one-argument handler, so both
					// paths stop the service and close the screen.
					onCancelled(null);
				}
				
				@Override
				protected void onCancelled(Void result) {
					stopTestByUser();
					finish();
				}
				
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);

					// A cancel that raced with completion is handled as a cancel.
					if (isCancelled()) {
						onCancelled(result);
					} else {
						DialogSimpleMessage.newInstance()
								.setMessage(R.string.msg_gps_is_ready)
						        .setTitleButtonOk(R.string.start_test)
						        .setButtonOkOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Calls startTest again. mGpsIsReady is now true, so that
										// call takes the ready branch and starts the test.
										startTest(true);
									}
								})
						        .show(getSupportFragmentManager());
					}
				}
			}.execute();
		}
	}
	
	private void startWatching() {
		// A watcher does not run, so the service is stopped and the clock counts locally from now.
		stopService(new Intent(this, MainService.class));
		
		gameServices_sendMessage(GAME_MSG_POSITION, BigInteger.valueOf(TestingRunnerContract.POSITION_WATCHING).toByteArray());
		
		// update UI
		mViewFooterButtonContainer.setVisibility(View.GONE);
		mDigitalClock.setBase(SystemClock.elapsedRealtime() + CooperTestFactory.TEST_TIME);
		mDigitalClock.setVisibility(View.VISIBLE);
		mDigitalClock.start();
	}
	
	private void stopTestByUser() {
		// Sets the flag before stopping the service, so onDestroy skips unregistering the
		// listener.
		mUserExits = true;
		stopService(new Intent(this, MainService.class));
	}

	private void confirmUserToPurchasePremiumFeature() {
		ActivityPremiumPurchasing.startPurchasingPremiumAccount(TestActivity.this, getSupportFragmentManager(), REQ_PURCHASE_PREMIUM);
	}
	
	private RoomConfig.Builder gameServices_newRoomBuilder() {
		// Messages and room status both go to this activity. The builder receives it as the room
		// update listener.
		RoomConfig.Builder roomBuilder = RoomConfig.builder(this);
        roomBuilder.setMessageReceivedListener(this);
        roomBuilder.setRoomStatusUpdateListener(this);
        return roomBuilder;
	}
	
	private byte[] gameServices_concatRealtimeMessages(byte[]... messages) {
		// count bytes
		int len = messages.length - 1;
		for (byte[] msg : messages) {
			len += msg.length;
		}
		
		// concat
		byte[] result = new byte[len];
		int count = 0;
		for (byte[] msg : messages) {
			System.arraycopy(msg, 0, result, count, msg.length);
			count += msg.length;
			
			// put realtime message separator
			if (count < result.length) {
				result[count++] = GAME_MSG_SEPARATOR;
			}
		}
		
		return result;
	}
	
	/**
	 * Splits at the first limit - 1 separators only: the last part, a distance, may hold the
	 * separator's value, e.g. 300 as {0x01, ','}.
	 */
	private byte[][] gameServices_extractRealtimeMessage(byte[] message, int limit) {
		// An empty message yields zero parts, which callers check. A trailing separator adds no
		// empty part: {0x03, ','} yields only {0x03}.
		List<byte[]> result = new ArrayList<byte[]>();
		
		int startIndex = 0;
		while (startIndex < message.length) {
			int separatorIndex = -1;
			for (int i = startIndex; i < message.length && separatorIndex < 0 && result.size() < limit - 1; i++) {
				if (message[i] == GAME_MSG_SEPARATOR) {
					separatorIndex = i;
				}
			}
			
			byte[] msg = Arrays.copyOfRange(message, startIndex, separatorIndex >= 0 ? separatorIndex : message.length);
			result.add(msg);
			
			if (separatorIndex < 0) {
				break;
			} else {
				startIndex = separatorIndex + 1;
			}
		}
		
		return result.toArray(new byte[0][]);
	}

	private boolean showProgressDialog(int msgId) {
		return showProgressDialog(getString(msgId));
	}
	
	private boolean showProgressDialog(CharSequence msg) {
		boolean shown = false;
		
		// Only one dialog exists at a time. A second call returns false and keeps the earlier
		// message.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage(msg);
			mProgressDialog.setIndeterminate(true);
			
			mProgressDialog.show();
			
			shown = true;
		}
		
		return shown;
	}
	
	private void dismissProgressDialog() {
		if (mProgressDialog != null) {
			try {
				mProgressDialog.dismiss();
			} catch (Throwable t) {
				Log.e(CLASSNAME, t.getMessage(), t);
			} finally {
				// The field is cleared in finally, so a failed dismiss does not block later
				// dialogs.
				mProgressDialog = null;
			}
		}
	}

	// CALLBACKS -- START
	
	private final ResultReceiver mMainServiceListener = new ResultReceiver(null) {
		
		@SuppressWarnings("deprecation")
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			// Stores state, readiness and distance for the updater, invitation handling and
			// back-press logic.
			mServiceState = (MainService.ServiceState) resultData.getSerializable(MainService.EXTRA_STATE);
			mGpsIsReady = resultData.getBoolean(MainService.EXTRA_GPS_READY);
			mTotalDistance = resultData.getFloat(MainService.EXTRA_TOTAL_DISTANCE);
			
			switch (mWeightSystem) {
			case IMPERIAL:
				final double feet = Measurement.metersToFeet(mTotalDistance);
				// Formats with grouping and no decimals; the plural form uses the truncated value.
				// For example, in an English locale 2400.6 m prints as "2,401" with the plural
				// chosen for 2400.
				mTextDistance.setText(String.format("%,.0f %s", feet, getResources().getQuantityString(R.plurals.feet, (int)feet)));
				break;
			case METRIC:
				mTextDistance.setText(String.format("%,.0f %s", mTotalDistance, getResources().getQuantityString(R.plurals.meters, (int)mTotalDistance)));
				break;
			}
			
			switch (mServiceState) {
			case IDLE:
				// Readiness is broadcast on every service update, not only on updater ticks.
				gameServices_sendMessage(GAME_MSG_POSITION, BigInteger.valueOf(mGpsIsReady ? TestingRunnerContract.POSITION_READY : TestingRunnerContract.POSITION_NOT_READY).toByteArray());
				
				// update UI
				mDigitalClock.setVisibility(View.GONE);
				mViewFooterButtonContainer.setVisibility(View.VISIBLE);
				break;
				
			case PLAYING:
				// A final array lets the Runnable capture the value after the intro and test time
				// have been added to it.
				final long[] startingTime = new long[] { resultData.getLong(MainService.EXTRA_STARTING_TIME) };
				if (mSettings.isSound()) {
					startingTime[0] += CooperTestFactory.INTRO_TIME_IN_MILLIS;
				}
				// 12 minutes
				startingTime[0] += CooperTestFactory.TEST_TIME;
				
				// calc delay for starting
				final long delay;
				// COUNT_UP waits until the computed end time, clamped at 0 when it has passed.
				// Other modes wait the intro length, or 0 without sound. For example, with no
				// intro, start S, test time T and now S + 500, COUNT_UP waits T - 500 ms.
				switch (mDigitalClock.getMode()) {
				case COUNT_UP:
					delay = Math.max(startingTime[0] - SystemClock.elapsedRealtime(), 0);
					break;
				default:
					delay = mSettings.isSound() ? CooperTestFactory.INTRO_TIME_IN_MILLIS : 0;
					break;
				}
				
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mDigitalClock.setBase(startingTime[0]);
						mDigitalClock.start();
					}
				}, delay);
				
				// update UI
				mViewFooterButtonContainer.setVisibility(View.GONE);
				mDigitalClock.setVisibility(View.VISIBLE);
				break;
				
			case STOPPED:
				// This STOPPED message carries no distance. The updater's later STOPPED messages
				// include it.
				gameServices_sendMessage(GAME_MSG_POSITION, BigInteger.valueOf(TestingRunnerContract.POSITION_STOPPED).toByteArray());
				gameServices_updateResultsToServer();
				
				// update UI
				mDigitalClock.setBase(SystemClock.elapsedRealtime(), true);
				mDigitalClock.stop();
				mViewFooterButtonContainer.setVisibility(View.GONE);
				mDigitalClock.setVisibility(View.VISIBLE);
				// Stopping the loop means peers receive no further updates from this device.
				mGameServicesStatsUpdater.stop();
				break;
			}
		}
	};

	// CALLBACKS -- END

	// LISTENERS -- START
	
	private final View.OnClickListener mBtnStartOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// show ad
			CooperTestApplication.getInstance().showAd();

			// Answering no only shows warm-up advice; the test starts only from yes.
			DialogSimpleMessage.newInstance()
					.setMessage(R.string.question_warmed_up_10_mins)
					.setTitleButtonCancel(R.string.no)
					.setTitleButtonOk(R.string.yes)
					.setButtonCancelOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DialogSimpleMessage.newInstance()
									.setMessage(R.string.msg_warm_up_10_mins)
									.show(getSupportFragmentManager());
						}
					})
					.setButtonOkOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startTest(true);
						}
					})
					.show(getSupportFragmentManager());
		}
	};
	
	private final View.OnClickListener mBtnNewRoomOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// show ad
			CooperTestApplication.getInstance().showAd();

			// Room features need premium. When signed out, the tap only begins sign-in, and the
			// user taps again after it succeeds.
			if (mSettings.isPremium()) {
				if (!isSignedIn()) {
					beginUserInitiatedSignIn();
				} else {
					// The picker allows one to unlimited opponents.
					Intent intent = Games.RealTimeMultiplayer.getSelectOpponentsIntent(getApiClient(), 1, Integer.MAX_VALUE);
					startActivityForResult(intent, REQ_SELECT_OPPONENTS);
				}
			} else {
				confirmUserToPurchasePremiumFeature();
			}
		}
	};
	
	private final View.OnClickListener mBtnShowInvitationsOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// show ad
			CooperTestApplication.getInstance().showAd();

			// Same premium and sign-in gate as the new-room button, but it opens the invitation
			// inbox.
			if (mSettings.isPremium()) {
				if (isSignedIn()) {
					gameServices_showInvitationDialog();
				} else {
					beginUserInitiatedSignIn();
				}
			} else {
				confirmUserToPurchasePremiumFeature();
			}
		}
	};
	
	// LISTENERS -- END
}
