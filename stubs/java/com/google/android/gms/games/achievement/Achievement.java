package com.google.android.gms.games.achievement;

/** Stand-in for Play Games Services: one achievement of the player, as recorded in memory. */
public class Achievement {
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    private final String id;
    public int state = STATE_REVEALED;
    public int currentSteps;

    public Achievement(String id) {
        this.id = id;
    }

    public String getAchievementId() {
        return id;
    }

    public int getState() {
        return state;
    }

    public int getCurrentSteps() {
        return currentSteps;
    }
}
