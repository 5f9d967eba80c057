/*
 * Base of the accounts of the node's listeners (syslog, HTTP ... servers that receive logs):
 * SyslogServerAccount, HttpListenerAccount, SapListenerAccount.
 */
package zalmerio.eye.media.listeners;

import zalmerio.eye.media.Account;

public abstract class ListenerAccount extends Account {

	private static final long serialVersionUID = 1L;
}
