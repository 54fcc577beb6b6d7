/*
 * Receives extraction messages from ZipExtractorTask on the main looper and forwards them to
 * GameSDKProxy's progress and finish callbacks.
 */
package com.bririrex.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Hands the progress and the end of an extraction to GameSDKProxy, on the main thread.
 */
public class ZipExtractorHandler extends Handler {

    static final int MSG_PROGRESS = 0;
    static final int MSG_FINISH = 1;

    /**
     * Binding to the main looper means the GameSDKProxy callbacks run on the main thread whichever
     * thread creates this handler.
     */
    public ZipExtractorHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        // For progress, arg1 is the total byte count and arg2 the bytes done so far. For finish,
        // arg1 is 1 on success.
        if (msg.what == MSG_PROGRESS) {
            GameSDKProxy.onProgress(msg.arg1, msg.arg2);
        } else {
            GameSDKProxy.onFinish(msg.arg1 == 1);
        }
    }
}
