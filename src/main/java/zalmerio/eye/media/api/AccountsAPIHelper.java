/*
 * Resolves accounts on remote nodes through the messaging API. getListAccounts sends one account
 * list request to a node and returns the accounts, whose ids carry that node's connection path.
 * buildConnectionPathWithNames uses it repeatedly to rewrite a URN connection path so that each
 * segment shows an account name rather than an id.
 */
package zalmerio.eye.media.api;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import zalmerio.eye.media.Account;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.api.APIMessagingUtil;
import zalmerio.eye.util.uri.UrnUtil;

public class AccountsAPIHelper {
    /**
     * A handler error becomes a RuntimeException with the handler's cause, so callers never get a
     * partial list from a failed call.
     */
    public static List<Account> getListAccounts(AccountsRequest request, UserContext userContext, String nodePath) {
        String connectionPath = UrnUtil.toURI(nodePath);

        AccountsMessageProducerHandler handler = new AccountsMessageProducerHandler(request);
        handler.setConnectionPath(connectionPath);


        APIMessagingUtil.runApi(userContext, connectionPath,handler);

        if(handler.hasError()) {
            throw new RuntimeException(handler.getError(),handler.getCause());
        }

        return handler.getAccounts();
    }

    public static String buildConnectionPathWithNames(String connectionPath, UserContext userContext){
        AccountsRequest request = new AccountsRequest().setFilterType("remote");
        // A non-empty, non-URN path is first built into a URI, so plain paths can also go through
        // the lookup loop below.
        if(connectionPath != null && !connectionPath.isEmpty() && !UrnUtil.isURN(connectionPath)){
            connectionPath = UrnUtil.buildURI(connectionPath);
        }
        if(UrnUtil.isURN(connectionPath)) {
            List<String> names = new ArrayList<>();

            try {
                // Each pass takes the last segment as the key and asks the parent path for it. For
                // segments a/b/c, key c is looked up at a/b, key b at a, then key a at the path
                // left once a is removed. The loop ends when nothing remains.
                while (StringUtil.isNotEmpty(connectionPath)) {
                    String accountKey = UrnUtil.getLastResourcePath(connectionPath);
                    request.setFilterIdsOrNames(StringUtil.isNotEmpty(accountKey) ? Set.of(accountKey) : null);
                    String accountKeyPath = connectionPath;
                    connectionPath = UrnUtil.removeLastFromConnectionPath(connectionPath);

                    List<Account> listAccounts = AccountsAPIHelper.getListAccounts(request, userContext, connectionPath);
                    // A matching account gives its name, and with no match the raw key is kept,
                    // also when the node returns no accounts.
                    if (accountKey != null) {
                        Account acc = listAccounts == null ? null : listAccounts.stream().filter(account -> account.getId().equalsIgnoreCase(accountKey)
                                || account.getId().equalsIgnoreCase(accountKeyPath)
                                || account.getAccountName().equalsIgnoreCase(accountKey)
                        ).findFirst().orElse(null);
                        names.add(acc == null ? accountKey : acc.getAccountName());
                    }
                }
                // Names were collected from last to first, so they are reversed to follow the
                // path's order.
                Collections.reverse(names);

                return UrnUtil.buildURI(names);
            }catch(URISyntaxException e){
                throw new RuntimeException(e);
            }
        }
        // Null, empty and non-URN paths are returned unchanged.
        return connectionPath;
    }
}
