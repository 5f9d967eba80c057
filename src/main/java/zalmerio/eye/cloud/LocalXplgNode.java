/*
 * An XplgNode whose client communication is a new LocalZalmeRioClientCommunication on every call,
 * whatever the properties, pool and agent flags.
 */
package zalmerio.eye.cloud;

import java.util.Properties;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.eye.messaging.server.app.LocalZalmeRioClientCommunication;

public class LocalXplgNode extends XplgNode {
	@Override
	public ZalmeRioClientCommunication createZalmeRioClientCommunication(Properties externalProp, boolean isPool,
			boolean isAgent) {
		return new LocalZalmeRioClientCommunication();
	}
}
