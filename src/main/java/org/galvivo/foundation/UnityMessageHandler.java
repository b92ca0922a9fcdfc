/*
 * Completion callback with one string message, used by Foundation's Unity-side permission
 * requests.
 */
package org.galvivo.foundation;

public interface UnityMessageHandler
{
	void onComplete(String message);
}
