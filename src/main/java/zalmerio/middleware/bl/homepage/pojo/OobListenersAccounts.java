/*
 * The listeners a new installation starts with (conf/accounts/predefinedAccounts.json): syslog
 * servers, HTTP listeners and SAP listeners.
 */
package zalmerio.middleware.bl.homepage.pojo;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import zalmerio.eye.media.httplistener.HttpListenerAccount;
import zalmerio.eye.media.sap.SapListenerAccount;
import zalmerio.eye.media.syslog.SyslogServerAccount;

@Data
public class OobListenersAccounts {
	private List<SyslogServerAccount> syslogListeners = new ArrayList<SyslogServerAccount>();
	private List<HttpListenerAccount> httpListeners = new ArrayList<HttpListenerAccount>();
	private List<SapListenerAccount> sapListeners = new ArrayList<SapListenerAccount>();
}
