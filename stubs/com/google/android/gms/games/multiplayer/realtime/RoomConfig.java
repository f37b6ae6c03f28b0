// Stand-in for a game services room configuration: who is invited, or which invitation is taken.
package com.google.android.gms.games.multiplayer.realtime;

import java.util.ArrayList;

public final class RoomConfig {
    final RoomUpdateListener mRoomUpdateListener;
    final ArrayList<String> mInvitedPlayerIds;
    final String mInvitationId;

    private RoomConfig(Builder builder) {
        mRoomUpdateListener = builder.mRoomUpdateListener;
        mInvitedPlayerIds = builder.mInvitedPlayerIds;
        mInvitationId = builder.mInvitationId;
    }

    public static Builder builder(RoomUpdateListener listener) {
        return new Builder(listener);
    }

    public static final class Builder {
        private final RoomUpdateListener mRoomUpdateListener;
        private final ArrayList<String> mInvitedPlayerIds = new ArrayList<String>();
        private String mInvitationId;

        private Builder(RoomUpdateListener listener) {
            mRoomUpdateListener = listener;
        }

        /**
         * No other device sends messages to this process.
         */
        public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener) {
            return this;
        }

        /**
         * Every participant joins at once, so the room's status never changes.
         */
        public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener listener) {
            return this;
        }

        public Builder addPlayersToInvite(ArrayList<String> playerIds) {
            mInvitedPlayerIds.addAll(playerIds);
            return this;
        }

        public Builder setInvitationIdToAccept(String invitationId) {
            mInvitationId = invitationId;
            return this;
        }

        public RoomConfig build() {
            return new RoomConfig(this);
        }
    }
}
