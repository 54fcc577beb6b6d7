/*
 * Delivers strings to the game's Lua by function id or by global function name. Each call is
 * posted to the Cocos2dx GL thread rather than run on the caller's thread. It also builds
 * expansion file names and paths against the current Cocos2dx activity.
 */
package com.bririrex.sdk;

import com.google.android.vending.expansion.downloader.Helpers;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * Calls into the game's Lua, on the engine's GL thread, and names its expansion files.
 */
public class LuaHelper {

    // versionCode of the main expansion file: the manifest's versionCode
    public static final int EXPANSION_VERSION_CODE = 1;

    /**
     * One-shot answer: the Lua function reference is released right after the call, so the id must
     * not be used again.
     */
    public static void callLuaFunctionWithString(final String value, final int functionId) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(functionId, value);
                Cocos2dxLuaJavaBridge.releaseLuaFunction(functionId);
            }
        });
    }

    /**
     * Leaves the function reference retained, so the same id can receive repeated calls, such as
     * progress updates.
     */
    public static void callLuaRetainFunctionWithString(final String value, final int functionId) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(functionId, value);
            }
        });
    }

    /**
     * Calls a Lua global by name. There is no reference to release.
     */
    public static void callLuaGlobalFunctionWithString(final String value, final String functionName) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(functionName, value);
            }
        });
    }

    /**
     * The version code is handed to Helpers as a string to build the expansion file name.
     */
    public static String getExpansionAPKFileName(boolean mainFile, int versionCode) {
        return Helpers.getExpansionAPKFileName(Cocos2dxHelper.getActivity(), mainFile, String.valueOf(versionCode));
    }

    /**
     * Resolves the name through Helpers, relative to the current activity, into the path where
     * that file is saved.
     */
    public static String generateSaveFileName(String fileName) {
        return Helpers.generateSaveFileName(Cocos2dxHelper.getActivity(), fileName);
    }
}
