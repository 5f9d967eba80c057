/*
 * Answers an address-book account list request by turning its criteria into address filters and
 * returning the matching accounts on responseMessage. The criteria come from the message data or,
 * failing that, from a JSON string in the "data" property. They are converted by
 * AccountsFilterBuilder and applied by AddressBook for the calling user's context. The reply is
 * either the account list itself or its JSON text, as the caller asks.
 */
package zalmerio.eye.media.api;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.AddressFilter;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.JSONUtil;

public class AccountGetListConsumerHandler extends ZalmerioMessageConsumerHandler {

    @Override
    public void messageArrived(ZalmeRioMessage message) {
        // When verification fails the handler returns at once, leaving neither data nor an error
        // on responseMessage.
        if (!verify(message, "addressBook")) {
            return;
        }
        String name = null;
        try {
            UserSecurity security = getUser(message);
            UserContext userContext = getUserContext(security);

            AddressBook addressBook = AddressBook.getInstance();
            AccountsRequest request = (AccountsRequest) message.getData();
            // With no request in the data and no usable "data" property, request stays null and
            // the builder produces an empty filter list.
            if (request == null) {
                String data = (String) message.getProperty("data");
                if (data != null && data.length() > 0) {
                    request = JSONUtil.parseJSONFromString(AccountsRequest.class, data.toString());
                }
            }

            List<AddressFilter> filters = AccountsFilterBuilder.builder().build()
                    .withAccountsRequest(request)
                    .buildAddressFilters();

            List<Account> accountsByAllFilters = addressBook.getAccountsByAllFilters(filters, userContext);
            // Copying into a fresh list means a null or empty lookup result is sent as an empty
            // list, never as null.
            ArrayList<Account> list = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(accountsByAllFilters)) {
                list.addAll(accountsByAllFilters);
            }
            // A missing property defaults to "", so the list object is sent unless the type is
            // "json" in any letter case.
            boolean isJson = message.getPropertyStr("messageResponseType", "").equalsIgnoreCase("json");
            if (isJson) {
                responseMessage.setData(JSONUtil.stringify(list));
            }else {
                responseMessage.setData(list);
            }
        } catch (Exception e) {
            log.error("Failed to add account "+name+" for message "+getErrorProperties(message), e);
            responseMessage.setError("Failed to add account "+name+" for message "+getErrorProperties(message),e);

        }
    }
}
