/*
 * Base account model read and written by Jackson: the "type" property picks the subclass when
 * reading and stays visible to the model, and null properties are left out. Status defaults to
 * enabled and drives the enabled and disabled checks and the colour lookups, which read the
 * "account_" UI mapping through ModelConfigurationManager. The display type name is looked up by
 * account type in AccountsHandler's id-to-name map, with a hook for subclasses to adjust it. The
 * icon key switches from "remote" to "group" once setChildCount gives a positive count.
 */
package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import zalmerio.middleware.bl.commons.PlainModelType;
import zalmerio.middleware.bl.commons.configuration.ModelConfigurationManager;
import zalmerio.middleware.bl.manager.administration.accounts.AccountsHandler;
import zalmerio.middleware.bl.manager.administration.pojo.enums.AccountStatus;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", visible = true)
@JsonSubTypes({
        @JsonSubTypes.Type(value = AWSAccount.class, name = "aws"),
        @JsonSubTypes.Type(value = DatabaseAccount.class, name = "db"),
        @JsonSubTypes.Type(value = GoogleAccount.class, name = "gae"),
        @JsonSubTypes.Type(value = HadoopAccount.class, name = "hdfs"),
        @JsonSubTypes.Type(value = RemoteXplgAccount.class, name = "remote"),
        @JsonSubTypes.Type(value = SshAccount.class, name = "ssh"),
        @JsonSubTypes.Type(value = WindowsAccount.class, name = "winAuthentication"),
        @JsonSubTypes.Type(value = S3Account.class, name = "s3"),
        @JsonSubTypes.Type(value = SNMPAccount.class, name = "snmp"),
        @JsonSubTypes.Type(value = JMSAccount.class, name = "jms"),
        @JsonSubTypes.Type(value = PluginAccount.class, name = "plugin")
})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Account extends PlainModelType {
    private static final long serialVersionUID = -3159455030186012171L;
    // Defaults to ENABLED; a null status makes both colour getters return null and both the
    // enabled and disabled checks return false.
    private AccountStatus status = AccountStatus.ENABLED;
    protected String foregroundColor;
    protected String backgroundColor;
    private static final String MAPPINGS_PREFIX = "account_";
    protected String displayTypeName;
    protected String state;

    protected String accountPath;
    protected String accountIdPath;

    public static final String NODE_TYPE_ACCOUNT_GROUP = "group";
    public static final String NODE_TYPE_REMOTE_ACCOUNT = "remote";

    // -1 means not counted; any value of zero or less keeps the image key at "remote".
    protected int childCount = -1;

    public AccountStatus getStatus() {
        return status;
    }

    public void setStatus(AccountStatus status) {
        this.status = status;
    }

    public String getForegroundColor() {
        // Computed from status rather than from the stored field; with NON_NULL inclusion, a null
        // result drops the property from the JSON.
        return status != null ? ModelConfigurationManager.getInstance().getUIMappingValue(MAPPINGS_PREFIX, status.toString()) : null;
    }

    public void setForegroundColor(String foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public String getBackgroundColor() {
        // Uses the same mapping prefix and status key as the foreground colour, so both getters
        // return the same value for a given status.
        return status != null ? ModelConfigurationManager.getInstance().getUIMappingValue(MAPPINGS_PREFIX, status.toString()) : null;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getDisplayTypeName() {
        AccountsHandler handler = new AccountsHandler();
        // A new handler is created on each call; a type missing from the map gives null, which is
        // passed on to updateDisplayTypeName.
        return updateDisplayTypeName(handler.getAccountIdToName().get(getType()));
    }

    // Subclass hook for adjusting the looked-up name; the base returns its argument unchanged,
    // null included.
    protected String updateDisplayTypeName(String displayTypeName) {
        return displayTypeName;
    }

    public void setDisplayTypeName(String displayTypeName) {
        this.displayTypeName = displayTypeName;
    }

    public boolean isAccountEnabled() {
        return AccountStatus.ENABLED.equals(status);
    }

    public boolean isAccountDisabled() {
        return AccountStatus.DISABLED.equals(status);
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }

    public String getAccountPath() {
        return accountPath;
    }

    public void setAccountPath(String accountPath) {
        this.accountPath = accountPath;
    }

    public String getAccountIdPath() {
        return accountIdPath;
    }

    public void setAccountIdPath(String accountIdPath) {
        this.accountIdPath = accountIdPath;
    }

    public String getNameIconKey() {
        // Example: a childCount of 3 gives the key "group", so the icon is the "account_" mapping
        // value for "group".
        return ModelConfigurationManager.getInstance().getUIMappingValue(MAPPINGS_PREFIX, getImageKey());
    }

    public String getImageKey() {
        // Example: the default -1, or 0, returns "remote"; 1 or more returns "group".
        if (childCount > 0) {
            return NODE_TYPE_ACCOUNT_GROUP;
        } else {
            return NODE_TYPE_REMOTE_ACCOUNT;
        }
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }
}
