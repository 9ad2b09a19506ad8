package com.google.android.gms.games.achievement;

import java.util.List;

/** Stand-in for Play Games Services: the achievements a load answers with. */
public class AchievementBuffer {
    private final List<Achievement> achievements;

    public AchievementBuffer(List<Achievement> achievements) {
        this.achievements = achievements;
    }

    public int getCount() {
        return achievements.size();
    }

    public Achievement get(int index) {
        return achievements.get(index);
    }

    /**
     * Does nothing; Play Games frees the buffer's data.
     */
    public void release() {
    }
}
