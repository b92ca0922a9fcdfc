/*
 * Static entry point that binds a retained FoundationFragment to the app's root activity and
 * routes activity starts, lifecycle listeners, permission requests and Unity messages through it.
 * start must run first, on a thread with a Looper: it hands that Looper to UnityThreadHandler and
 * picks the root activity, falling back to UnityPlayer.currentActivity. Most other members reach
 * the activity through the static fragment, so calling them before start dereferences a null
 * field. A runtime permission request registers a RequestPermissionsListener under a fresh request
 * code, and the fragment's result dispatch reaches it so it can build per-permission states for
 * the caller's handler.
 */
package org.galvivo.foundation;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.google.gson.JsonObject;
import com.unity3d.player.UnityPlayer;

import java.io.File;

public final class Foundation {
	/**
	 * Per-permission states passed to RequestPermissionsHandler: UNAUTHORIZED means denied while a
	 * rationale may still be shown, and DENIED means denied with no rationale.
	 */
	public static final int PERMISSION_STATE_UNAUTHORIZED = 0;
	public static final int PERMISSION_STATE_GRANTED = 1;
	public static final int PERMISSION_STATE_DENIED = 2;

	/**
	 * Set by start; non-null means started, and every activity-bound call goes through it.
	 */
	private static FoundationFragment fragment;
	/**
	 * True only when start found the activity through UnityPlayer.currentActivity;
	 * unitySendMessage forwards to Unity only then.
	 */
	private static boolean unityPlayer;
	/**
	 * Next code handed out by getNextRequestCode: the first call yields 1024, the next 1025, and
	 * so on.
	 */
	private static int requestCode = 1024;
	/**
	 * Chunked encoding read by getApplicationPublicKey; null until setEncodedApplicationPublicKey
	 * is called.
	 */
	private static String encodedApplicationPublicKey;
	/**
	 * FileProvider authority used by getUriForSharedFile; it must match the provider declared for
	 * the app.
	 */
	private static String sharedFileProviderAuthorities;

	public static void setEncodedApplicationPublicKey(String key)
	{
		encodedApplicationPublicKey = key;
	}

	/**
	 * Rebuilds the key from a string laid out as: a two-digit chunk count n, then n four-digit
	 * headers (a two-digit target index, then a two-digit length), then the chunk bodies in header
	 * order. Each body is cut at a running offset and stored at its target index, and the chunks
	 * are joined in index order. For example, 0201020003cdabc has two chunks: header 0102 puts cd
	 * at index 1 and header 0003 puts abc at index 0, giving abccd. Returns null when no key is
	 * set or parsing fails.
	 */
	public static String getApplicationPublicKey()
	{
		// check application public key is defined
		if (encodedApplicationPublicKey == null || encodedApplicationPublicKey.isEmpty()) {
			Log.d("Foundation", "application public key is not specified");
			return null;
		}

		// decode application public key
		try {
			int l, id;
			int chunkCount = Integer.parseInt(encodedApplicationPublicKey.substring(0, 2));
			int[] chunkIndices = new int[chunkCount + 1];
			String[] chunks = new String[chunkCount];
			// Bodies start right after the header block, 2 + 4n characters in; for n = 2 that is
			// offset 10.
			int pos = 2 + 4 * chunkCount;
			for (int i = 0; i < chunkCount; i++)
			{
				int scrambledIndex = 2 + 4 * i;
				chunkIndices[i] = Integer.parseInt(encodedApplicationPublicKey.substring(scrambledIndex + 0, scrambledIndex + 2));
				l = Integer.parseInt(encodedApplicationPublicKey.substring(scrambledIndex + 2, scrambledIndex + 4));
				id = chunkIndices[i];
				// A target index of n or more, or a length running past the end of the string,
				// throws and ends in the catch below.
				chunks[id] = encodedApplicationPublicKey.substring(pos, pos + l);
				pos += l;
			}
			String result = "";
			for (int i = 0; i < chunkCount; i++) {
				result += chunks[i];
			}
			return result;
		}
		catch (Throwable e) {
			Log.e("Foundation", "failed to get the application public key");
			return null;
		}
	}

	public static void start()
	{
		start(null);
	}

	/**
	 * Does nothing if already started. The calling thread must have a Looper, which becomes
	 * UnityThreadHandler's target; otherwise this throws. With a null rootActivity it reads
	 * UnityPlayer.currentActivity, and any failure there is rethrown.
	 */
	public static void start(Activity rootActivity)
	{
		if (isStarted()) {
			return;
		}

		// check Unity thread Looper is defined
		Looper looper = Looper.myLooper();
		if (looper == null) {
			throw new RuntimeException("Failed to start Foundation module because unity thread Looper is not defined");
		}
		UnityThreadHandler.setLooper(looper);
		// An explicitly passed activity leaves this false, so unitySendMessage then only logs.
		unityPlayer = false;

		// find application root activity
		if (rootActivity == null)
		{
			try
			{
				rootActivity = UnityPlayer.currentActivity;
				unityPlayer = rootActivity != null;
			}
			catch (Throwable e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}

		// create Foundation fragment and attach it to the root activity
		fragment = new FoundationFragment();
		fragment.bindToActivity(rootActivity);
	}

	public static boolean isStarted()
	{
		return fragment != null;
	}

	public static boolean isUnityPlayer()
	{
		return unityPlayer;
	}

	/**
	 * Returns the activity the fragment is attached to at the moment, or null when it is not
	 * attached.
	 */
	public static Activity getRootActivity()
	{
		return fragment.getActivity();
	}

	public static String getPackageName()
	{
		return getRootActivity().getPackageName();
	}

	public static Application getApplication()
	{
		return getRootActivity().getApplication();
	}

	public static Context getApplicationContext()
	{
		return getRootActivity().getApplicationContext();
	}

	public static void addActivityLifecycleListener(ActivityLifecycleListener listener)
	{
		fragment.addActivityLifecycleListener(listener);
	}

	public static void addActivityLifecycleListener(ActivityLifecycleListener listener, boolean reportState)
	{
		fragment.addActivityLifecycleListener(listener, reportState);
	}

	public static void removeActivityLifecycleListener(ActivityLifecycleListener listener)
	{
		fragment.removeActivityLifecycleListener(listener);
	}

	public static void removeActivityLifecycleListener(ActivityLifecycleListener listener, boolean reportState)
	{
		fragment.removeActivityLifecycleListener(listener, reportState);
	}

	public static void startActivity(Intent intent)
	{
		fragment.startActivity(intent);
	}

	public static void startActivity(Intent intent, Bundle options)
	{
		fragment.startActivity(intent, options);
	}

	public static void startActivityForResult(Intent intent, int requestCode)
	{
		fragment.startActivityForResult(intent, requestCode);
	}

	public static int getNextRequestCode()
	{
		return requestCode++;
	}

	/**
	 * Returns the app's private files directory, or null when no activity is bound or the lookup
	 * fails.
	 */
	public static String getInternalStoragePath()
	{
		String result = null;
		Activity activity = getRootActivity();
		if (activity == null) return null;
		try {
			result = activity.getApplicationContext().getFilesDir().getAbsolutePath();
		}
		catch (Throwable e) {
			Log.e("Foundation", "Failed to get path to internal storage");
		}
		return result;
	}

	/**
	 * Returns the shared external storage root only while its state is MEDIA_MOUNTED; an empty
	 * path or any failure also gives null.
	 */
	public static String getExternalStoragePath()
	{
		String result = null;
		try {
			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				result = Environment.getExternalStorageDirectory().getAbsolutePath();
				if (result == null || result.length() == 0) {
					result = null;
					Log.e("Foundation", "Failed to get path to external storage");
				}
			}
		}
		catch (Throwable e) {
			Log.e("Foundation", "Failed to get path to external storage");
		}
		return result;
	}

	/**
	 * Opens the system details screen for this app through a URI of the form package:<package
	 * name>.
	 */
	public static void openApplicationSettings() {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", Foundation.getPackageName(), null);
		intent.setData(uri);
		Foundation.startActivity(intent);
	}

	// REQUEST PERMISSIONS ----------------------------

	public static int checkPermission(String name) {
		// Below API 23 permissions are granted at install, so GRANTED is reported without asking
		// the system.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return PackageManager.PERMISSION_GRANTED;
		}
		return checkSelfPermissionInternal(name);
	}

	/**
	 * Kept separate and marked for API 23, so checkSelfPermission is reached only after the
	 * version check in checkPermission.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private static int checkSelfPermissionInternal(String name) {
		return Foundation.getApplicationContext().checkSelfPermission(name);
	}

	public static boolean shouldShowRequestPermissionRationale(String name) {
		// Before API 23 there is no runtime prompt, so no rationale is ever needed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return false;
		}
		return shouldShowRequestPermissionRationaleInternal(name);
	}

	@TargetApi(Build.VERSION_CODES.M)
	public static boolean shouldShowRequestPermissionRationaleInternal(String name) {
		return Foundation.getRootActivity().shouldShowRequestPermissionRationale(name);
	}

	/**
	 * The handler's onComplete gets the permission names, the platform grant results and
	 * Foundation PERMISSION_STATE values, with matching indices.
	 */
	public static void requestPermissions(String[] permissions, RequestPermissionsHandler handler) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			handlePreMarshmallowPermissions(permissions, handler);
		}
		else {
			requestRuntimePermissions(permissions, handler);
		}
	}

	private static void handlePreMarshmallowPermissions(
			final String[] permissions,
			final RequestPermissionsHandler handler) {
		// Reports every permission as granted, at once and on the calling thread; with a null
		// handler nothing is reported.
		if (handler == null) return;
		int[] grantResults = new int[permissions.length];
		int[] permissionStates = new int[permissions.length];
		for (int i = 0; i < permissions.length; i++) {
			grantResults[i] = PackageManager.PERMISSION_GRANTED;
			permissionStates[i] = Foundation.PERMISSION_STATE_GRANTED;
		}
		handler.onComplete(permissions, grantResults, permissionStates);
	}

	private static void requestRuntimePermissions(
			final String[] permissions,
			final RequestPermissionsHandler handler) {
		// The listener is registered before the request is made, so it is in place when the
		// fragment dispatches the result; it removes itself once its code comes back.
		int currentRequestCode = Foundation.getNextRequestCode();
		Foundation.addActivityLifecycleListener(new RequestPermissionsListener(currentRequestCode, handler));
		fragment.requestPermissions(permissions, currentRequestCode);
	}

	/**
	 * Each permission name becomes a key in a JSON object whose value is its state, e.g.
	 * {"android.permission.CAMERA": 1} when granted; a null or empty array gives {}. The object is
	 * posted through UnityThreadHandler together with the Unity handler.
	 */
	public static void requestPermissions(String[] permissions, final UnityMessageHandler handler) {
		Foundation.requestPermissions(permissions, new RequestPermissionsHandler() {
			@Override
			public void onComplete(String[] permissions, int[] grantResults, int[] permissionStates) {
				JsonObject message = new JsonObject();
				if (permissions != null && permissions.length > 0) {
					for (int i = 0; i < permissions.length; i++) {
						message.addProperty(permissions[i], permissionStates[i]);
					}
				}
				UnityThreadHandler.post(handler, message);
			}
		});
	}

	// UNITY ------------------------------------------

	public static void setSharedFileProviderAuthorities(String value) {
		sharedFileProviderAuthorities = value;
	}

	/**
	 * Creates cacheDir/shared if missing, on every call, and returns it; the mkdirs result is
	 * ignored, so an existing directory is fine.
	 */
	public static File getSharedStorage() {
		Context context = Foundation.getApplicationContext();
		File sharedDirectory = new File(context.getCacheDir(), "shared");
		sharedDirectory.mkdirs();
		return sharedDirectory;
	}

	public static String getSharedStoragePath() {
		return Foundation.getSharedStorage().getAbsolutePath();
	}

	/**
	 * Needs setSharedFileProviderAuthorities first; FileProvider rejects files outside the paths
	 * configured for that authority.
	 */
	public static Uri getUriForSharedFile(File file) {
		return FileProvider.getUriForFile(
				Foundation.getApplicationContext(), sharedFileProviderAuthorities, file);
	}

	/**
	 * A null message is sent as an empty string. The call is logged, but it reaches Unity only
	 * when start found the activity through UnityPlayer.
	 */
	public static void unitySendMessage(String receiver, String method, String message) {
		if (message == null) message = "";

		Log.d("Foundation", "Call '%s.%s(\"%s\")'", receiver, method, message);
		if (Foundation.unityPlayer) {
			UnityPlayer.UnitySendMessage(receiver, method, message);
		}
	}

	public static void unitySendMessage(String receiver, String method) {
		unitySendMessage(receiver, method, null);
	}

	/**
	 * Uses the sender's GameObject name as the receiver; when that name is null, nothing is sent
	 * and an error is logged.
	 */
	public static void unitySendMessage(UnityMessageSender sender, String method, String message) {
		String receiver = sender.getGameObjectName();
		if (receiver == null)
		{
			Log.e("Foundation",
					"Failed to call '%s.%s(\"%s\")'\n" +
					"Sender is not linked to Unity GameObject",
					sender.getClass().toString(), method, message);
		}
		else
		{
			unitySendMessage(receiver, method, message);
		}
	}

	public static void unitySendMessage(UnityMessageSender sender, String method) {
		unitySendMessage(sender, method, null);
	}

}
