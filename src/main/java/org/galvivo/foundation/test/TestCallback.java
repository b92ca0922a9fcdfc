/*
 * A UnityMessageHandler under the test package's own name; it adds no methods.
 */
package org.galvivo.foundation.test;

import org.galvivo.foundation.UnityMessageHandler;

public interface TestCallback extends UnityMessageHandler {
}
