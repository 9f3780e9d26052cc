/*
 * Gives access to the bound activity and lets callers register and unregister the listeners and
 * observers defined in ShortcutSupport.
 */
package plugin.activity;

import android.app.Activity;

import shortcut.ShortcutSupport;

public interface ActivityBinding {
    void addListener(ShortcutSupport.Listener listener);

    void addObserver(ShortcutSupport.Observer observer);

    void removeListener(ShortcutSupport.Listener listener);

    void removeObserver(ShortcutSupport.Observer observer);

    Activity getActivity();
}
