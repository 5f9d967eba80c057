/*
 * The node's messages to its users: written to the log4j logger "systemmessages" and kept in
 * memory.
 */
package zalmerio.eye.system.messages;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class SystemMessages {
	private static final Logger messagesLog = Logger.getLogger("systemmessages");

	protected final List<SystemMessage> messages = new ArrayList<SystemMessage>();

	public synchronized void addSystemMessage(SystemMessage message) {
		messages.add(message);
		messagesLog.info(message.getKey() + ": " + message.getText());
	}

	public synchronized List<SystemMessage> getMessages() {
		return new ArrayList<SystemMessage>(messages);
	}
}
