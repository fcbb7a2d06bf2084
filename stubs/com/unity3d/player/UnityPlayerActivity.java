// Stand-in for the Unity engine's launcher activity: on creation it becomes
// UnityPlayer.currentActivity, as the engine's does when it starts, and does nothing more.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
