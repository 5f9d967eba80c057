/*
 * A message of the node to its users (new local applications detected ...): its key and its text.
 */
package zalmerio.eye.system.messages;

public class SystemMessage {
	protected String key;
	protected String text;
	protected long time = System.currentTimeMillis();

	public SystemMessage(String key, String text) {
		this.key = key;
		this.text = text;
	}

	public String getKey() {
		return key;
	}

	public String getText() {
		return text;
	}

	public long getTime() {
		return time;
	}
}
