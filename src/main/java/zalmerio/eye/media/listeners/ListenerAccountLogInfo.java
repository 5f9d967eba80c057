/*
 * The internal log of a listener account: the id of the listener account it belongs to.
 */
package zalmerio.eye.media.listeners;

public class ListenerAccountLogInfo {
	protected String listenerAccountInfoId;

	public ListenerAccountLogInfo(String listenerAccountInfoId) {
		this.listenerAccountInfoId = listenerAccountInfoId;
	}

	public String getListenerAccountInfoId() {
		return listenerAccountInfoId;
	}
}
