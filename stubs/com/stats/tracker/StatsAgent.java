// Stand-in for the stats SDK's StatsAgent: it writes each event to Android's log instead of sending it.
package com.stats.tracker;

import android.content.Context;
import android.util.Log;

public class StatsAgent {
    public static void onEvent(Context context, String event, String label) {
        Log.i("StatsAgent", event + " " + label);
    }
}
