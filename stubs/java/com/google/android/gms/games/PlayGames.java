// Stand-in for Google Play Games Services v2 (a sign-in service; play-services-games-v2 is not
// served here). One local player and the achievements the host declares stand for the Play Games
// account of this device.
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {
    private static final GamesSignInClient SIGN_IN = new GamesSignInClient();
    private static final PlayersClient PLAYERS = new PlayersClient();
    private static final AchievementsClient ACHIEVEMENTS = new AchievementsClient();

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return SIGN_IN;
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return PLAYERS;
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return ACHIEVEMENTS;
    }
}
