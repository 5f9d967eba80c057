/*
 * Sends a "getAccountsList" request over messaging and collects the reply. getRequest builds the
 * outgoing message from accountsRequest. responseArrived stores the returned accounts, or records
 * the error. When connectionPath is set before the reply arrives, each account is copied and its
 * id is prefixed with that path, so callers can tell which node it came from.
 */
package zalmerio.eye.media.api;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.media.Account;
import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.uri.UrnUtil;

@Data
public class AccountsMessageProducerHandler extends ZalmerioMessageProducerHandler {
    protected AccountsRequest accountsRequest;
    protected List<Account> accounts;
    protected String connectionPath;

    public AccountsMessageProducerHandler(){
    }

    public AccountsMessageProducerHandler(AccountsRequest accountsRequest) {
        this.setAccountsRequest(accountsRequest);
    }

    @Override
    protected ZalmeRioMessage getRequest() {
        ZalmeRioMessage msg = new ZalmeRioMessage();
        msg.setHandlerKey("getAccountsList");
        // A null request is replaced by an empty one, so the receiver builds no filters and lists
        // every account the user may see.
        if (this.accountsRequest == null) {
            msg.setData(new AccountsRequest());
        } else {
            msg.setData(accountsRequest);
        }
        return msg;
    }

    @Override
    protected void responseArrived(ZalmeRioMessage response) {
        // On an error response, accounts keeps its earlier value, which is null unless setAccounts
        // was called.
        if(!response.containsError()){
            accounts = (List<Account>) response.getData();
            if(accounts != null && !accounts.isEmpty() && StringUtil.isNotEmpty(connectionPath)){
                // Working on copies leaves the objects from the response untouched. An account
                // with id x becomes UrnUtil.append(connectionPath, x) and records connectionPath.
                accounts = accounts.stream().map(acc -> {
                    Account a = (Account)acc.copy();
                    a.setConnectionPath(connectionPath);
                    a.setId(UrnUtil.append(connectionPath, a.getId()));
                    return a;
                }).collect(Collectors.toList());
            } else if(accounts == null){
                accounts = new ArrayList<>();
            }

        }else {
            updateError(response);
        }
    }

    public AccountsRequest getAccountsRequest() {
        return accountsRequest;
    }

    public List<Account> getAccounts() {
        return accounts;
    }

    public String getConnectionPath() {
        return connectionPath;
    }

    public AccountsMessageProducerHandler setAccountsRequest(AccountsRequest accountsRequest) {
        this.accountsRequest = accountsRequest;
        return this;
    }

    public AccountsMessageProducerHandler setAccounts(List<Account> accounts) {
        this.accounts = accounts;
        return this;
    }

    public AccountsMessageProducerHandler setConnectionPath(String connectionPath) {
        this.connectionPath = connectionPath;
        return this;
    }
}
