/*
 * Maps the pressed button, or the back key, to the result codes it was built with, and posts that
 * code to the callback on the UnityThreadHandler thread.
 */
package org.galvivo.foundation.dialogs;

import android.content.DialogInterface;
import android.view.KeyEvent;

import org.galvivo.foundation.UnityThreadHandler;

class AlertDialogListener implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener {

    private final int positiveResult;
    private final int negativeResult;
    private final int neutralResult;

    /**
     * Result for the back key; RESULT_NONE leaves the key to the dialog's default handling.
     */
    private final int keyResult;

    private final AlertDialogCallback callback;

    public AlertDialogListener(int ok, int no, int cancel, int key, AlertDialogCallback callback) {
        positiveResult = ok;
        negativeResult = no;
        neutralResult = cancel;
        keyResult = key;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                reportResult(positiveResult);
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                reportResult(neutralResult);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                reportResult(negativeResult);
                break;

            // Any other which value reports RESULT_NONE.
            default:
                reportResult(AlertDialog.RESULT_NONE);
                break;
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only the back key is intercepted: the dialog is dismissed before the result is reported
        // and true consumes the event; otherwise false lets the dialog handle the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (keyResult != AlertDialog.RESULT_NONE) {
                dialog.dismiss();
                reportResult(keyResult);
                return true;
            }
        }
        return false;
    }

    private void reportResult(final int result) {
        // With a null callback the result is dropped and nothing is posted.
        if (callback == null)
            return;

        UnityThreadHandler.post(new Runnable() {
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
