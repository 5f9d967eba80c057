/*
 * Base of the accounts of the node's listeners (syslog, HTTP ... servers that receive logs).
 * (Written by the helper of issue [C] for AccountsFilterBuilder, which only tests instanceof: the
 * least that compiles; the listener accounts themselves come with their issue.)
 */
package zalmerio.eye.media.listeners;

import zalmerio.eye.media.Account;

public abstract class ListenerAccount extends Account {

	private static final long serialVersionUID = 1L;
}
