/*
 * Stand-in for the Cocos2d-x engine's helper (the engine isn't served here): the engine's
 * Activity, the settings that the game's Lua reads, and its GL thread, which here is the caller's.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;

public class Cocos2dxHelper {

    public static final String PREFS_NAME = "Cocos2dxPrefsFile";
    private static Activity sActivity;

    static void init(Activity activity) {
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static void setBoolForKey(String key, boolean value) {
        sActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    public static void runOnGLThread(Runnable runnable) {
        // Runs at once on the caller's thread, where the engine queues it for its GL thread.
        runnable.run();
    }
}
