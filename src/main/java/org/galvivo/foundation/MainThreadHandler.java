/*
 * Lets code check whether it runs on the main thread, and queue work onto the main Looper from any
 * thread.
 */
package org.galvivo.foundation;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the application's main thread.
 */
public final class MainThreadHandler {
	private MainThreadHandler() {}

	public static boolean isInThread()
	{
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public static void post(Runnable action)
	{
		new Handler(Looper.getMainLooper()).post(action);
	}
}
