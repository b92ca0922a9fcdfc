/*
 * Builds and shows a native Android alert whose title, message and button set come from the
 * arguments, and turns the user's choice into an integer result for the callback. Each dialog gets
 * one AlertDialogListener, which maps the positive, negative and neutral buttons, and the back key
 * where enabled, to result codes and delivers them through UnityThreadHandler.
 */
package org.galvivo.foundation.dialogs;

import org.galvivo.foundation.Foundation;
import org.galvivo.foundation.R;

public final class AlertDialog {

    /**
     * RESULT_OK and RESULT_YES share the value 1, so a callback sees the same number for either;
     * RESULT_NONE (0) marks a slot that yields no result.
     */
    public static final int RESULT_NONE = 0;
    public static final int RESULT_OK = 1;
    public static final int RESULT_CANCEL = 3;
    public static final int RESULT_NO = 2;
    public static final int RESULT_YES = 1;

    public static final int BUTTONS_OK = 0;
    public static final int BUTTONS_OK_CANCEL = 1;
    public static final int BUTTONS_YES_NO = 2;
    public static final int BUTTONS_YES_NO_CANCEL = 3;

    private AlertDialog() {
    }

    public static void show(String title, String body, int buttons, AlertDialogCallback callback) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Foundation.getRootActivity());

        if (title != null)
            builder.setTitle(title);

        if (body != null)
            builder.setMessage(body);

        // Listener arguments are positive, negative, neutral and back-key results, with Cancel
        // placed on the neutral button. A buttons value outside 0 to 3 adds no buttons or
        // listener, so the callback never receives a result.
        switch (buttons) {
            case AlertDialog.BUTTONS_OK: {
                // The back key reports RESULT_OK here, the same as pressing OK.
                AlertDialogListener listener = new AlertDialogListener(RESULT_OK, RESULT_NONE, RESULT_NONE, RESULT_OK, callback);
                builder.setPositiveButton(R.string.ok, listener);
                builder.setOnKeyListener(listener);
                builder.setCancelable(true);
                break;
            }
            case AlertDialog.BUTTONS_OK_CANCEL: {
                AlertDialogListener listener = new AlertDialogListener(RESULT_OK, RESULT_NONE, RESULT_CANCEL, RESULT_CANCEL, callback);
                builder.setPositiveButton(R.string.ok, listener);
                builder.setNeutralButton(R.string.cancel, listener);
                builder.setOnKeyListener(listener);
                builder.setCancelable(true);
                break;
            }
            case AlertDialog.BUTTONS_YES_NO: {
                // Yes/No has no key listener and is not cancelable, so the back key does nothing
                // and only a button closes the dialog.
                AlertDialogListener listener = new AlertDialogListener(RESULT_YES, RESULT_NO, RESULT_NONE, RESULT_NONE, callback);
                builder.setPositiveButton(R.string.yes, listener);
                builder.setNegativeButton(R.string.no, listener);
                builder.setCancelable(false);
                break;
            }
            case AlertDialog.BUTTONS_YES_NO_CANCEL: {
                AlertDialogListener listener = new AlertDialogListener(RESULT_YES, RESULT_NO, RESULT_CANCEL, RESULT_CANCEL, callback);
                builder.setPositiveButton(R.string.yes, listener);
                builder.setNegativeButton(R.string.no, listener);
                builder.setNeutralButton(R.string.cancel, listener);
                builder.setOnKeyListener(listener);
                builder.setCancelable(true);
                break;
            }
        }
        builder.show();
    }
}
