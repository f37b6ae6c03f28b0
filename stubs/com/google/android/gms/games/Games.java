// Stand-in for the game services' entry point, as the app calls it. Everything stays in this
// process: the signed-in player is one local player, scores are kept in memory per leaderboard,
// and the service's own screens (leaderboard, invitation inbox) are plain Intents.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Games {
    public static final String EXTRA_PLAYER_IDS = Games.class.getName() + ".player_ids";

    public static final RealTimeMultiplayer RealTimeMultiplayer = new RealTimeMultiplayer();

    private Games() {
    }

    public static final class Leaderboards {
        private static final Map<String, List<Long>> SCORES = new HashMap<String, List<Long>>();

        public static Intent getLeaderboardIntent(GoogleApiClient apiClient, String leaderboardId) {
            return new Intent(Leaderboards.class.getName() + ".SHOW").putExtra("leaderboard_id", leaderboardId);
        }

        public static synchronized void submitScore(GoogleApiClient apiClient, String leaderboardId, long score) {
            if (!SCORES.containsKey(leaderboardId)) {
                SCORES.put(leaderboardId, new ArrayList<Long>());
            }
            SCORES.get(leaderboardId).add(score);
        }
    }

    public static final class Players {
        public static final String LOCAL_PLAYER_ID = "local_player";

        public static String getCurrentPlayerId(GoogleApiClient apiClient) {
            return apiClient.isConnected() ? LOCAL_PLAYER_ID : null;
        }
    }

    public static final class Invitations {

        /**
         * No other device sends invitations to this process.
         */
        public static void registerInvitationListener(GoogleApiClient apiClient, OnInvitationReceivedListener listener) {
        }

        public static Intent getInvitationInboxIntent(GoogleApiClient apiClient) {
            return new Intent(Invitations.class.getName() + ".SHOW_INBOX");
        }
    }
}
