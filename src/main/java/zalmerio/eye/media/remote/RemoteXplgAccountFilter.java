/*
 * Address filter of the remote-node accounts: accepts RemoteXplgAccount only.
 */
package zalmerio.eye.media.remote;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressFilter;

public class RemoteXplgAccountFilter implements AddressFilter {

	public RemoteXplgAccountFilter() {
	}

	@Override
	public boolean isAccepted(Account account) {
		return account instanceof RemoteXplgAccount;
	}
}
