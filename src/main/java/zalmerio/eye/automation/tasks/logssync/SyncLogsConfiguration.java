/*
 * Holds the settings of the logs sync task (repository, checksum, scan, proxy remote accounts,
 * notification service and the per-node configurations) and converts them between an XML element
 * and Jackson-mapped fields. load parses a file and passes its first SyncLogsConfiguration element
 * to setConfiguration, which builds the parent-level parts first and then each SyncLogsNode,
 * handing every node the parent's checksum, notification and scan objects by reference.
 * getConfiguration writes the same structure back out. setParentLogsRepositoryScanConfig and
 * updateNodesFromParent push parent values down to the nodes after loading.
 */
package zalmerio.eye.automation.tasks.logssync;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zalmerio.logcollection.system.LogCollectionPolicy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.common.confmanager.SettingsProps;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.flux.tasks.notification.SyncLogsNotificationsServiceConfiguration;

@Log4j
public class SyncLogsConfiguration {

    public static final String SYNC_LOGS_TAG = "SyncLogsConfiguration";
    public static final String PROXY_REMOTE_TAG = "ProxyRemote";

    public static final String REPOSITORY_DIRECTORY_ATT = "repositoryDirectory";
    public static final String NUMBER_OF_THREADS_ATT = "numberOfThreads";
    public static final String SCAN_LOGS_ATT = "scanLogs";
    public static final String SCAN_PARENT_ID_ATT = "scanParentId";

    /**
     * Read from the properties once per instance, defaulting to 10; it is only the fallback for a
     * missing numberOfThreads attribute and is kept out of JSON.
     */
    @Getter
    @Setter
    @JsonIgnore
    public int MAX_NUMBER_OF_THREADS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.tasks.SyncLogsTask", 10);
    /**
     * Stays -1 until set; setConfiguration always overwrites it, with MAX_NUMBER_OF_THREADS when
     * the attribute is absent.
     */
    @Getter
    @Setter
    @JsonProperty("maxNumberOfThreadsToUse")
    protected int maxNumberOfThreadsToUse = -1;

    @Getter
    @Setter
    @JsonProperty("repository")
    protected SyncLogsRepositoryConfiguration repositoryConfig = null;
    @Getter
    @Setter
    @JsonProperty("nodes")
    protected List<SyncLogsNodeConfiguration> nodesConfig = new ArrayList<SyncLogsNodeConfiguration>();

    @Getter
    @Setter
    @JsonProperty("checksum")
    protected SyncLogsChecksumConfiguration checkSumConfig = null;

    /**
     * Rebuilt by every setConfiguration call and skipped by Jackson, so JSON-created instances
     * have none until setParentLogsRepositoryScanConfig creates one.
     */
    @Getter
    @Setter
    @JsonIgnore
    protected transient LogsRepositoryScanConfiguration logsRepositoryScanConfig = null;

    @Getter
    @Setter
    @JsonProperty("proxyRemoteAccounts")
    protected RemoteXplgAccount[] proxyRemoteAccounts;

    @JsonProperty("notificationService")
    @Getter
    @Setter
    SyncLogsNotificationsServiceConfiguration notificationsServiceConfiguration = null;

    /**
     * Only when true is the scan configuration written to XML and are the nodes left without this
     * object as their scan parent.
     */
    @JsonIgnore
    protected boolean localScanConf = false;

    @JsonProperty("settings")
    @Setter
    @Getter
    protected SettingsProps settings;

    ///////////CTORs

    public SyncLogsConfiguration() {
    }

    /**
     * List.of gives an unmodifiable list that rejects null, so setConfiguration, which appends
     * nodes, cannot be run on this instance afterwards.
     */
    public void setSyncLog(SyncLogsNodeConfiguration nodeConfig) {
        this.nodesConfig = List.of(nodeConfig);
    }

    ///////////////////////////////LOAD////////////////

    public void setConfiguration(Element elem) {

        Element directoryElem = XMLUtil.getFirstElementByTagName(elem, "SyncLogsRepository");

        // Applied before any child element is read, so the threads value is set even when no
        // children are present.
        setMaxNumberOfThreadsToUse(XMLUtil.getAttribute(elem, NUMBER_OF_THREADS_ATT, MAX_NUMBER_OF_THREADS));

        if (directoryElem != null) {
            repositoryConfig = new SyncLogsRepositoryConfiguration();
            repositoryConfig.setConfiguration(directoryElem);
        }


        Element checksumElem = XMLUtil.getFirstElementByTagName(elem, "Checksum");
        if (checksumElem != null) {
            SyncLogsChecksumConfiguration checksumConfig = new SyncLogsChecksumConfiguration();
            checksumConfig.setConfiguration(checksumElem);
            checkSumConfig = checksumConfig;
        }

        // Called unconditionally, so the previous scan configuration is always replaced, even when
        // elem holds no scan settings.
        this.logsRepositoryScanConfig = LogsRepositoryScanConfiguration.createLogsRepositoryScanConfiguration(elem);
        localScanConf = logsRepositoryScanConfig != null;

        Element remoteElem = XMLUtil.getFirstElementByTagName(elem, "ProxyRemote");
        if (remoteElem != null) {
            List<Element> list = XMLUtil.getChildsElementsByTagName(remoteElem, "Account");

            ArrayList<RemoteXplgAccount> proxyAccounts = new ArrayList<RemoteXplgAccount>();

            for (Element element : list) {
                // Every Account child is instantiated, but only RemoteXplgAccount results are
                // configured and kept; other types are dropped.
                Account acc = (Account) Configurator.createInstance(element);
                if (acc instanceof RemoteXplgAccount proxyRemoteAccount) {
                    proxyRemoteAccount.setConfiguration(element);
                    proxyAccounts.add(proxyRemoteAccount);
                }
            }

            // With no usable account the array keeps its earlier value instead of becoming empty.
            if (!proxyAccounts.isEmpty()) {
                proxyRemoteAccounts = proxyAccounts.toArray(new RemoteXplgAccount[0]);
            }
        }

        Element notificationsElem = XMLUtil.getFirstElementByTagName(elem, "NotificationsService");
        if (notificationsElem != null) {
            SyncLogsNotificationsServiceConfiguration serviceConfig = new SyncLogsNotificationsServiceConfiguration();
            serviceConfig.setConfiguration(notificationsElem);
            setNotificationsServiceConfiguration(serviceConfig);
        }

        // Nodes are read last so the checksum and notification objects built above exist; each
        // node gets them before its own setConfiguration runs, and nodes are appended, so a second
        // call adds to the earlier list.
        List<Element> list = XMLUtil.getChildsElementsByTagName(elem, "SyncLogsNode");
        for (Element e : list) {
            SyncLogsNodeConfiguration node = new SyncLogsNodeConfiguration();

            node.setCheckSumConfig(checkSumConfig);
            node.setNotificationsServiceConfiguration(notificationsServiceConfiguration);
            node.setConfiguration(e);

            node.setParentLogsRepositoryScanConfig(logsRepositoryScanConfig);

            nodesConfig.add(node);
        }
    }


    /**
     * Children are written in the order repository, checksum, scan, nodes, notification service;
     * null parts and null child elements are skipped.
     */
    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(SYNC_LOGS_TAG);

        elem.setAttribute(NUMBER_OF_THREADS_ATT, String.valueOf(getMaxNumberOfThreadsToUse()));

        if (repositoryConfig != null) {
            Element e = repositoryConfig.getConfiguration(doc);
            if (e != null) {
                elem.appendChild(e);
            }
        }

        if (checkSumConfig != null) {
            Element e = checkSumConfig.getConfiguration(doc);
            if (e != null) {
                elem.appendChild(e);
            }
        }

        if (localScanConf && (logsRepositoryScanConfig != null)) {
            Element e = logsRepositoryScanConfig.getConfiguration(doc);
            if (e != null) {
                elem.appendChild(e);
            }
        }


        if (nodesConfig != null && !nodesConfig.isEmpty()) {
            for (SyncLogsNodeConfiguration node : nodesConfig) {

                // a node sharing the parent's notification service is written without it
                boolean sameNotification = node.getNotificationsServiceConfiguration() == this.getNotificationsServiceConfiguration();
                // Identity check: clearing the shared object before serializing avoids writing the
                // same notification element under both the node and the parent.
                if (sameNotification) {
                    node.setNotificationsServiceConfiguration(null);
                }

                Element e = node.getConfiguration(doc);
                if (e != null) {
                    elem.appendChild(e);
                }

                // Restores the shared reference so the in-memory node keeps the parent's service
                // after writing.
                if (sameNotification) {
                    node.setNotificationsServiceConfiguration(this.getNotificationsServiceConfiguration());
                }
            }
        }


        SyncLogsNotificationsServiceConfiguration notificationsConf = getNotificationsServiceConfiguration();
        if (notificationsConf != null) {
            Element e = notificationsConf.getConfiguration(doc);
            if (e != null) {
                elem.appendChild(e);
            }
        }


        return elem;
    }

    /**
     * Returns false for a null path, a missing file or any Throwable during parsing or loading,
     * logging only the last at error level; true means setConfiguration finished.
     */
    public boolean load(String file) {
        if (file == null) {
            if (log.isDebugEnabled()) {
                log.debug("No sync logs configuration file defined");
            }
            return false;
        }

        if (!new File(file).exists()) {
            if (log.isDebugEnabled()) {
                log.debug("Logs sync configuration file " + file + " does not exist");
            }
            return false;
        }

        try {
            Document doc = XMLUtil.parseXML(file);

            NodeList nl = doc.getElementsByTagName(SYNC_LOGS_TAG);

            // Only the first SyncLogsConfiguration element in the document is used.
            setConfiguration((Element) nl.item(0));

            return true;

        } catch (Throwable e) {
            log.error("Failed to load sync logs configuration file " + file, e);
            return false;
        }
    }

    /**
     * A null parent is ignored; otherwise a scan configuration is created if absent and chained to
     * the parent, so a node resolves through this object and then the given parent.
     */
    public void setParentLogsRepositoryScanConfig(LogsRepositoryScanConfiguration parent) {
        if (parent == null) {
            return;
        }

        if (logsRepositoryScanConfig == null) {
            logsRepositoryScanConfig = new LogsRepositoryScanConfiguration();
        }

        this.logsRepositoryScanConfig.setParentRepositoryScanConfig(parent);

        // With a local scan configuration the nodes keep the scan parent they already had.
        if (!localScanConf) {
            if (nodesConfig != null) {
                for (SyncLogsNodeConfiguration syncLogsNodeConfiguration : nodesConfig) {
                    syncLogsNodeConfiguration.setParentLogsRepositoryScanConfig(logsRepositoryScanConfig);
                }
            }
        }
    }

    public void loadFromPolicy(LogCollectionPolicy policy) {
    }


    /**
     * Fills only the node fields that are null, so a node's own checksum, settings or notification
     * service always wins; filled values are shared references to the parent's objects, not
     * copies.
     */
    public void updateNodesFromParent() {
        if (nodesConfig != null) {
            for (SyncLogsNodeConfiguration nodeConfiguration : nodesConfig) {

                if (getCheckSumConfig() != null && nodeConfiguration.getCheckSumConfig() == null) {
                    nodeConfiguration.setCheckSumConfig(getCheckSumConfig());
                }

                if (getSettings() != null && nodeConfiguration.getSettings() == null) {
                    nodeConfiguration.setSettings(getSettings());
                }

                if (getNotificationsServiceConfiguration() != null && nodeConfiguration.getNotificationsServiceConfiguration() == null) {
                    nodeConfiguration.setNotificationsServiceConfiguration(getNotificationsServiceConfiguration());
                }
            }
        }
    }
}
