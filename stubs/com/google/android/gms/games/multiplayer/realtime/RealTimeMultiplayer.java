// Stand-in for the game services' real-time rooms, in one process. create makes a room of the
// local player and the invited players, join makes the room of an invitation (its sender and the
// local player), all joined at once. Messages wait in memory for the participant they address,
// whose device is elsewhere; the opponent picker is a plain Intent.
package com.google.android.gms.games.multiplayer.realtime;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RealTimeMultiplayer {
    private final Map<String, List<byte[]>> mMessages = new HashMap<String, List<byte[]>>();
    private int mRoomCount = 0;

    public interface ReliableMessageSentCallback {
    }

    public Intent getSelectOpponentsIntent(GoogleApiClient apiClient, int minPlayers, int maxPlayers) {
        return new Intent(RealTimeMultiplayer.class.getName() + ".SELECT_OPPONENTS");
    }

    public void create(GoogleApiClient apiClient, RoomConfig config) {
        List<String> playerIds = new ArrayList<String>();
        playerIds.add(Games.Players.getCurrentPlayerId(apiClient));
        playerIds.addAll(config.mInvitedPlayerIds);
        Room room = new Room("room_" + (++mRoomCount), playerIds);
        config.mRoomUpdateListener.onRoomCreated(GamesStatusCodes.STATUS_OK, room);
        config.mRoomUpdateListener.onRoomConnected(GamesStatusCodes.STATUS_OK, room);
    }

    public void join(GoogleApiClient apiClient, RoomConfig config) {
        Room room = new Room(config.mInvitationId,
                Arrays.asList(config.mInvitationId, Games.Players.getCurrentPlayerId(apiClient)));
        config.mRoomUpdateListener.onJoinedRoom(GamesStatusCodes.STATUS_OK, room);
    }

    public void leave(GoogleApiClient apiClient, RoomUpdateListener listener, String roomId) {
        listener.onLeftRoom(GamesStatusCodes.STATUS_OK, roomId);
    }

    public void dismissInvitation(GoogleApiClient apiClient, String invitationId) {
    }

    public synchronized int sendReliableMessage(GoogleApiClient apiClient, ReliableMessageSentCallback callback,
                                                byte[] messageData, String roomId, String recipientParticipantId) {
        String key = roomId + "/" + recipientParticipantId;
        if (!mMessages.containsKey(key)) {
            mMessages.put(key, new ArrayList<byte[]>());
        }
        mMessages.get(key).add(messageData);
        return mMessages.get(key).size();
    }
}
