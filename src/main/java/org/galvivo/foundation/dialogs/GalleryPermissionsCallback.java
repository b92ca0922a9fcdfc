package org.galvivo.foundation.dialogs;

/**
 * Receives the folded storage permission state: 1 granted, 0 unauthorized, 2 denied.
 */
interface GalleryPermissionsCallback {
    void onComplete(int result);
}
