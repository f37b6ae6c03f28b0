// Stand-in for the game services' sample base activity: a FragmentActivity with a GameHelper.
package com.google.example.games.basegameutils;

import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.api.GoogleApiClient;

public abstract class BaseGameActivity extends FragmentActivity implements GameHelper.GameHelperListener {
    public static final int CLIENT_GAMES = GameHelper.CLIENT_GAMES;

    private GameHelper mHelper;

    public GameHelper getGameHelper() {
        if (mHelper == null) {
            mHelper = new GameHelper(this, this);
        }
        return mHelper;
    }

    protected void enableDebugLog(boolean enabled) {
    }

    protected void setRequestedClients(int requestedClients) {
    }

    protected GoogleApiClient getApiClient() {
        return getGameHelper().getApiClient();
    }

    protected boolean isSignedIn() {
        return getGameHelper().isSignedIn();
    }

    protected void beginUserInitiatedSignIn() {
        getGameHelper().beginUserInitiatedSignIn();
    }

    protected void signOut() {
        getGameHelper().signOut();
    }

    protected String getInvitationId() {
        return getGameHelper().getInvitationId();
    }
}
