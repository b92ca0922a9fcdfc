/*
 * Test methods that each post a computed result to a callback through UnityThreadHandler.post.
 */
package org.galvivo.foundation.test;

import org.galvivo.foundation.UnityThreadHandler;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy1;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy2;

public final class Test {
    public static void method1(String x, AndroidCallbackProxy1<String> callback) {
        UnityThreadHandler.post(callback, "M1 Output: " + x);
    }
    public static void method2(String x, TestCallback callback) {
        UnityThreadHandler.post(callback, "M2 Output: " + x);
    }
    public static void method3(int x1, int x2, AndroidCallbackProxy2<Boolean, Integer> callback) {
        // For example, method3(3, 2) posts true and 5.
        UnityThreadHandler.post(callback, x1 > x2, x1 + x2);
    }
}
