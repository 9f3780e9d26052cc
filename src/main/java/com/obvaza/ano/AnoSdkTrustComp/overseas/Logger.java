package com.obvaza.ano.AnoSdkTrustComp.overseas;

import android.util.Log;

import java.util.Locale;

/**
 * Log lines of the integrity client, formatted with String.format.
 */
final class Logger {

  public final void info(String format, Object... args) {
    Log.i(tag, String.format(Locale.US, format, args));
  }

  public final void logError(Throwable t, String format, Object... args) {
    Log.e(tag, String.format(Locale.US, format, args), t);
  }

  Logger(String tag) {
    this.tag = tag;
  }

  private final String tag;
}
