/*
 * Holds two app rules: a fixed moment from which ads may run, with an ad switch kept only in
 * memory, and a rating prompt that is due once. The prompt's first-start time and its shown flag
 * are kept in the private "app_config" preferences.
 */
package com.kk.xx.wifi.ftp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own rules: from when ads are shown, and when the rating prompt is due.
 */
public class AppConfig {
    /** Ads are shown from this time on: 2015-01-01 00:00 UTC. */
    public static final long AD_START_TIME = 1420070400000L;
    /** The rating prompt is due once the app has been in use this long since its first start. */
    public static final long RATING_DELAY = 3 * 24 * 60 * 60 * 1000L;
    /**
     * Kept only in memory, so it is false in each new process until setAdEnabled is called.
     */
    private static boolean adEnabled;

    public static boolean isTimeReached(long now) {
        return now >= AD_START_TIME;
    }

    public static void setAdEnabled(boolean enabled) {
        adEnabled = enabled;
    }

    public static boolean isAdEnabled() {
        return adEnabled;
    }

    /** Yes once: the first call after RATING_DELAY has passed since the first call. */
    public static boolean shouldShowRating(Context context, long now) {
        SharedPreferences prefs = context.getSharedPreferences("app_config", Context.MODE_PRIVATE);
        long firstStart = prefs.getLong("first_start", 0);
        // Zero means no first start is stored yet, so this call records now as the first start. A
        // first call with now equal to zero stores zero, and the next call is then treated as a
        // first start again.
        if (firstStart == 0) {
            firstStart = now;
            prefs.edit().putLong("first_start", now).apply();
        }
        // Once the prompt has been shown this is always false. Otherwise the prompt is due when at
        // least RATING_DELAY has passed: a first start at 1000 gives true from 1000 + RATING_DELAY
        // on.
        if (prefs.getBoolean("rating_shown", false) || now - firstStart < RATING_DELAY) {
            return false;
        }
        // The flag is written before true is returned, so a later call never shows the prompt
        // again. Android's apply updates the in-memory preferences at once, even though it writes
        // to disk later.
        prefs.edit().putBoolean("rating_shown", true).apply();
        return true;
    }
}
