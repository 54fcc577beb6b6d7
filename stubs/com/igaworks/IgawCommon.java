/* Stand-in for the IGAWorks SDK (tracking is not rebuilt): called members only, each logging what it tracks. */
package com.igaworks;

import android.app.Activity;
import android.util.Log;

public class IgawCommon {

    public static void protectSessionTracking(Activity activity) {
        Log.i("IgawCommon", "protectSessionTracking " + activity.getClass().getSimpleName());
    }
}
