/*
 * Keeps achievements in memory; increment adds steps with no cap and no unlock at the total,
 * unlike Play Games.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Play Games Services: unlock and increment record the player's achievements in
 * memory, and load answers with what was recorded.
 */
public class AchievementsClient {
    private final Map<String, Achievement> achievements = new LinkedHashMap<>();

    AchievementsClient() {}

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }

    public void unlock(String id) {
        achievement(id).state = Achievement.STATE_UNLOCKED;
    }

    public void increment(String id, int steps) {
        achievement(id).currentSteps += steps;
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(new ArrayList<>(achievements.values()))));
    }

    private Achievement achievement(String id) {
        Achievement achievement = achievements.get(id);
        if (achievement == null) {
            achievement = new Achievement(id);
            achievements.put(id, achievement);
        }
        return achievement;
    }
}
