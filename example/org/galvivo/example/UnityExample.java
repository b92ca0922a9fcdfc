package org.galvivo.example;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.galvivo.foundation.Foundation;
import org.galvivo.foundation.test.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does the Unity game's part, under Robolectric: the game's activity is created and handed over
 * through UnityPlayer.currentActivity, Foundation.start() runs on the Unity thread (here the main
 * one), a few calls are made as a Unity script would, and the Unity thread's Looper then runs the
 * answers. Run it with: mvn test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	@org.junit.Test
	public void run() {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		Foundation.start();
		System.out.println("started: " + Foundation.isStarted() + ", package " + Foundation.getPackageName());

		Test.method1("hello", result -> System.out.println("method1 answered: " + result));
		Test.method2("world", result -> System.out.println("method2 answered: " + result));
		Test.method3(5, 3, (greater, sum) -> System.out.println("method3 answered: " + greater + ", " + sum));
		Foundation.unitySendMessage("GameController", "OnFoundationReady", "ready");
		Foundation.setEncodedApplicationPublicKey("0201030002xyzab");
		System.out.println("application public key: " + Foundation.getApplicationPublicKey());

		System.out.println("running the Unity thread's Looper");
		ShadowLooper.idleMainLooper();
	}
}
