/*
 * Collects key and value pairs into a JSONObject whose text becomes the string passed to a Lua
 * function.
 */
package com.bririrex.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What is handed to the game's Lua: toString() gives the JSON object text of the added values.
 */
public class LuaTable {

    private final JSONObject mValues = new JSONObject();

    /**
     * A value that JSONObject rejects, such as a NaN or infinite double, is printed and the key is
     * left out, so callers never see an exception.
     */
    public void add(String key, Object value) {
        try {
            mValues.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
