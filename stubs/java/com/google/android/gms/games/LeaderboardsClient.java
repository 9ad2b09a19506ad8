/*
 * Keeps the highest score per leaderboard whatever sort order Play Games has set for it; loads
 * ignore maxResults.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play Games Services: submitScore records the player's best score per leaderboard
 * in memory, and loadPlayerCenteredScores answers with it.
 */
public class LeaderboardsClient {
    private final Map<String, Long> bestScores = new HashMap<>();

    LeaderboardsClient() {}

    public static class LeaderboardScores {
        private final Leaderboard leaderboard;

        LeaderboardScores(Leaderboard leaderboard) {
            this.leaderboard = leaderboard;
        }

        public Leaderboard getLeaderboard() {
            return leaderboard;
        }
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
    }

    public void submitScore(String leaderboardId, long score) {
        Long best = bestScores.get(leaderboardId);
        if (best == null || score > best) {
            bestScores.put(leaderboardId, score);
        }
    }

    public Task<AnnotatedData<LeaderboardScores>> loadPlayerCenteredScores(String leaderboardId, int timeSpan, int collection, int maxResults) {
        Leaderboard leaderboard = new Leaderboard(timeSpan, collection, bestScores.get(leaderboardId));
        return Tasks.forResult(new AnnotatedData<>(new LeaderboardScores(leaderboard)));
    }
}
