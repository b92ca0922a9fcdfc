/*
 * Turns the outcome of a share chooser into a SHARE_DIALOG_RESULT_* value for the game. An
 * instance sits among Foundation's activity lifecycle listeners, and only onActivityResult does
 * any work; the other callbacks are empty.
 */
package org.galvivo.foundation.dialogs;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import org.galvivo.foundation.ActivityLifecycleListener;
import org.galvivo.foundation.Foundation;
import org.galvivo.foundation.UnityThreadHandler;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy1;

/**
 * One-shot listener for the share chooser started with its request code. It unregisters itself,
 * deletes the attachment when ShareDialog wrote it, and reports the result on the Unity thread.
 */
class ShareDialogListener implements ActivityLifecycleListener {
    private final int requestCode;
    private final File attachment;
    /**
     * When false, the attachment belongs to the caller and is kept; the shareTextAndFileAtPath
     * test checks the file still exists afterwards.
     */
    private final boolean ownsFile;
    private final AndroidCallbackProxy1<Integer> callback;

    ShareDialogListener(int requestCode, File attachment, boolean ownsFile, AndroidCallbackProxy1<Integer> callback) {
        this.requestCode = requestCode;
        this.attachment = attachment;
        this.ownsFile = ownsFile;
        this.callback = callback;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes pass through, and the listener stays registered until
        // its own code arrives.
        if (requestCode != this.requestCode)
            return;
        Foundation.removeActivityLifecycleListener(this);

        if (ownsFile && attachment != null)
            attachment.delete();

        // Any code other than OK or CANCELED stays UNDEFINED. The tests get 1 for RESULT_OK, 2 for
        // RESULT_CANCELED and 0 for RESULT_FIRST_USER.
        int result = ShareDialog.SHARE_DIALOG_RESULT_UNDEFINED;
        if (resultCode == Activity.RESULT_OK)
            result = ShareDialog.SHARE_DIALOG_RESULT_OK;
        else if (resultCode == Activity.RESULT_CANCELED)
            result = ShareDialog.SHARE_DIALOG_RESULT_CANCELLED;
        // The callback runs later on the Unity thread, not inside the activity's result callback.
        UnityThreadHandler.post(callback, result);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
