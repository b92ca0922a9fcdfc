/*
 * One-shot listener that waits for the permission result matching its request code, unregisters
 * itself and turns the grant results into Foundation permission states for a
 * RequestPermissionsHandler; it ignores every other callback.
 */
package org.galvivo.foundation;

import android.content.Intent;
import android.content.pm.PackageManager;

public class RequestPermissionsListener implements ActivityLifecycleListener {
	private int requestCode;
	private RequestPermissionsHandler handler;

	public RequestPermissionsListener(int requestCode, RequestPermissionsHandler handler){
		this.requestCode = requestCode;
		this.handler = handler;
	}

	@Override
	public void onCreate(){

	}

	@Override
	public void onStart(){

	}

	@Override
	public void onResume(){

	}

	@Override
	public void onPause(){

	}

	@Override
	public void onStop(){

	}

	@Override
	public void onDestroy(){

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		// Results for other requests pass through untouched. The removal happens inside the
		// fragment's dispatch, so it is queued until the loop ends.
		if (requestCode != this.requestCode) return;
		Foundation.removeActivityLifecycleListener(this);

		if (handler != null) {
			int[] permissionStates = new int[permissions.length];
			// put permissions in array
			for (int i = 0, length = permissions.length; i < length; i++)
			{
				// define permission state by grant result
				String name = permissions[i];
				// Denied with a rationale still allowed maps to UNAUTHORIZED (0), denied without
				// one to DENIED (2), and anything else to GRANTED (1). For example, grant results
				// [GRANTED, DENIED] with no rationale give states [1, 2].
				if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
					if (Foundation.shouldShowRequestPermissionRationale(name)) {
						permissionStates[i] = Foundation.PERMISSION_STATE_UNAUTHORIZED;
					}
					else {
						permissionStates[i] = Foundation.PERMISSION_STATE_DENIED;
					}
				}
				else {
					permissionStates[i] = Foundation.PERMISSION_STATE_GRANTED;
				}
			}
			handler.onComplete(permissions, grantResults, permissionStates);
		}
	}
}
