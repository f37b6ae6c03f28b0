// Stand-in for a participant of a game services room: every participant has joined.
package com.google.android.gms.games.multiplayer;

import com.google.android.gms.games.Player;

public class Participant {
    public static final int STATUS_JOINED = 2;

    private final String mParticipantId;
    private final Player mPlayer;

    public Participant(String participantId, Player player) {
        mParticipantId = participantId;
        mPlayer = player;
    }

    public String getParticipantId() {
        return mParticipantId;
    }

    public int getStatus() {
        return STATUS_JOINED;
    }

    public String getDisplayName() {
        return mPlayer.getDisplayName();
    }

    public Player getPlayer() {
        return mPlayer;
    }
}
