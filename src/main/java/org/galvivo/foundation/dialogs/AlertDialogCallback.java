package org.galvivo.foundation.dialogs;

public interface AlertDialogCallback {
    /**
     * Receives one of the AlertDialog.RESULT_* values.
     */
    void onResult(int result);
}
