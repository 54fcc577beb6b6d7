/*
 * Stand-in for the Cocos2d-x engine's Activity (the engine isn't served here): it only
 * registers itself with Cocos2dxHelper when created, as the engine does.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts no native engine or GL view.
        Cocos2dxHelper.init(this);
    }
}
