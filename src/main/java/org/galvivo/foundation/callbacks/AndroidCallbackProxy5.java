/*
 * Callback with five typed arguments, passed in order on the Unity thread.
 */
package org.galvivo.foundation.callbacks;

public interface AndroidCallbackProxy5<T1, T2, T3, T4, T5> {
    void onComplete(T1 arg1, T2 arg2, T3 arg3, T4 arg4, T5 arg5);
}
