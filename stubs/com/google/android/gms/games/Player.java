// Stand-in for a game services player: an id, which is also the name shown.
package com.google.android.gms.games;

public class Player {
    private final String mPlayerId;

    public Player(String playerId) {
        mPlayerId = playerId;
    }

    public String getPlayerId() {
        return mPlayerId;
    }

    public String getDisplayName() {
        return mPlayerId;
    }
}
