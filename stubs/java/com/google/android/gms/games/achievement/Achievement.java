// Stand-in for Google Play Games Services v2's Achievement (see PlayGames).
package com.google.android.gms.games.achievement;

public class Achievement {
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;

    private final String id;
    private final String name;
    private final String description;
    private final long xp;
    private final int totalSteps;
    public int state = STATE_REVEALED;
    public int currentSteps;

    public Achievement(String id, String name, String description, long xp, int totalSteps) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.xp = xp;
        this.totalSteps = totalSteps;
    }

    public String getAchievementId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getState() {
        return state;
    }

    public long getXpValue() {
        return xp;
    }

    public int getType() {
        return totalSteps > 0 ? TYPE_INCREMENTAL : TYPE_STANDARD;
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    public int getCurrentSteps() {
        return currentSteps;
    }
}
