// Stand-in for the Unity engine's UnityPlayer, which the real engine supplies to the game; only
// what AbyssLib looks up by reflection.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // This stub only logs; Unity's method delivers the message to the game object.
        Log.i("UnityPlayer", "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
