/*
 * Handles a connection request by always registering a new message session and returning its id.
 * When security is enabled and a user name is given, the authenticated user security is also
 * stored in that session.
 */
package zalmerio.eye.messaging.consumers.common;

import java.util.Map;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageSession;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.security.ApplicationSecurityManager;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.util.StringUtil;

/**
 * handle zalmerio authentication request
 * register ZalmeRioMessageSession which can hold object for the lifetime of the users session
 * in case security is on, we add to the session userSecurity information from the authentication
 *
 */
public class CreateAppConnectionMessageConsumerHandler extends ZalmerioMessageConsumerHandler {

    @Override
    public void messageArrived(ZalmeRioMessage message) {

        Map data = (Map) message.getData();
        String user = (String) data.get("user");
        String passwd = (String) data.get("password");

        ZalmeRioMessageSession session = new ZalmeRioMessageSession();
        // The session is registered before authentication, so the id is still set on the response
        // when authentication throws.
        String id = sesMgr.registerSession(session);
        try {
            // With security disabled or an empty user, no credentials are checked and the session
            // carries no user security.
            if (ZalmerioSecurityManager.getInstance().isEnabled() && StringUtil.isNotEmpty(user)) {
                UserSecurity sec = ApplicationSecurityManager.getInstance().autenticate(user, passwd);
                session.registerObject("userSecurity", sec);
            }
        } catch (Exception e) {
            log.error("Failed to autenticate", e);
            this.responseMessage.setError("Failed to authenticate", e);
        }
        this.responseMessage.setSessionId(id);
    }


}
