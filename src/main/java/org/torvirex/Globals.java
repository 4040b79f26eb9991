/*
 * A single static slot for a context: getContext returns whatever setContext stored last, and null
 * until it is set.
 */
package org.torvirex;

import android.content.Context;

/**
 * Holds the application context for the parts that have none of their own.
 */
public class Globals {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        Globals.context = context;
    }
}
