// Stand-in for a game services room: its players, in order, get the participant ids p_0, p_1, ...
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.List;

public class Room {
    private final String mRoomId;
    private final ArrayList<Participant> mParticipants = new ArrayList<Participant>();

    Room(String roomId, List<String> playerIds) {
        mRoomId = roomId;
        for (String playerId : playerIds) {
            mParticipants.add(new Participant("p_" + mParticipants.size(), new Player(playerId)));
        }
    }

    public String getRoomId() {
        return mRoomId;
    }

    public ArrayList<Participant> getParticipants() {
        return new ArrayList<Participant>(mParticipants);
    }

    public ArrayList<String> getParticipantIds() {
        ArrayList<String> ids = new ArrayList<String>();
        for (Participant p : mParticipants) {
            ids.add(p.getParticipantId());
        }
        return ids;
    }

    public String getParticipantId(String playerId) {
        for (Participant p : mParticipants) {
            if (p.getPlayer().getPlayerId().equals(playerId)) {
                return p.getParticipantId();
            }
        }
        return null;
    }

    public Participant getParticipant(String participantId) {
        for (Participant p : mParticipants) {
            if (p.getParticipantId().equals(participantId)) {
                return p;
            }
        }
        return null;
    }
}
