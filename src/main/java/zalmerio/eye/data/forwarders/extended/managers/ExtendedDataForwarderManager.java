/*
 * The node's extended data forwarders, loaded from conf/forwarders/extendedDataForwarders.xml
 * under the home folder (<ExtendedDataForwarders> of <ExtendedDataForwarder> elements) at start and
 * again when the file changes.
 */
package zalmerio.eye.data.forwarders.extended.managers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.data.forwarders.extended.ExtendedDataForwarder;
import zalmerio.eye.data.forwarders.extended.ExtendedForwarderState;

public class ExtendedDataForwarderManager {
	private static final Logger log = Logger.getLogger(ExtendedDataForwarderManager.class);

	public static final String FORWARDERS_FILE = "conf/forwarders/extendedDataForwarders.xml";

	private static ExtendedDataForwarderManager instance;

	protected volatile LinkedHashMap<String, ExtendedDataForwarder> forwarders = new LinkedHashMap<String, ExtendedDataForwarder>();
	protected long loadedModified = -1;

	public static synchronized ExtendedDataForwarderManager getInstance() {
		if (instance == null) {
			instance = new ExtendedDataForwarderManager();
			instance.checkForChanged(true);
		}
		return instance;
	}

	/**
	 * Reloads the definitions when forced or when the file changed since they were loaded.
	 */
	public synchronized void checkForChanged(boolean force) {
		File file = new File(Configuration.ZALMERIO_ROOT_PATH + FORWARDERS_FILE);
		long modified = file.lastModified();
		if (!force && modified == loadedModified) {
			return;
		}
		LinkedHashMap<String, ExtendedDataForwarder> loaded = new LinkedHashMap<String, ExtendedDataForwarder>();
		if (file.isFile()) {
			try {
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
				NodeList elems = doc.getDocumentElement().getElementsByTagName("ExtendedDataForwarder");
				for (int i = 0; i < elems.getLength(); i++) {
					ExtendedDataForwarder forwarder = new ExtendedDataForwarder();
					forwarder.setConfiguration((Element) elems.item(i));
					loaded.put(forwarder.getId(), forwarder);
				}
			} catch (Exception e) {
				log.error("Failed to load the extended data forwarders of " + file, e);
				return;
			}
		}
		forwarders = loaded;
		loadedModified = modified;
		log.info("Loaded " + loaded.size() + " extended data forwarders from " + file);
	}

	public ExtendedDataForwarder getExtendedForwarderById(String id) {
		return id == null ? null : forwarders.get(id);
	}

	/**
	 * The forwarders of a log; only the enabled ones when onlyEnabled.
	 */
	public Collection<ExtendedDataForwarder> getExtendedForwardersByLogId(String logId, boolean onlyEnabled) {
		Collection<ExtendedDataForwarder> result = new ArrayList<ExtendedDataForwarder>();
		for (ExtendedDataForwarder forwarder : forwarders.values()) {
			if (forwarder.getLogIds().contains(logId) && (!onlyEnabled || forwarder.getState() == ExtendedForwarderState.ENABLED)) {
				result.add(forwarder);
			}
		}
		return result;
	}

	/**
	 * The forwarders that forward a log's data as soon as it is committed: its enabled forwarders
	 * that are not ad hoc.
	 */
	public Collection<ExtendedDataForwarder> getExtendedForwardersByLogIdASAP(String logId) {
		Collection<ExtendedDataForwarder> result = getExtendedForwardersByLogId(logId, true);
		result.removeIf(ExtendedDataForwarder::isAdHoc);
		return result;
	}
}
