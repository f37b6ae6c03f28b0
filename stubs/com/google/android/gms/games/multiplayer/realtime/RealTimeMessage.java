// Stand-in for a message from another runner's device in a game services room.
package com.google.android.gms.games.multiplayer.realtime;

public class RealTimeMessage {
    private final String mSenderParticipantId;
    private final byte[] mMessageData;

    public RealTimeMessage(String senderParticipantId, byte[] messageData) {
        mSenderParticipantId = senderParticipantId;
        mMessageData = messageData;
    }

    public byte[] getMessageData() {
        return mMessageData;
    }

    public String getSenderParticipantId() {
        return mSenderParticipantId;
    }
}
