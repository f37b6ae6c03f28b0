// Stand-in for the game services' sign-in helper. Nothing signs in by itself: a user-initiated
// sign-in signs the local player in at once, and an invitation reaches it only in the Intent that
// started the activity.
package com.google.example.games.basegameutils;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;

public class GameHelper {
    public static final int CLIENT_GAMES = 1;

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    private final Activity mActivity;
    private final GameHelperListener mListener;
    private final GoogleApiClient mApiClient = new GoogleApiClient();

    public GameHelper(Activity activity, GameHelperListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    /**
     * No automatic sign-in is ever tried, whatever the number.
     */
    public void setMaxAutoSignInAttempts(int max) {
    }

    public GoogleApiClient getApiClient() {
        return mApiClient;
    }

    public boolean isSignedIn() {
        return mApiClient.isConnected();
    }

    public void beginUserInitiatedSignIn() {
        mApiClient.connect();
        mListener.onSignInSucceeded();
    }

    public void signOut() {
        mApiClient.disconnect();
    }

    public String getInvitationId() {
        Invitation invitation = mActivity.getIntent().getParcelableExtra(Multiplayer.EXTRA_INVITATION);
        return invitation == null ? null : invitation.getInvitationId();
    }
}
