/*
 * Chooses the adapter for a filter type: "remote", in any letter case, gives
 * RemoteAccountViewAdapter, while null or any other type gives the base adapter.
 */
package zalmerio.middleware.bl.manager.administration.accounts.pojo;

public class AccountsViewAdapterFactory {
    public static AccountsViewAdapter createAccountAdapter(String filterType) {
        if (filterType == null) {
            return new AccountsViewAdapter();
        }
        if (filterType.equalsIgnoreCase(Account.NODE_TYPE_REMOTE_ACCOUNT)) {
            return new RemoteAccountViewAdapter();
        }
        return new AccountsViewAdapter();
    }
}
