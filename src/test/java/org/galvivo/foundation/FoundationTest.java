/*
 * Checks Foundation after UnityTestCase has started it on the test thread. That thread also counts
 * as the Unity thread, so anything posted there runs only when runUnityThread idles the main
 * Looper. Foundation keeps its started fragment in static state. Tests that start it again call
 * forgetStart first; otherwise start would find the old binding. Some tests put the Unity thread
 * on a separate HandlerThread and drive the main Looper by hand, because start there waits for the
 * main thread to bind the fragment. Others cover the lifecycle relay, Unity messages, the
 * UnityThreadHandler forms, storage paths, settings and permissions.
 */
package org.galvivo.foundation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.HandlerThread;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.galvivo.foundation.callbacks.*;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

public class FoundationTest extends UnityTestCase {

	/** Records the callbacks a listener gets, by name. */
	static class RecordingListener implements ActivityLifecycleListener {
		/**
		 * Names in the order the callbacks arrived, so tests can compare the whole sequence,
		 * replays and closing steps included.
		 */
		final List<String> calls = new ArrayList<>();
		public void onCreate() { calls.add("create"); }
		public void onStart() { calls.add("start"); }
		public void onResume() { calls.add("resume"); }
		public void onPause() { calls.add("pause"); }
		public void onStop() { calls.add("stop"); }
		public void onDestroy() { calls.add("destroy"); }
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Expects a non-null data intent; every result in these tests carries one with a "v"
			// extra.
			calls.add("result " + requestCode + " " + resultCode + " " + data.getStringExtra("v"));
		}
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			calls.add("permissions " + requestCode);
		}
	}

	/**
	 * UnityMessageSender whose game-object name can be set to null; messages through a sender with
	 * a null name are not sent.
	 */
	static class Sender implements UnityMessageSender {
		private String name;
		Sender(String name) { this.name = name; }
		public String getGameObjectName() { return name; }
		public void setGameObjectName(String name) { this.name = name; }
	}

	/** Posts Foundation.start() to the Unity thread; the latch opens once it returns. */
	private static CountDownLatch startOn(HandlerThread unityThread) {
		// Counts down only after start returns, so while start is blocked waiting for the main
		// thread the latch stays closed.
		final CountDownLatch started = new CountDownLatch(1);
		new android.os.Handler(unityThread.getLooper()).post(() -> {
			Foundation.start();
			started.countDown();
		});
		return started;
	}

	/** Runs the main thread's Looper until the latch opens, for five seconds at most. */
	private static boolean mainThreadRunsUntil(CountDownLatch started) throws InterruptedException {
		// At most 500 rounds of idling the main Looper and waiting 10 ms, about five seconds.
		// Idling lets the main thread run the bind that start is waiting for.
		for (int i = 0; i < 500 && started.getCount() > 0; i++) {
			ShadowLooper.idleMainLooper();
			started.await(10, TimeUnit.MILLISECONDS);
		}
		// False means start never returned within the time limit.
		return started.getCount() == 0;
	}

	@Test
	public void startBindsTheHeadlessFragmentToTheGameActivity() {
		assertTrue(Foundation.isStarted());
		assertTrue(Foundation.isUnityPlayer());
		assertSame(activity, Foundation.getRootActivity());
		// The fragment is added to the game activity under the tag "FoundationFragment".
		assertNotNull(activity.getFragmentManager().findFragmentByTag("FoundationFragment"));
		// The package name is the test application's, taken from the application context.
		assertEquals("org.galvivo.foundation", Foundation.getPackageName());
		assertSame(RuntimeEnvironment.getApplication(), Foundation.getApplication());
		assertSame(RuntimeEnvironment.getApplication(), Foundation.getApplicationContext());
	}

	@Test
	public void startFromTheUnityThreadWaitsForTheMainThreadAndAnswersOnTheUnityThread() throws Exception {
		// Clears the start done in setup, so the next start binds again.
		forgetStart();
		HandlerThread unityThread = new HandlerThread("Unity");
		unityThread.start();
		// Start runs on the Unity HandlerThread and blocks there until the main Looper, idled by
		// mainThreadRunsUntil, binds the fragment.
		assertTrue(mainThreadRunsUntil(startOn(unityThread)));
		assertSame(activity, Foundation.getRootActivity());

		final Thread[] answeredOn = new Thread[1];
		final CountDownLatch answered = new CountDownLatch(1);
		// method1's answer goes through UnityThreadHandler, which now targets the HandlerThread's
		// Looper because start was called there.
		org.galvivo.foundation.test.Test.method1("x", result -> {
			answeredOn[0] = Thread.currentThread();
			answered.countDown();
		});
		assertTrue(answered.await(5, TimeUnit.SECONDS));
		assertSame(unityThread, answeredOn[0]);
		// After start on another thread, the test thread no longer counts as the Unity thread.
		assertFalse(UnityThreadHandler.isInThread());
		// Stops the HandlerThread so it does not outlive the test.
		unityThread.quit();
	}

	@Test
	public void startFromTheUnityThreadReturnsWhenTheMainThreadBindsBeforeItWaits() throws Exception {
		// The lock is read from the fragment that setup started, before forgetStart drops the
		// static reference to it.
		Object syncRoot = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(Foundation.class, "fragment"), "syncRoot");
		forgetStart();
		HandlerThread unityThread = new HandlerThread("Unity");
		unityThread.start();
		CountDownLatch started;
		// While the test holds this lock, the Unity thread's start cannot go on to wait, so the
		// main thread's bind is forced to finish first.
		synchronized (syncRoot) {
			started = startOn(unityThread);
			// The Unity thread stops at the lock; the main thread runs what it has been given by then.
			while (unityThread.getState() != Thread.State.BLOCKED)
				Thread.sleep(1);
			ShadowLooper.idleMainLooper();
		}
		// Once the lock is released, start must still see the finished bind and return, not wait
		// forever.
		assertTrue(mainThreadRunsUntil(started));
		unityThread.quit();
	}

	@Test
	public void startWithAGivenActivityOnlyLogsUnityMessages() {
		forgetStart();
		// The explicit activity is used as the root, and Foundation no longer counts as running
		// inside the Unity player.
		Foundation.start(activity);
		assertFalse(Foundation.isUnityPlayer());
		Foundation.unitySendMessage("Player", "OnScore", "10");
		// Without the Unity player nothing reaches UnityPlayer.sentMessages.
		assertTrue(UnityPlayer.sentMessages.isEmpty());
	}

	@Test
	public void startOnAThreadWithoutALooperThrows() throws Exception {
		forgetStart();
		final Throwable[] thrown = new Throwable[1];
		Thread thread = new Thread(() -> {
			try {
				Foundation.start();
			} catch (Throwable e) {
				thrown[0] = e;
			}
		});
		thread.start();
		thread.join();
		assertTrue(thrown[0] instanceof RuntimeException);
		assertFalse(Foundation.isStarted());
	}

	@Test
	public void lifecycleAndResultsAreRelayedToListeners() {
		RecordingListener listener = new RecordingListener();
		// True replays the steps already reached; the activity is resumed, so the listener gets
		// create, start and resume first.
		Foundation.addActivityLifecycleListener(listener, true);

		int requestCode = Foundation.getNextRequestCode();
		// Request codes come from a counter: each call returns one more than the last.
		assertEquals(requestCode + 1, Foundation.getNextRequestCode());
		Intent request = new Intent("org.galvivo.PICK");
		Foundation.startActivityForResult(request, requestCode);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		// The result is relayed with the code, resultCode -1 (RESULT_OK) and the data intent,
		// hence "result N -1 picked".
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("v", "picked"));

		// A plain startActivity brings no result, so nothing is added to the listener's record.
		Foundation.startActivity(new Intent("org.galvivo.VIEW"));
		assertEquals("org.galvivo.VIEW", shadowOf(activity).getNextStartedActivity().getAction());

		game.pause().stop().destroy();
		assertEquals(Arrays.asList("create", "start", "resume", "result " + requestCode + " -1 picked",
				"pause", "stop", "destroy"), listener.calls);
	}

	/**
	 * A removal with true sends the listener the closing steps the activity has not yet reached,
	 * at once.
	 */
	@Test
	public void removeReportsOnlyTheClosingStepsNotYetReached() {
		RecordingListener fromResumed = new RecordingListener();
		RecordingListener fromStopped = new RecordingListener();
		// The one-argument add replays nothing, so neither listener records create, start or
		// resume.
		Foundation.addActivityLifecycleListener(fromResumed);
		Foundation.addActivityLifecycleListener(fromStopped);
		// Removed while resumed, fromResumed gets pause, stop and destroy right away.
		Foundation.removeActivityLifecycleListener(fromResumed, true);
		game.pause().stop();
		// fromStopped already got pause and stop through the relay, so its removal adds only
		// destroy.
		Foundation.removeActivityLifecycleListener(fromStopped, true);
		// Both listeners are gone by now, so the real destroy reaches neither of them.
		game.destroy();
		assertEquals(Arrays.asList("pause", "stop", "destroy"), fromResumed.calls);
		assertEquals(Arrays.asList("pause", "stop", "destroy"), fromStopped.calls);

		RecordingListener silent = new RecordingListener();
		// Added without replay and removed without closing steps, so the listener never gets a
		// callback.
		Foundation.addActivityLifecycleListener(silent, false);
		Foundation.removeActivityLifecycleListener(silent);
		assertTrue(silent.calls.isEmpty());
	}

	@Test
	public void addReplaysEveryStepAlreadyReached() {
		game.pause().stop();
		RecordingListener fromStopped = new RecordingListener();
		// The activity is stopped, so every step up to stop is replayed in the order it happened.
		Foundation.addActivityLifecycleListener(fromStopped, true);
		assertEquals(Arrays.asList("create", "start", "resume", "pause", "stop"), fromStopped.calls);
	}

	@Test
	public void listenersChangedDuringARelayTakeEffectAfterIt() {
		final RecordingListener late = new RecordingListener();
		final RecordingListener leaving = new RecordingListener() {
			@Override
			public void onPause() {
				super.onPause();
				// This remove and the add on the next line happen in the middle of relaying pause.
				// They wait until that relay ends.
				Foundation.removeActivityLifecycleListener(this, true);
				Foundation.addActivityLifecycleListener(late, true);
			}
		};
		Foundation.addActivityLifecycleListener(leaving);
		game.pause().stop();
		// Queued changes are applied without replay or closing steps.
		assertEquals(Arrays.asList("pause"), leaving.calls);
		// The late listener joins after pause and gets stop through the relay, but no replay of
		// the earlier steps.
		assertEquals(Arrays.asList("stop"), late.calls);
	}

	@Test
	public void unitySendMessageReachesGameObjectsByNameOrThroughASender() {
		// Each message is recorded as object, method and message, joined with "|" when the
		// expectations are checked.
		Foundation.unitySendMessage("Player", "OnScore", "10");
		// The two-argument form sends an empty message, giving "Player|OnReset|".
		Foundation.unitySendMessage("Player", "OnReset");
		Sender hud = new Sender("Hud");
		Foundation.unitySendMessage(hud, "OnShow", "x");
		Foundation.unitySendMessage(hud, "OnHide");
		// The sender's name is null, so this message is dropped; only four entries are expected.
		Foundation.unitySendMessage(new Sender(null), "OnLost", "y");
		List<String> sent = new ArrayList<>();
		for (String[] message : UnityPlayer.sentMessages)
			sent.add(String.join("|", message));
		assertEquals(Arrays.asList("Player|OnScore|10", "Player|OnReset|", "Hud|OnShow|x", "Hud|OnHide|"), sent);
	}

	@Test
	public void unityThreadHandlerDeliversEveryFormLaterOnTheUnityThread() throws Exception {
		final List<String> got = new ArrayList<>();
		UnityThreadHandler.post((Runnable) () -> got.add("runnable"));
		// A null message reaches the handler as an empty string.
		UnityThreadHandler.post((UnityMessageHandler) got::add, (String) null);
		JSONObject json = new JSONObject().put("a", 1);
		UnityThreadHandler.post((UnityMessageHandler) got::add, json);
		// Changes made after posting are not delivered; "{\"a\":1}" comes through without "b",
		// because the text is taken when the message is posted.
		json.put("b", 2);
		JsonObject gson = new JsonObject();
		gson.addProperty("c", 3);
		UnityThreadHandler.post((UnityMessageHandler) got::add, gson);
		// A null handler is skipped; "dropped" never appears.
		UnityThreadHandler.post((UnityMessageHandler) null, "dropped");
		UnityThreadHandler.post((AndroidCallbackProxy0) () -> got.add("0"));
		UnityThreadHandler.post((AndroidCallbackProxy1<Integer>) a -> got.add("" + a), 1);
		// Arguments are concatenated as strings, so 1 and 2 give "12", not 3.
		UnityThreadHandler.post((AndroidCallbackProxy2<Integer, Integer>) (a, b) -> got.add("" + a + b), 1, 2);
		UnityThreadHandler.post((AndroidCallbackProxy3<Integer, Integer, Integer>) (a, b, c) -> got.add("" + a + b + c), 1, 2, 3);
		UnityThreadHandler.post((AndroidCallbackProxy4<Integer, Integer, Integer, Integer>) (a, b, c, d) -> got.add("" + a + b + c + d), 1, 2, 3, 4);
		UnityThreadHandler.post((AndroidCallbackProxy5<Integer, Integer, Integer, Integer, Integer>) (a, b, c, d, e) -> got.add("" + a + b + c + d + e), 1, 2, 3, 4, 5);
		UnityThreadHandler.post((AndroidCallbackProxy6<Integer, Integer, Integer, Integer, Integer, Integer>) (a, b, c, d, e, f) -> got.add("" + a + b + c + d + e + f), 1, 2, 3, 4, 5, 6);
		UnityThreadHandler.post((AndroidCallbackProxy7<Integer, Integer, Integer, Integer, Integer, Integer, Integer>) (a, b, c, d, e, f, g) -> got.add("" + a + b + c + d + e + f + g), 1, 2, 3, 4, 5, 6, 7);
		UnityThreadHandler.post((AndroidCallbackProxy8<Integer, Integer, Integer, Integer, Integer, Integer, Integer, Integer>) (a, b, c, d, e, f, g, h) -> got.add("" + a + b + c + d + e + f + g + h), 1, 2, 3, 4, 5, 6, 7, 8);
		assertTrue(got.isEmpty());
		// The test thread is the Unity thread, since setup started Foundation on it.
		assertTrue(UnityThreadHandler.isInThread());
		runUnityThread();
		assertEquals(Arrays.asList("runnable", "", "{\"a\":1}", "{\"c\":3}", "0", "1", "12", "123", "1234", "12345",
				"123456", "1234567", "12345678"), got);
	}

	@Test
	public void testMethodsRoundTripThroughTheUnityThread() {
		final List<String> got = new ArrayList<>();
		org.galvivo.foundation.test.Test.method1("a", got::add);
		org.galvivo.foundation.test.Test.method2("b", got::add);
		// method3 answers with whether the first number is greater and with their sum: 5 and 3
		// give true 8, and 2 and 3 give false 5.
		org.galvivo.foundation.test.Test.method3(5, 3, (greater, sum) -> got.add(greater + " " + sum));
		org.galvivo.foundation.test.Test.method3(2, 3, (greater, sum) -> got.add(greater + " " + sum));
		// Answers are queued for the Unity thread, so the list stays empty until it runs.
		runUnityThread();
		assertEquals(Arrays.asList("M1 Output: a", "M2 Output: b", "true 8", "false 5"), got);
	}

	@Test
	public void applicationPublicKeyIsDecodedFromItsChunks() {
		// The first encoding decodes to "abxyz".
		Foundation.setEncodedApplicationPublicKey("0201030002xyzab");
		assertEquals("abxyz", Foundation.getApplicationPublicKey());
		// The empty string and the third encoding both leave the key null, so callers must handle
		// a null result.
		Foundation.setEncodedApplicationPublicKey("");
		assertNull(Foundation.getApplicationPublicKey());
		Foundation.setEncodedApplicationPublicKey("0201090002xyzab");
		assertNull(Foundation.getApplicationPublicKey());
	}

	@Test
	public void storagePathsAndSharedFileUris() throws Exception {
		// Internal storage is the activity's files directory.
		assertEquals(activity.getFilesDir().getAbsolutePath(), Foundation.getInternalStoragePath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), Foundation.getExternalStoragePath());
		// Once media is unmounted, the external path becomes null rather than a directory that
		// cannot be used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertNull(Foundation.getExternalStoragePath());

		// The shared folder is "shared" under the cache directory, and getSharedStorage creates
		// it.
		File shared = Foundation.getSharedStorage();
		assertEquals(new File(activity.getCacheDir(), "shared"), shared);
		assertTrue(shared.isDirectory());
		assertEquals(shared.getAbsolutePath(), Foundation.getSharedStoragePath());

		// The authority must be set before any shared-file URI is built; the share and save tests
		// do this in their setup.
		Foundation.setSharedFileProviderAuthorities("org.galvivo.foundation.fileprovider");
		assertEquals("content://org.galvivo.foundation.fileprovider/shared/x.png",
				Foundation.getUriForSharedFile(new File(shared, "x.png")).toString());
		try {
			// A file outside the shared folder has no URI and makes the call throw
			// IllegalArgumentException.
			Foundation.getUriForSharedFile(new File(activity.getFilesDir(), "x.png"));
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void openApplicationSettingsShowsTheAppsDetails() {
		Foundation.openApplicationSettings();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
		// The settings screen is opened with a package: URI for this application.
		assertEquals("package:org.galvivo.foundation", intent.getDataString());
	}

	private static final String[] PERMISSIONS = { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
			Manifest.permission.READ_CONTACTS };

	@Test
	public void permissionsAreCheckedAndRequested() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// checkPermission gives the PackageManager values: 0 for granted, -1 for denied.
		assertEquals(PackageManager.PERMISSION_GRANTED, Foundation.checkPermission(Manifest.permission.CAMERA));
		assertEquals(PackageManager.PERMISSION_DENIED, Foundation.checkPermission(Manifest.permission.RECORD_AUDIO));
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
		assertTrue(Foundation.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO));
		assertFalse(Foundation.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS));

		final List<int[]> answers = new ArrayList<>();
		// This callback form is called straight away when the result arrives, not through the
		// Unity thread.
		Foundation.requestPermissions(PERMISSIONS, (permissions, grantResults, states) -> {
			assertArrayEquals(PERMISSIONS, permissions);
			answers.add(grantResults);
			answers.add(states);
		});
		// The answers are given in request order: CAMERA granted, and RECORD_AUDIO and
		// READ_CONTACTS refused.
		answerPermissionRequest(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
		assertArrayEquals(new int[] { 0, -1, -1 }, answers.get(0));
		// A refusal becomes UNAUTHORIZED when the app should show a rationale, as for
		// RECORD_AUDIO, and DENIED when it should not, as for READ_CONTACTS.
		assertArrayEquals(new int[] { Foundation.PERMISSION_STATE_GRANTED, Foundation.PERMISSION_STATE_UNAUTHORIZED,
				Foundation.PERMISSION_STATE_DENIED }, answers.get(1));
	}

	@Test
	public void unityPermissionRequestAnswersJsonOnTheUnityThread() {
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
		final List<String> got = new ArrayList<>();
		// The UnityMessageHandler form reports one JSON object that maps each permission to its
		// state.
		Foundation.requestPermissions(PERMISSIONS, (UnityMessageHandler) got::add);
		answerPermissionRequest(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
		// That answer goes through the Unity thread, so nothing arrives until it runs.
		assertTrue(got.isEmpty());
		runUnityThread();
		// States come out as 1 for granted, 0 for unauthorized and 2 for denied, keyed in request
		// order.
		assertEquals(Arrays.asList("{\"android.permission.CAMERA\":1,\"android.permission.RECORD_AUDIO\":0,"
				+ "\"android.permission.READ_CONTACTS\":2}"), got);
	}
}
