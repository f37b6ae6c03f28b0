// Stand-in for the game services' multiplayer constants.
package com.google.android.gms.games.multiplayer;

public final class Multiplayer {
    public static final String EXTRA_INVITATION = Multiplayer.class.getName() + ".invitation";

    private Multiplayer() {
    }
}
