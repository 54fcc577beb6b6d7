/*
 * Stand-in for the AppsFlyer tracking SDK (tracking services are not rebuilt here): called
 * members only; each event writes one log line, tag "AppsFlyer", with its name and values.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        // Only logs, where the SDK sends the event to its servers.
        Log.i("AppsFlyer", eventName + " " + eventValues);
    }
}
