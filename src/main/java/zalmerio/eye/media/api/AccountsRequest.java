/*
 * Holds the account list criteria: a plugin or account type, whether to drop listener accounts,
 * and a set of ids or names. It is sent as message data and can also be parsed from JSON.
 */
package zalmerio.eye.media.api;

import java.io.Serial;
import java.io.Serializable;
import java.util.Set;

import lombok.Data;

@Data
public class AccountsRequest implements Serializable {
    /**
     * Instances serialized with a different serialVersionUID value fail to deserialize, so
     * changing it breaks exchange between peers.
     */
    @Serial
    private static final long serialVersionUID = -6849794470222667710L;

    protected String filterType;
    protected boolean excludeListeners;
    /**
     * Null or empty means no id or name filtering.
     */
    protected Set<String> filterIdsOrNames;

    public String getFilterType() {
        return filterType;
    }

    public boolean isExcludeListeners() {
        return excludeListeners;
    }

    public Set<String> getFilterIdsOrNames() {
        return filterIdsOrNames;
    }

    /**
     * Setters return this so calls chain, as in new AccountsRequest().setFilterType("remote").
     */
    public AccountsRequest setFilterType(String filterType) {
        this.filterType = filterType;
        return this;
    }

    public AccountsRequest setExcludeListeners(boolean excludeListeners) {
        this.excludeListeners = excludeListeners;
        return this;
    }

    public AccountsRequest setFilterIdsOrNames(Set<String> filterIdsOrNames) {
        this.filterIdsOrNames = filterIdsOrNames;
        return this;
    }
}
