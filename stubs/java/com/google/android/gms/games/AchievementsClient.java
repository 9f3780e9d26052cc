// Stand-in for Google Play Games Services v2's AchievementsClient (see PlayGames). A game's
// achievements are set up in the Play Console; here the host declares them with define().
package com.google.android.gms.games;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class AchievementsClient {
    private static final Map<String, Achievement> achievements = new LinkedHashMap<>();

    /** Declares an achievement; totalSteps above 0 makes it incremental. */
    public static synchronized void define(String id, String name, String description, int xp, int totalSteps) {
        achievements.put(id, new Achievement(id, name, description, xp, totalSteps));
    }

    public synchronized Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        if (GamesSignInClient.player == null) {
            return Tasks.forException(new IllegalStateException("not signed in"));
        }
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(new ArrayList<>(achievements.values()))));
    }

    public synchronized Task<Void> unlockImmediate(String id) {
        Achievement achievement = achievements.get(id);
        if (GamesSignInClient.player == null || achievement == null) {
            return Tasks.forException(new IllegalArgumentException("unknown achievement or not signed in: " + id));
        }
        achievement.state = Achievement.STATE_UNLOCKED;
        return Tasks.forResult(null);
    }

    /** Adds steps; the result tells whether the achievement is unlocked now. */
    public synchronized Task<Boolean> incrementImmediate(String id, int numSteps) {
        Achievement achievement = achievements.get(id);
        if (GamesSignInClient.player == null || achievement == null
                || achievement.getType() != Achievement.TYPE_INCREMENTAL) {
            return Tasks.forException(new IllegalArgumentException("unknown incremental achievement or not signed in: " + id));
        }
        achievement.currentSteps = Math.min(achievement.getTotalSteps(), achievement.currentSteps + numSteps);
        if (achievement.currentSteps == achievement.getTotalSteps()) {
            achievement.state = Achievement.STATE_UNLOCKED;
        }
        return Tasks.forResult(achievement.state == Achievement.STATE_UNLOCKED);
    }
}
