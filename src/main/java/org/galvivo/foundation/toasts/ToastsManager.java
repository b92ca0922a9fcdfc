package org.galvivo.foundation.toasts;

import android.widget.Toast;

import org.galvivo.foundation.Foundation;

// Provides an API to show toast messages (short on screen popups)
@SuppressWarnings("unused")
public final class ToastsManager {
    /**
     * Static-only API; the private constructor prevents instances.
     */
    private ToastsManager() {
    }

    // Shows a short toast message
    public static void showText(String message) {
        Toast.makeText(Foundation.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
}
