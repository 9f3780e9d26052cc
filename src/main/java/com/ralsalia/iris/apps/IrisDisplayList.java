/*
 * Keeps a whitelist and a blacklist of package names, stored as comma-separated strings in two
 * secure settings: the given name, and that name plus "_black". init registers this observer on
 * the whitelist setting only and loads both cached arrays; each later whitelist change reloads
 * both under mLock, and onDestroy unregisters. Adding a package to one list removes it from the
 * other. addDefault whitelists a package only if it is not blacklisted. Writes go straight to
 * settings, and the cached arrays refresh only through init and onChange.
 */
package com.ralsalia.iris.apps;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.ralsalia.iris.App;

import java.util.ArrayList;
import java.util.List;

public final class IrisDisplayList extends ContentObserver {
  /**
   * Guards settings reads and the reloading of the cached arrays.
   */
  private final Object mLock = new Object();
  private final String WHITELIST_CONFIG_NAME;
  private final String BLACK_CONFIG_NAME;
  /**
   * Empty until init; holds trimmed, non-empty entries only.
   */
  private String[] mWhitelist = new String[0];
  private String[] mBlackList = new String[0];
  private final Context mContext;

  public IrisDisplayList(Context context, Handler handler, String WhiteListName) {
    super(handler);
    mContext = context;
    WHITELIST_CONFIG_NAME = WhiteListName;
    BLACK_CONFIG_NAME = WhiteListName + "_black";
  }

  public void init(){
    mContext.getContentResolver().registerContentObserver(
        Settings.Secure.getUriFor(WHITELIST_CONFIG_NAME), false, this);
    reloadlist();
  }

  public void onDestroy(){
    mContext.getContentResolver().unregisterContentObserver(this);
  }

  private void reloadlistLocked() {
    mWhitelist = getStringArrayLocked(WHITELIST_CONFIG_NAME);
    mBlackList = getStringArrayLocked(BLACK_CONFIG_NAME);
    if (App.isDebug) {
      Log.d("IrisDisplayList",
          "reloadlistLocked() called \nkey = " + WHITELIST_CONFIG_NAME + " \nwhite =" + getStringLocked(
              WHITELIST_CONFIG_NAME) + "\nblack = " + getStringLocked(BLACK_CONFIG_NAME));
    }
  }

  private void reloadlist() {
    synchronized (mLock) {
      reloadlistLocked();
    }
  }

  public boolean inWhitelist(String packageName) {
    // Exact, case-sensitive match; a null or empty name always gives false.
    if (mWhitelist == null || mWhitelist.length == 0 || TextUtils.isEmpty(packageName)) {
      return false;
    }

    synchronized (mLock) {
      for (String s : mWhitelist) {
        if (s.equals(packageName)) {
          return true;
        }
      }
    }
    return false;
  }

  private boolean isInBlackList(String packageName) {
    if (mBlackList == null || mBlackList.length == 0
        || TextUtils.isEmpty(packageName)) {
      return false;
    }

    synchronized (mLock) {
      for (String s : mBlackList) {
        if (s.equals(packageName)) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public void onChange(boolean selfChange) {
    reloadlist();
  }

  public void addDefault(String packageName) {
    if (!isInBlackList(packageName)) {
      addIntoList(packageName);
    }
  }

  public void addIntoList(String packageName) {
    // The whitelist write comes first, then the blacklist removal, each as a separate settings
    // write.
    addInernal(packageName, true);
    removeInternal(packageName, false);
  }

  public void removeFromList(String packageName) {
    addInernal(packageName, false);
    removeInternal(packageName, true);
  }

  private void addInernal(String packageName, boolean white) {
    if (TextUtils.isEmpty(packageName)) {
      return;
    }
    String key;
    if (white) {
      key = WHITELIST_CONFIG_NAME;
    } else {
      key = BLACK_CONFIG_NAME;
    }
    // Appends with a comma unless the name is already present: "a,b" plus c gives "a,b,c", "a,b"
    // plus b makes no write, and an empty value becomes "c".
    String value = getStringLocked(key);
    if (!TextUtils.isEmpty(value)) {
      String[] list = value.split(",");
      for (String s : list) {
        if (!s.isEmpty() && packageName.equals(s)) {
          return;
        }
      }
      value += "," + packageName;
    } else {
      value = packageName;
    }
    Settings.Secure.putString(mContext.getContentResolver(), key, value);
  }

  private void removeInternal(String packageName, boolean white) {
    if (TextUtils.isEmpty(packageName)) {
      return;
    }
    String key;
    if (white) {
      key = WHITELIST_CONFIG_NAME;
    } else {
      key = BLACK_CONFIG_NAME;
    }
    // Never null, since getStringLocked maps null to "", and "".split(",") gives one blank entry
    // that is filtered out.
    String value = getStringLocked(key);
    StringBuilder newValue = new StringBuilder();
    String[] list = value.split(",");
    List<String> newArray = new ArrayList<>();
    for (String s : list) {
      s = s.trim();
      if (!s.isEmpty() && !packageName.equals(s)) {
        newArray.add(s);
      }
    }

    //join the remaining entries with commas
    for (int i = 0; i < newArray.size(); i++) {
      if (i == 0) {
        newValue.append(newArray.get(0));
      } else {
        newValue.append(",").append(newArray.get(i));
      }
    }
    // Writes even when nothing was removed; removing b from "a, b,,c" stores "a,c", and removing
    // the only entry stores "".
    Settings.Secure.putString(mContext.getContentResolver(), key, newValue.toString());
  }

  /**
   * Returns "" for a missing setting, so callers can split without a null check.
   */
  private String getStringLocked(String name) {
    synchronized (mLock) {
      String ret = android.provider.Settings.Secure.getString(mContext.getContentResolver(), name);
      return ret == null ? "" : ret;
    }
  }

  private String[] getStringArrayLocked(String name) {
    // " a,,b " parses to ["a", "b"].
    String[] list = getStringLocked(name).split(",");
    List<String> newArray = new ArrayList<>();
    for (String s : list) {
      s = s.trim();
      if (!s.isEmpty()) {
        newArray.add(s);
      }
    }
    return newArray.toArray(new String[newArray.size()]);
  }
}
