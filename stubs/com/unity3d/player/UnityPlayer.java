// Stand-in for the Unity engine's UnityPlayer (the engine can't be had here): the activity Unity
// runs in, the translation flag, and UnitySendMessage, which logs each message and keeps it so a
// run can read what Unity would have received. frame and gameVoice are what the engine renders
// and plays now, which its native side hands to ScreenShot.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static Activity currentActivity;
    public static boolean mTransLate = true;
    /** Each message as {gameObject, method, message}, oldest first. */
    public static final List<String[]> messages = new CopyOnWriteArrayList<>();
    /** The engine's current frame (RGBA) and game voice (16-bit PCM). */
    public static volatile byte[] frame;
    public static volatile byte[] gameVoice;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
        messages.add(new String[]{gameObject, method, message});
    }
}
