/* Stand-in for the IGAWorks SDK (tracking is not rebuilt): called members only, each logging what it tracks. */
package com.igaworks.liveops;

import android.content.Context;
import android.util.Log;

import com.igaworks.liveops.livepopup.LiveOpsPopupResourceEventListener;

/** There is no LiveOps server here: no popup resource is ever received. */
public class IgawLiveOps {

    private static final String TAG = "IgawLiveOps";

    public static void requestPopupResource(Context context, LiveOpsPopupResourceEventListener listener) {
        Log.i(TAG, "requestPopupResource");
        // Reports false at once, where the SDK answers after asking its server.
        listener.onReceiveResource(false);
    }

    public static void showPopUp(Context context, String spaceKey, Object listener) {
        Log.i(TAG, "showPopUp " + spaceKey);
    }
}
