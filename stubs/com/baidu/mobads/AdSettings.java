// Stand-in for the Baidu ads SDK's AdSettings: it keeps the keys it is given and reaches no ad service.
package com.baidu.mobads;

public class AdSettings {
    static String[] keys;

    public static void setKey(String[] keys) {
        AdSettings.keys = keys;
    }
}
