/*
 * Object linked to a Unity GameObject by name; unitySendMessage uses that name as the receiver.
 */
package org.galvivo.foundation;

public interface UnityMessageSender {
	String getGameObjectName();
	void setGameObjectName(String name);
}
