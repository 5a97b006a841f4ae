// Stand-in for Unity's player, the engine that loads this plug-in: it keeps the game's activity and
// records each message that the game would receive, in order. Left out of the plug-in's jar.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    // each message as "gameObject method message"
    public static final List<String> messages = new ArrayList<String>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only records it; Unity would call the game object's method.
        messages.add(gameObject + " " + method + " " + message);
    }
}
