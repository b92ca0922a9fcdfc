/*
 * Callback with seven typed arguments, passed in order on the Unity thread.
 */
package org.galvivo.foundation.callbacks;

public interface AndroidCallbackProxy7<T1, T2, T3, T4, T5, T6, T7> {
    void onComplete(T1 arg1, T2 arg2, T3 arg3, T4 arg4, T5 arg5, T6 arg6, T7 arg7);
}
