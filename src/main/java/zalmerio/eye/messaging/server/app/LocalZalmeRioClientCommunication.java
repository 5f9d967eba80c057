/*
 * Builds a message executer that runs against the application executer for this connection's
 * session id, wrapped with a user context. When no context was given, every executer uses one
 * shared context for a built-in admin user.
 */
package zalmerio.eye.messaging.server.app;

import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jaas.SecurityPrincipal;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.api.ContextAPIZalmeRioMessageExecuter;

/**
 * communication to the zalmeRio executer; without a context the local admin user context is used
 */
public class LocalZalmeRioClientCommunication extends AppZalmeRioClientCommunication {

    protected UserContext context;

    public LocalZalmeRioClientCommunication() {
    }

    public LocalZalmeRioClientCommunication(UserContext context) {
        this.context = context;
    }


    @Override
    public ZalmeRioMessageExecuter createZalmeRioMessageExecuter() {

        // The context is read at each call, so setContext affects only executers created
        // afterwards.
        return new ContextAPIZalmeRioMessageExecuter(new AppZalmeRioMessageExecuter(this.getSessionId()), context == null ? LocalAdminUserContext.getAdminUserContext() : context);
    }

    public UserContext getContext() {
        return context;
    }

    public void setContext(UserContext context) {
        this.context = context;
    }

    /**
     * A single shared instance is created when the class loads. Its user is named "localadmin" and
     * always reports itself as admin, and its security wraps that user's principal with null as
     * the second argument.
     */
    static class LocalAdminUserContext extends UserContext {

        private static final LocalAdminUserContext localUser = new LocalAdminUserContext();

        private LocalAdminUserContext() {

            ZalmerioUser user = new ZalmerioUser("localadmin") {

                @Override
                public boolean isAdmin() {
                    return true;
                }
            };

            user.setDisplayName("system Admin");

            UserSecurity security = new UserSecurity(new SecurityPrincipal(user), null);
            this.setUser(security);

        }

        public static LocalAdminUserContext getAdminUserContext() {
            return localUser;
        }
    }

}
