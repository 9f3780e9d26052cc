package compat;

import android.content.ContentProviderClient;

/**
 * ContentProviderClient.close(), which exists from API 24; callers below 24 use release().
 */
public final class ContentProviderClientCompat {
    private ContentProviderClientCompat() {
    }

    public static void close(ContentProviderClient client) {
        client.close();
    }
}
