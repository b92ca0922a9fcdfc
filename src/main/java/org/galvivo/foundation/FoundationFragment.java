/*
 * Headless retained fragment that Foundation attaches to the root activity to observe its
 * lifecycle and receive activity and permission results, fanning each callback out to registered
 * ActivityLifecycleListener objects. Attachment runs on the main thread, and callers on other
 * threads block until it is done. Each callback records the latest lifecycle step in
 * activityState, sets dispatching, calls every listener under this object's lock and then applies
 * the adds and removes queued during the loop. activityState also lets listeners that are added or
 * removed be brought up to date on request.
 */
package org.galvivo.foundation;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FoundationFragment extends Fragment {
	/**
	 * Ordered so that a higher value means a later step; replay on add and teardown on remove
	 * compare against these with >= and <.
	 */
	public static final int ACTIVITY_STATE_NONE = 0;
	public static final int ACTIVITY_STATE_CREATED = 1;
	public static final int ACTIVITY_STATE_STARTED = 2;
	public static final int ACTIVITY_STATE_RESUMED = 3;
	public static final int ACTIVITY_STATE_PAUSED = 4;
	public static final int ACTIVITY_STATE_STOPPED = 5;
	public static final int ACTIVITY_STATE_DESTROYED = 6;

	/**
	 * Monitor used only by bindToActivity for the hand-off between the caller and the main thread.
	 */
	private final String syncRoot = "syncRoot";

	/**
	 * Listeners that receive callbacks; listenersToAdd and listenersToRemove hold changes
	 * requested during a dispatch until it ends.
	 */
	private List<ActivityLifecycleListener> activityListeners = new ArrayList<ActivityLifecycleListener>();
	private List<ActivityLifecycleListener> listenersToAdd = new ArrayList<ActivityLifecycleListener>();
	private List<ActivityLifecycleListener> listenersToRemove = new ArrayList<ActivityLifecycleListener>();
	/**
	 * Last lifecycle step seen; the result callbacks leave it unchanged.
	 */
	private int activityState = ACTIVITY_STATE_NONE;
	/**
	 * True while a callback loop runs. Adds and removes made then are queued so the list is not
	 * modified mid-iteration. The loops hold this object's lock, as adds and removes do, so other
	 * threads wait for them to end.
	 */
	private boolean dispatching = false;

	public FoundationFragment()
	{
		// Keeps this instance when the activity is re-created for a configuration change, so
		// registered listeners survive.
		setRetainInstance(true);
	}

	/**
	 * Returns only after attachToActivity has run on the main thread. If the waiting thread is
	 * interrupted, it logs and may return before attachment.
	 */
	public void bindToActivity(final Activity activity)
	{
		if (MainThreadHandler.isInThread()) {
			attachToActivity(activity);
		}
		else {
			// The lock is taken before the post, so the main thread's notify cannot come before the
			// wait.
			synchronized (syncRoot) {
				MainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						attachToActivity(activity);
						synchronized (syncRoot) {
							syncRoot.notify();
						}
					}
				});

				try {
					syncRoot.wait();
				}
				catch (InterruptedException e) {
					Log.e("FoundationFragment", "Failed to bind to root activity");
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Moves the fragment from its current activity to the given one: it removes first, then adds
	 * under the tag FoundationFragment. executePendingTransactions applies each change now, so
	 * getActivity reflects it when this returns. The same activity is a no-op, and a null activity
	 * only detaches.
	 */
	private void attachToActivity(Activity activity)
	{
		Activity currentActivity = getActivity();
		if (currentActivity == activity) return;

		// detach from current activity
		if (currentActivity != null)
		{
			FragmentManager fragmentManager = currentActivity.getFragmentManager();
			fragmentManager.beginTransaction().remove(this).commit();
			fragmentManager.executePendingTransactions();
		}

		// attach to new activity
		if (activity != null)
		{
			FragmentManager fragmentManager = activity.getFragmentManager();
			fragmentManager.beginTransaction().add(this, "FoundationFragment").commit();
			fragmentManager.executePendingTransactions();
		}
	}

	public void addActivityLifecycleListener(ActivityLifecycleListener listener)
	{
		addActivityLifecycleListener(listener, false);
	}

	/**
	 * reportCurrentState replays the steps already reached. With the state RESUMED, the new
	 * listener receives onCreate, onStart and onResume; with STOPPED, also onPause and onStop.
	 */
	public void addActivityLifecycleListener(ActivityLifecycleListener listener, boolean reportCurrentState)
	{
		synchronized (this) {
			if (dispatching) {
				listenersToAdd.add(listener);
				return;
			}
			// Outside a dispatch the listener is added at once, and any replay below runs right
			// away on the caller's thread.
			activityListeners.add(listener);
			if (reportCurrentState) {
				if (activityState >= ACTIVITY_STATE_CREATED) {
					listener.onCreate();
				}
				if (activityState >= ACTIVITY_STATE_STARTED) {
					listener.onStart();
				}
				if (activityState >= ACTIVITY_STATE_RESUMED) {
					listener.onResume();
				}
				if (activityState >= ACTIVITY_STATE_PAUSED) {
					listener.onPause();
				}
				if (activityState >= ACTIVITY_STATE_STOPPED) {
					listener.onStop();
				}
				if (activityState >= ACTIVITY_STATE_DESTROYED) {
					listener.onDestroy();
				}
			}
		}
	}

	public void removeActivityLifecycleListener(ActivityLifecycleListener listener)
	{
		removeActivityLifecycleListener(listener, false);
	}

	/**
	 * With reportCurrentState, the listener gets the teardown steps the activity has not reached
	 * yet: from RESUMED (3) it gets onPause, onStop and onDestroy; from STOPPED (5) only
	 * onDestroy; from NONE all three.
	 */
	public void removeActivityLifecycleListener(ActivityLifecycleListener listener, boolean reportCurrentState)
	{
		synchronized (this) {
			// During a dispatch only the removal is queued; the teardown replay is not performed.
			if (dispatching) {
				listenersToRemove.add(listener);
				return;
			}
			activityListeners.remove(listener);
			if (reportCurrentState) {
				if (activityState < ACTIVITY_STATE_PAUSED) {
					listener.onPause();
				}
				if (activityState < ACTIVITY_STATE_STOPPED) {
					listener.onStop();
				}
				if (activityState < ACTIVITY_STATE_DESTROYED) {
					listener.onDestroy();
				}
			}
		}
	}

	/**
	 * Runs after dispatching is cleared, so the calls below change activityListeners directly
	 * instead of queueing again. Removals go first, so a listener both added and removed during
	 * one dispatch ends up registered.
	 */
	private void applyPendingListenerChanges()
	{
		if (listenersToRemove.size() > 0) {
			for (ActivityLifecycleListener listener : listenersToRemove) {
				removeActivityLifecycleListener(listener);
			}
			listenersToRemove.clear();
		}
		if (listenersToAdd.size() > 0) {
			for (ActivityLifecycleListener listener : listenersToAdd) {
				addActivityLifecycleListener(listener);
			}
			listenersToAdd.clear();
		}
	}

	@Override
	public synchronized void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		activityState = ACTIVITY_STATE_CREATED;
		dispatching = true;
		Log.d("FoundationFragment", "send 'onCreate' to %d listeners", activityListeners.size());
		// A listener may call add or remove from here: the lock is reentrant for this thread, so
		// the call passes it and is queued by the dispatching check.
		for (ActivityLifecycleListener listener : activityListeners) {
			listener.onCreate();
		}
		dispatching = false;
		// Queued changes apply only after the loop, so a listener removed during onCreate still
		// received it, and one added during it first hears the next callback.
		applyPendingListenerChanges();
	}

	@Override
	public synchronized void onStart()
	{
		super.onStart();
		activityState = ACTIVITY_STATE_STARTED;
		dispatching = true;
		Log.d("FoundationFragment", "send 'onStart' to %d listeners", activityListeners.size());
		for (ActivityLifecycleListener listener : activityListeners) {
			listener.onStart();
		}
		dispatching = false;
		applyPendingListenerChanges();
	}

	@Override
	public synchronized void onResume()
	{
		super.onResume();
		activityState = ACTIVITY_STATE_RESUMED;
		dispatching = true;
		Log.d("FoundationFragment", "send 'onResume' to %d listeners", activityListeners.size());
		for (ActivityLifecycleListener listener : activityListeners) {
			listener.onResume();
		}
		dispatching = false;
		applyPendingListenerChanges();
	}

	@Override
	public synchronized void onPause()
	{
		super.onPause();
		activityState = ACTIVITY_STATE_PAUSED;
		dispatching = true;
		Log.d("FoundationFragment", "send 'onPause' to %d listeners", activityListeners.size());
		for (ActivityLifecycleListener listener : activityListeners) {
			listener.onPause();
		}
		dispatching = false;
		applyPendingListenerChanges();
	}

	@Override
	public synchronized void onStop()
	{
		super.onStop();
		activityState = ACTIVITY_STATE_STOPPED;
		dispatching = true;
		Log.d("FoundationFragment", "send 'onStop' to %d listeners", activityListeners.size());
		for (ActivityLifecycleListener listener : activityListeners) {
			listener.onStop();
		}
		dispatching = false;
		applyPendingListenerChanges();
	}

	@Override
	public synchronized void onDestroy()
	{
		// Unlike the other steps, listeners hear onDestroy before super.onDestroy runs.
		activityState = ACTIVITY_STATE_DESTROYED;
		dispatching = true;
		Log.d("FoundationFragment", "send 'onDestroy' to %d listeners", activityListeners.size());
		for (ActivityLifecycleListener listener : activityListeners) {
			listener.onDestroy();
		}
		dispatching = false;
		applyPendingListenerChanges();
		super.onDestroy();
	}

	@Override
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		dispatching = true;
		Log.d("FoundationFragment", "send 'onActivityResult' to %d listeners", activityListeners.size());
		// The request code is passed on unchanged; listeners filter for their own code, as
		// RequestPermissionsListener does.
		for (ActivityLifecycleListener listener : activityListeners) {
			listener.onActivityResult(requestCode, resultCode, data);
		}
		dispatching = false;
		applyPendingListenerChanges();
	}

	@Override
	public synchronized void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults)
	{
		// Results for requests that Foundation made through this fragment's requestPermissions
		// arrive here.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		dispatching = true;
		Log.d("FoundationFragment", "send 'onRequestPermissionsResult' to %d listeners", activityListeners.size());
		for (ActivityLifecycleListener listener : activityListeners) {
			listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		dispatching = false;
		applyPendingListenerChanges();
	}
}
