/*
 * Routes Runnables and callback calls onto the thread of a Looper registered through setLooper.
 * Every post overload uses one lazily created Handler. Each callback overload drops a null
 * callback without posting anything. Otherwise it wraps the call in a Runnable, so the callback
 * runs later on the looper's thread rather than the caller's. The string and JSON overloads hand
 * the callback an empty string in place of null, while the numbered proxy overloads pass their
 * arguments through unchanged. setLooper has to run before the first post, because the Handler is
 * bound to whatever looper holds at that moment.
 */
package org.galvivo.foundation;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.galvivo.foundation.callbacks.AndroidCallbackProxy0;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy1;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy2;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy3;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy4;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy5;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy6;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy7;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy8;
import org.json.JSONObject;

public final class UnityThreadHandler {

    /**
     * Target looper, and also the reference isInThread compares against; being static, it is
     * shared by every caller in the process.
     */
    private static Looper looper;
    /**
     * Built on first use from looper and then kept, so a later setLooper changes what isInThread
     * reports but not where posts are delivered.
     */
    private static Handler handler;

    private UnityThreadHandler() {
    }

    public static void setLooper(Looper value) {
        looper = value;
    }

    /**
     * A thread with no looper of its own gets null from Looper.myLooper(), so it reads as false
     * unless looper itself is still null, in which case both sides match and the result is true.
     */
    public static boolean isInThread() {
        return Looper.myLooper() == looper;
    }

    /**
     * The first post fixes the target thread: setLooper(a), post, setLooper(b) still delivers
     * every later post on a's thread.
     */
    private static Handler getHandler() {
        if (handler == null)
            handler = new Handler(looper);
        return handler;
    }

    /**
     * Queues action as given, with no null check, and returns at once; action runs later on the
     * looper thread.
     */
    public static void post(Runnable action) {
        getHandler().post(action);
    }

    public static void post(final UnityMessageHandler callback, final String result) {
        // A null callback queues no work at all.
        if (callback == null)
            return;
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Null is turned into an empty string when the Runnable runs, so the callback
                // never receives null.
                callback.onComplete(result == null ? "" : result);
            }
        });
    }

    public static void post(final UnityMessageHandler callback, final JSONObject result) {
        if (callback == null)
            return;
        // Serialized here on the caller's thread, so changes made to result after this call don't
        // reach the callback; a null object becomes an empty string.
        final String resultString = (result != null) ? result.toString() : "";
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(resultString);
            }
        });
    }

    public static void post(final UnityMessageHandler callback, final JsonObject result) {
        if (callback == null)
            return;
        // Same as the org.json overload but for a Gson JsonObject, whose toString gives its JSON
        // text.
        final String resultString = (result != null) ? result.toString() : "";
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(resultString);
            }
        });
    }

    public static void post(final AndroidCallbackProxy0 callback) {
        if (callback == null)
            return;
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete();
            }
        });
    }

    /**
     * The numbered overloads differ only in arity: arguments are captured as given, may be null,
     * and reach onComplete in the same order once the looper runs the Runnable.
     */
    public static <T1> void post(final AndroidCallbackProxy1<T1> callback, final T1 arg1) {
        if (callback == null)
            return;
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(arg1);
            }
        });
    }

    public static <T1, T2> void post(final AndroidCallbackProxy2<T1, T2> callback, final T1 arg1, final T2 arg2) {
        if (callback == null)
            return;
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(arg1, arg2);
            }
        });
    }

    public static <T1, T2, T3> void post(final AndroidCallbackProxy3<T1, T2, T3> callback, final T1 arg1, final T2 arg2, final T3 arg3) {
        if (callback == null)
            return;
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(arg1, arg2, arg3);
            }
        });
    }

    public static <T1, T2, T3, T4> void post(final AndroidCallbackProxy4<T1, T2, T3, T4> callback,
                                             final T1 arg1, final T2 arg2, final T3 arg3, final T4 arg4) {
        if (callback == null)
            return;
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(arg1, arg2, arg3, arg4);
            }
        });
    }

    public static <T1, T2, T3, T4, T5> void post(final AndroidCallbackProxy5<T1, T2, T3, T4, T5> callback,
                                                 final T1 arg1, final T2 arg2, final T3 arg3, final T4 arg4, final T5 arg5) {
        if (callback == null)
            return;
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(arg1, arg2, arg3, arg4, arg5);
            }
        });
    }

    public static <T1, T2, T3, T4, T5, T6> void post(final AndroidCallbackProxy6<T1, T2, T3, T4, T5, T6> callback,
                                                     final T1 arg1, final T2 arg2, final T3 arg3, final T4 arg4, final T5 arg5, final T6 arg6) {
        if (callback == null)
            return;
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(arg1, arg2, arg3, arg4, arg5, arg6);
            }
        });
    }

    public static <T1, T2, T3, T4, T5, T6, T7> void post(final AndroidCallbackProxy7<T1, T2, T3, T4, T5, T6, T7> callback,
                                                         final T1 arg1, final T2 arg2, final T3 arg3, final T4 arg4, final T5 arg5, final T6 arg6, final T7 arg7) {
        if (callback == null)
            return;
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(arg1, arg2, arg3, arg4, arg5, arg6, arg7);
            }
        });
    }

    public static <T1, T2, T3, T4, T5, T6, T7, T8> void post(
            final AndroidCallbackProxy8<T1, T2, T3, T4, T5, T6, T7, T8> callback,
            final T1 arg1, final T2 arg2, final T3 arg3, final T4 arg4, final T5 arg5, final T6 arg6, final T7 arg7, final T8 arg8) {
        if (callback == null)
            return;
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
            }
        });
    }
}
