package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Stand-in for Play Games Services (play-services-games is not served): hands out clients that
 * keep the signed-in player's achievements and scores in memory.
 */
public final class Games {
    private Games() {}

    /**
     * Each call gives a new empty client; Play Games keeps the player's progress on its server.
     */
    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient();
    }
}
