package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's player: the activity Unity runs in, and the messages that Java
 * sends back to Unity's game objects. Each message is printed and kept for the host driver.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    /** Every UnitySendMessage so far, as "object method payload". */
    public static final List<String> sent = new ArrayList<String>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String line = gameObject + " " + methodName + " " + message;
        synchronized (sent) {
            sent.add(line);
        }
        System.out.println("SEND " + line);
    }
}
