/* Stand-in for the Facebook SDK's login (sign-in services are not rebuilt): called members only. */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject mJson;

    public GraphResponse(JSONObject json) {
        mJson = json;
    }

    public JSONObject getJSONObject() {
        return mJson;
    }
}
