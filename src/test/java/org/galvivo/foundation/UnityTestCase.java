package org.galvivo.foundation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Starts the library as Unity does before each test: the game's activity is resumed, set as
 * UnityPlayer.currentActivity, and Foundation.start() runs on the test's thread, which stands for
 * the Unity thread. Foundation keeps one fragment per process, so the previous test's is dropped,
 * and FileProvider's cached roots, since each test has its own cache folder.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityTestCase {
	protected ActivityController<Activity> game;
	protected Activity activity;

	@Before
	public void startLikeUnity() {
		forgetStart();
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
		UnityPlayer.sentMessages.clear();
		game = Robolectric.buildActivity(Activity.class).setup();
		activity = game.get();
		UnityPlayer.currentActivity = activity;
		Foundation.start();
	}

	/** Drops the started fragment and the Unity thread's handler, as in a new process. */
	protected static void forgetStart() {
		ReflectionHelpers.setStaticField(Foundation.class, "fragment", null);
		ReflectionHelpers.setStaticField(UnityThreadHandler.class, "handler", null);
	}

	/** Runs what the library posted to the Unity thread. */
	protected static void runUnityThread() {
		ShadowLooper.idleMainLooper();
	}

	/** Answers the pending permission request as the system's dialog would. */
	protected void answerPermissionRequest(int... grantResults) {
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		Intent answer = new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
						request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grantResults);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
	}
}
