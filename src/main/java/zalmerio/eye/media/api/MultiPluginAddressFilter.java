/*
 * Accepts accounts whose type matches a filter string, checking external accounts, plugin accounts
 * and all others by different rules.
 */
package zalmerio.eye.media.api;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressFilter;
import zalmerio.eye.media.ext.ExternalAccount;
import zalmerio.eye.media.plugins.PluginAccount;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.util.StringUtil;

public class MultiPluginAddressFilter implements AddressFilter {

    protected Collection<PluginKey> pluginKeys = null;
    protected String filterTypes = null;

    /**
     * The filter string is parsed as a plugin key and widened to its related plugins, or to just
     * that key when there are none. If parsing gives null, pluginKeys stays null and every plugin
     * account that has a key is rejected.
     */
    public MultiPluginAddressFilter(String filterType) {
        this.filterTypes = filterType;
        if (StringUtil.isNotEmpty(filterType)) {
            PluginKey filterKey = PluginKey.createKeyFromJsonString(filterType);
            if (filterKey != null) {
                Set<PluginKey> relatedPluginKeys = PluginManager.getInstance().getRelatedPlugins(filterKey);
                if(relatedPluginKeys != null && !relatedPluginKeys.isEmpty()){
                    pluginKeys = relatedPluginKeys;
                }else {
                    pluginKeys = new HashSet<>(Arrays.asList(filterKey));
                }
            }
        }
    }

    @Override
    public boolean isAccepted(Account acc) {
        // External accounts are compared with the raw filter string, ignoring case, rather than
        // with plugin keys.
        if(acc instanceof ExternalAccount externalAccount) {
            String type = externalAccount.getExternalAccountType();

            return type != null && type.equalsIgnoreCase(filterTypes);
        }else if(acc instanceof PluginAccount pluginAcc){
            PluginKey pluginKey = pluginAcc.getPluginKey();
            // A plugin account with no key falls through to the type check below.
            if(pluginKey != null) {
                return pluginKeys != null && pluginKeys.contains(pluginKey);
            }
        }


        // All remaining accounts decide for themselves whether the filter string matches their
        // type.
        return acc.isAcceptedByType(filterTypes);
    }
}
