/*
 * Home screen that wires five buttons to one click listener, which either builds an Intent started
 * at its end or handles the tap itself. Starting a test needs a saved profile, otherwise an info
 * dialog is shown. Leaderboards need premium: signed-in users get the Games leaderboard screen,
 * others start user-initiated sign-in, and non-premium users are sent to premium purchasing. Both
 * sign-in callbacks do nothing.
 */
package com.quavotec.cooperTest;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameActivity;
import com.quavotec.cooperTest.fragments.DialogSimpleMessage;
import com.quavotec.cooperTest.util.Settings;
import com.quavotec.cooperTestLite.R;

public class MainActivity extends BaseGameActivity {

    /**
     * Every id here must exist in activity_main, since onCreate calls setOnClickListener on each
     * findViewById result.
     */
    private static final int[] ALL_BUTTONS = {
            R.id.button_start,
            R.id.button_leaderboards,
            R.id.button_results,
            R.id.button_instructions,
            R.id.button_settings,
    };

    /**
     * Request code for the leaderboard screen; no result handling for it appears in this class.
     */
    private static final int REQ_DO_NOTHING = 0;

    private Settings mSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // These calls come before super.onCreate, where BaseGameActivity sets up its game helper;
        // with zero automatic attempts, sign-in starts only when the user asks.
        enableDebugLog(true);
        setRequestedClients(CLIENT_GAMES);
        getGameHelper().setMaxAutoSignInAttempts(0);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        mSettings = Settings.getInstance(this);

        for(int id : ALL_BUTTONS)
            findViewById(id).setOnClickListener(mButtonsOnClickListener);
    }

    private final View.OnClickListener mButtonsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent = null;

            switch (v.getId()) {
                case R.id.button_start: {

                    // An age of 0 or less, an empty name or a gender id below 0 counts as no
                    // profile; all three values are read from Settings on each tap.
                    boolean profileExist = mSettings.getProfileAge() > 0
                            && !TextUtils.isEmpty(mSettings.getProfileName())
                            && mSettings.getProfileGender() >= 0;

                    if (profileExist)
                        intent = new Intent(MainActivity.this, TestActivity.class);
                    else
                        DialogSimpleMessage.newInstance()
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setTitle(R.string.info)
                                .setMessage(R.string.msg_complete_profile_to_take_test)
                                .show(getSupportFragmentManager());
                }
                    break;
                case R.id.button_results:
                    intent = new Intent(MainActivity.this, TestResultActivity.class);
                    break;
                case R.id.button_leaderboards:
                    if (mSettings.isPremium()) {
                        // A signed-in user gets the leaderboard screen; otherwise this tap starts
                        // sign-in and a second tap is needed to open the leaderboard.
                        if (isSignedIn())
                            startActivityForResult(Games.Leaderboards.getLeaderboardIntent(
                                    getApiClient(),
                                    getString(R.string.google_play_game_services_leaderboard_cooper_test)), REQ_DO_NOTHING);
                        else
                            beginUserInitiatedSignIn();

                    } else
                        ActivityPremiumPurchasing.startPurchasingPremiumAccount(MainActivity.this, getSupportFragmentManager());

                    break;
                case R.id.button_instructions:
                    intent = new Intent(MainActivity.this, InstructionsActivity.class);
                    break;
                case R.id.button_settings:
                    intent = new Intent(MainActivity.this, SettingsActivity.class);
                    break;
            }

            // Cases that show a dialog or start activities themselves leave intent null and return
            // here.
            if (intent == null) return;

            startActivity(intent);
        }
    };

    @Override
    public void onSignInFailed() {

    }

    @Override
    public void onSignInSucceeded() {

    }
}
