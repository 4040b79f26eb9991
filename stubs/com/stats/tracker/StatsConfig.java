// Stand-in for the stats SDK's StatsConfig: it keeps the debug switch it is given.
package com.stats.tracker;

public class StatsConfig {
    static boolean debugMode;

    public static void setDebugMode(boolean debugMode) {
        StatsConfig.debugMode = debugMode;
    }
}
