package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/** Stand-in for the Unity engine's player: the game's activity, and its messages to C# scripts, logged one a line. */
public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Here the message only goes to the log and reaches no script.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
