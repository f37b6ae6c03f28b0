// Stand-in for the game services' client. Connecting signs the one local player of this process
// in; there is no server.
package com.google.android.gms.common.api;

public class GoogleApiClient {
    private boolean mConnected = false;

    public void connect() {
        mConnected = true;
    }

    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }
}
