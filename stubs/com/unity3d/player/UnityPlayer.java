package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity host's player class, for builds, tests and the example outside Unity.
 * It holds the game's activity and records each message sent to a GameObject, printing it too.
 * It is compiled beside the library but left out of its jar: the real one comes with Unity.
 */
public class UnityPlayer {
	public static Activity currentActivity;

	/** Every message sent, as {GameObject, method, message}, oldest first. */
	public static final List<String[]> sentMessages = new ArrayList<String[]>();

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		sentMessages.add(new String[] { gameObject, method, message });
		System.out.println("UnitySendMessage " + gameObject + "." + method + "(\"" + message + "\")");
	}
}
