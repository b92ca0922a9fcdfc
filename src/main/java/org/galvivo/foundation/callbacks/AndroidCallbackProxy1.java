/*
 * Callback with one typed argument, which UnityThreadHandler.post delivers on the Unity thread.
 */
package org.galvivo.foundation.callbacks;

public interface AndroidCallbackProxy1<T1> {
    void onComplete(T1 arg1);
}
