/*
 * Provides a Quick Settings tile that toggles the "reading_mode_always_enable" preference. Its
 * state is derived from that preference and from the secure night display setting. A content
 * observer for night display lives from onCreate to onDestroy, while the preference listener is
 * attached only between onStartListening and onStopListening. Both paths funnel into updateState.
 */
package com.ralsalia.iris.readingmode;

import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import com.vng.pubgmobile.R;

public class ReadingmodeTile extends TileService implements SharedPreferences.OnSharedPreferenceChangeListener {

    private SharedPreferences sp;

    @Override
    public void onCreate() {
        super.onCreate();
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Night display changes refresh the tile for the whole service lifetime, not only while it
        // is listening.
        getContentResolver().registerContentObserver(Settings.Secure.getUriFor("night_display_activated"), false,
                mNightModeObserver);
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(mNightModeObserver);
        super.onDestroy();
    }

    private final ContentObserver mNightModeObserver = new ContentObserver(
            new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            updateState();
        }
    };


    @Override
    public void onStartListening() {
        super.onStartListening();
        // The tile is refreshed right after registering, so it shows the current values even if
        // nothing changes while it is visible.
        sp.registerOnSharedPreferenceChangeListener(this);
        updateState();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        if ("reading_mode_always_enable".equals(s)) {
            updateState();
        }
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
        sp.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onClick() {
        super.onClick();
        Log.d("ReadingmodeTile", "onClick() called");
        // Writes the inverted value, and the tile then updates through onSharedPreferenceChanged
        // rather than directly here.
        sp.edit().putBoolean("reading_mode_always_enable", !isAlwaysEnableReadingmode()).apply();
    }

    private void updateState() {
        Tile tile = getQsTile();
        if (tile == null) {
            return;
        }
        // With night display on, the tile becomes unavailable and keeps its previous icon.
        // Otherwise it is active with the highlighted icon when the preference is true, and
        // inactive with the plain icon when it is false.
        if (isReadingmodeEnable()) {
            if (isAlwaysEnableReadingmode()) {
                tile.setIcon(getIcon(true));
                tile.setState(Tile.STATE_ACTIVE);
            } else {
                tile.setIcon(getIcon(false));
                tile.setState(Tile.STATE_INACTIVE);
            }

        } else {
            tile.setState(Tile.STATE_UNAVAILABLE);
        }
        tile.setLabel(getName());
        tile.updateTile();

    }

    private Icon getIcon(boolean active) {
        return Icon.createWithResource(this, active ? R.drawable.ic_Readingmode_hl : R.drawable.ic_Readingmode);
    }

    private String getName() {
        return getString(R.string.iris_readingmode);
    }

    private boolean isReadingmodeEnable() {
        return !isNightModeActivated();
    }

    public boolean isNightModeActivated() {
        try {
            // A missing setting reads as 0, and any other value than 1 also counts as night
            // display off.
            if (Settings.Secure.getIntForUser(getContentResolver(),
                    "night_display_activated", 0) == 1) {
                return true;
            }
        } catch (Settings.SettingNotFoundException e) {
        }
        return false;
    }

    private boolean isAlwaysEnableReadingmode() {
        return sp.getBoolean("reading_mode_always_enable", false);
    }
}
