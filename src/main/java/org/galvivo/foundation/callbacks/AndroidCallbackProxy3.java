/*
 * Callback with three typed arguments, passed in order on the Unity thread.
 */
package org.galvivo.foundation.callbacks;

public interface AndroidCallbackProxy3<T1, T2, T3> {
    void onComplete(T1 arg1, T2 arg2, T3 arg3);
}
