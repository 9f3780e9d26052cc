// Stand-in for Google Play Games Services v2's Player (see PlayGames).
package com.google.android.gms.games;

public class Player {
    private final String displayName;
    private final String playerId;

    Player(String displayName, String playerId) {
        this.displayName = displayName;
        this.playerId = playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPlayerId() {
        return playerId;
    }

    @Override
    public String toString() {
        return "Player{" + displayName + ", " + playerId + "}";
    }
}
