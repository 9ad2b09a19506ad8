package com.google.android.gms.games.leaderboard;

/**
 * Stand-in for Play Games Services: the only player is the signed-in one, so a recorded score
 * ranks first of one.
 */
public class LeaderboardVariant {
    public static final int TIME_SPAN_ALL_TIME = 2;
    public static final int COLLECTION_PUBLIC = 0;

    private final int timeSpan;
    private final int collection;
    private final Long playerScore;

    LeaderboardVariant(int timeSpan, int collection, Long playerScore) {
        this.timeSpan = timeSpan;
        this.collection = collection;
        this.playerScore = playerScore;
    }

    public int getTimeSpan() {
        return timeSpan;
    }

    public int getCollection() {
        return collection;
    }

    public boolean hasPlayerInfo() {
        return playerScore != null;
    }

    public long getRawPlayerScore() {
        return playerScore == null ? 0 : playerScore;
    }

    public long getPlayerRank() {
        return playerScore == null ? 0 : 1;
    }

    public long getNumScores() {
        return playerScore == null ? 0 : 1;
    }
}
