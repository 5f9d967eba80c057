/*
 * Turns the criteria of an AccountsRequest into a list of AddressFilter objects. Lombok's builder
 * only yields an empty instance. withAccountsRequest then copies the request's fields, and
 * buildAddressFilters makes one filter per criterion that is set.
 */
package zalmerio.eye.media.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.Builder;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressFilter;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.util.StringUtil;

@Builder
public class AccountsFilterBuilder {
    protected String filterType;
    protected boolean excludeListeners;
    protected Set<String> idsOrNames;

    /**
     * A null request leaves every field unset, so buildAddressFilters returns an empty list.
     */
    public AccountsFilterBuilder withAccountsRequest(AccountsRequest request) {
        if (request != null) {
            this.filterType = request.getFilterType();
            this.excludeListeners = request.isExcludeListeners();
            this.idsOrNames = request.getFilterIdsOrNames();
        }

        return this;
    }

    public List<AddressFilter> buildAddressFilters() {
        List<AddressFilter> filters = new ArrayList<>();

        if (StringUtil.isNotEmpty(filterType)) {
            filters.add(new MultiPluginAddressFilter(filterType));
        }

        // Listener accounts are excluded purely by runtime type.
        if (excludeListeners) {
            if (filters == null) {
                filters = new ArrayList<>();
            }

            filters.add(new AddressFilter() {
                @Override
                public boolean isAccepted(Account acc) {
                    return !(acc instanceof ListenerAccount);
                }
            });
        }

        // Unlike the name lookup in AccountsAPIHelper, this match is exact and case-sensitive,
        // against either the id or the account name.
        if (idsOrNames != null && !idsOrNames.isEmpty()) {
            filters.add(new AddressFilter() {
                @Override
                public boolean isAccepted(Account acc) {
                    return (acc.getId() != null && idsOrNames.contains(acc.getId())) ||
                            (acc.getAccountName()!=null && idsOrNames.contains(acc.getAccountName()));
                }
            });
        }

        return filters;
    }
}
