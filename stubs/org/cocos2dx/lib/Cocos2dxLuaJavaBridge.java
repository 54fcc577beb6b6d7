/*
 * Stand-in for the Cocos2d-x engine's Lua bridge (no Lua VM here): each call writes one line
 * to the log, tag "Lua", naming the function and the text that the game's Lua would receive.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {

    private static final String TAG = "Lua";

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        // Only logs and returns 0, where the engine calls into its Lua state.
        Log.i(TAG, luaFunctionId + ": " + value);
        return 0;
    }

    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        Log.i(TAG, luaFunctionName + ": " + value);
        return 0;
    }

    public static int releaseLuaFunction(int luaFunctionId) {
        Log.i(TAG, "release " + luaFunctionId);
        return 0;
    }
}
