// Stand-in for the Unity engine's UnityPlayer, which Unity supplies in the game:
// it holds the current activity and writes each message sent to Unity to logcat.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
    }
}
