/*
 * A plugin's sender subpart (type Sender in its plugin.json): it is given its configuration (the
 * plugin account's user data with the caller's over it), then delivers requests to what it stands
 * for (a chat, a ticket system ...) until it is closed.
 */
package zalmerio.eye.plugin;

import com.zalmerio.plugins.common.interfaces.XplgRequest;
import com.zalmerio.plugins.common.interfaces.XplgResponse;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationDetails;

public interface ZalmerioSender {

	void init(ConfigurationDetails configurationDetails) throws Exception;

	XplgResponse send(XplgRequest request) throws Exception;

	void close();
}
