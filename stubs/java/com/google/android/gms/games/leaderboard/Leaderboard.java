package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;

/** Stand-in for Play Games Services: a leaderboard with the one variant that was asked for. */
public class Leaderboard {
    private final ArrayList<LeaderboardVariant> variants = new ArrayList<>();

    public Leaderboard(int timeSpan, int collection, Long playerScore) {
        variants.add(new LeaderboardVariant(timeSpan, collection, playerScore));
    }

    /**
     * Holds one variant; Play Games lists several.
     */
    public ArrayList<LeaderboardVariant> getVariants() {
        return variants;
    }
}
