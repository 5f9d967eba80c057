/*
 * Extends the common message with the user context and environment of the request on the server
 * side. Both fields are transient, so they are dropped when the message is serialized. setDataObj
 * writes the inherited data field directly.
 */
package zalmerio.eye.messaging.server;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;

/**
 * ZalmeRio message which hold server information.
 */
public class ZalmeRioServerMessage extends ZalmeRioMessage {

    private static final long serialVersionUID = 3813491596786892187L;
    protected transient UserContext userContext = null;
    protected transient UserEnvironment userEnvironment = null;

    public UserContext getUserContext() {
        return userContext;
    }

    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    public UserEnvironment getUserEnvironment() {
        return userEnvironment;
    }

    public void setUserEnvironment(UserEnvironment userEnvironment) {
        this.userEnvironment = userEnvironment;
    }

    public void setDataObj(Object data) {
        this.data = data;
    }

}
