/*
 * Callback with no arguments that UnityThreadHandler.post runs on the Unity thread.
 */
package org.galvivo.foundation.callbacks;

public interface AndroidCallbackProxy0 {
    void onComplete();
}
