/*
 * Callback with two typed arguments, passed in order on the Unity thread.
 */
package org.galvivo.foundation.callbacks;

public interface AndroidCallbackProxy2<T1, T2> {
    void onComplete(T1 arg1, T2 arg2);
}
