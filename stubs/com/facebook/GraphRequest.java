/* Stand-in for the Facebook SDK's login (sign-in services are not rebuilt): called members only. */
package com.facebook;

import android.os.Bundle;

/** There is no Graph API server here: every request is answered with an empty response. */
public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final Callback mCallback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        mCallback = callback;
    }

    public void executeAsync() {
        // Answers at once with null JSON instead of querying the Graph API.
        mCallback.onCompleted(new GraphResponse(null));
    }
}
