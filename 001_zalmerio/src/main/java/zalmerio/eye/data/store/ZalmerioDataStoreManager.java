/*
 * Where the node's log store lies: <data.store.directory>/<log id>/ (default data/store/ under the
 * home folder) holds a log's data files with their block indices, and the forwarding state of the
 * log: forwarding/ for the log's collection policy, forwarders/<forwarder id>/ per extended
 * forwarder.
 */
package zalmerio.eye.data.store;

import java.io.File;

import zalmerio.config.Configuration;

public class ZalmerioDataStoreManager {
	private static ZalmerioDataStoreManager instance;

	public static synchronized ZalmerioDataStoreManager getInstance() {
		if (instance == null) {
			instance = new ZalmerioDataStoreManager();
		}
		return instance;
	}

	public File getStoreDirectory() {
		File dir = new File(Configuration.getInstance().getPropertiesManager().getProperty("data.store.directory", "data/store/"));
		return dir.isAbsolute() ? dir : new File(Configuration.ZALMERIO_ROOT_PATH, dir.getPath());
	}

	public File getLogStoreDirectory(String lbmId) {
		return new File(getStoreDirectory(), lbmId);
	}

	public File getZalmerioLogDataForwardingDirectory(String lbmId) {
		return new File(getLogStoreDirectory(lbmId), "forwarding");
	}

	public File getZalmerioLogDataForwardingDirectory(String lbmId, String forwarderId) {
		return new File(new File(getLogStoreDirectory(lbmId), "forwarders"), forwarderId);
	}
}
