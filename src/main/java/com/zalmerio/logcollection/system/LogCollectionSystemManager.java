/*
 * The node's log collection policies, loaded at first use from conf/logcollection/policies.xml
 * under the home folder (<LogCollectionPolicies> of <LogCollectionPolicy> elements).
 */
package com.zalmerio.logcollection.system;

import java.io.File;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;

/**
 * Holds the node's policies by id in one shared instance, which the synchronized getInstance
 * creates and loads exactly once. A missing or unreadable file leaves the map empty, and nothing
 * here reloads it later, so edits to the file need a new instance.
 */
public class LogCollectionSystemManager {
	private static final Logger log = Logger.getLogger(LogCollectionSystemManager.class);

	public static final String POLICIES_FILE = "conf/logcollection/policies.xml";

	private static LogCollectionSystemManager instance;

	/**
	 * Keyed by the id attribute; when two elements share an id, the later one replaces the
	 * earlier.
	 */
	protected HashMap<String, LogCollectionPolicy> policies = new HashMap<String, LogCollectionPolicy>();

	public static synchronized LogCollectionSystemManager getInstance() {
		if (instance == null) {
			instance = new LogCollectionSystemManager();
			// The relative path is joined by plain concatenation, so the root path has to end with
			// a separator.
			instance.load(new File(Configuration.ZALMERIO_ROOT_PATH + POLICIES_FILE));
		}
		return instance;
	}

	protected void load(File file) {
		// A missing file is not an error: the manager simply has no policies.
		if (!file.isFile()) {
			return;
		}
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			// getElementsByTagName matches nested elements at any depth, not only the root's
			// direct children.
			NodeList elems = doc.getDocumentElement().getElementsByTagName("LogCollectionPolicy");
			for (int i = 0; i < elems.getLength(); i++) {
				LogCollectionPolicy policy = new LogCollectionPolicy();
				policy.setConfiguration((Element) elems.item(i));
				policies.put(policy.getId(), policy);
			}
		} catch (Exception e) {
			// The error is logged, not thrown; policies put into the map before the failure stay
			// there.
			log.error("Failed to load the log collection policies of " + file, e);
		}
	}

	public LogCollectionPolicy getLogCollectionPolicy(String id) {
		// Both a null id and an unknown id give null.
		return id == null ? null : policies.get(id);
	}
}
