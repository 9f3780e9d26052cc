// Stand-in for Google Play Games Services v2's GamesSignInClient (see PlayGames): signIn() signs
// the device's player in; no one is signed in before that.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class GamesSignInClient {
    static Player player;

    public Task<AuthenticationResult> isAuthenticated() {
        if (!PlayGamesSdk.initialized) {
            return Tasks.forException(new IllegalStateException("PlayGamesSdk is not initialized"));
        }
        return Tasks.forResult(new AuthenticationResult(player != null));
    }

    public Task<AuthenticationResult> signIn() {
        if (player == null) {
            player = new Player("Player", UUID.randomUUID().toString());
        }
        return Tasks.forResult(new AuthenticationResult(true));
    }

    /** A one-time code for the game server; a new one each call. */
    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        if (player == null) {
            return Tasks.forException(new IllegalStateException("not signed in"));
        }
        return Tasks.forResult("4/" + UUID.randomUUID().toString().replace("-", ""));
    }
}
