package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player (com.unity3d.player.UnityPlayer): the game's activity, and
 * UnitySendMessage printing each message on one line as what the game would receive.
 */
public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println(gameObject + " " + methodName + " " + message);
    }
}
