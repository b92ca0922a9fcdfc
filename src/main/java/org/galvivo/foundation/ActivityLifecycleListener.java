/*
 * Callbacks that FoundationFragment relays from its host activity, including activity results and
 * permission results, to each registered listener.
 */
package org.galvivo.foundation;

import android.content.Intent;

public interface ActivityLifecycleListener {
	void onCreate();
	void onStart();
	void onResume();
	void onPause();
	void onStop();
	void onDestroy();

	void onActivityResult(int requestCode, int resultCode, Intent data);
	void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
