/*
 * Holds the settings for one node of a log sync task and converts them to and from a SyncLogsNode
 * XML element. setConfiguration reads attributes, directory entries, remote, proxy and plain
 * accounts, checksum, scan and notification settings from an element. getConfiguration writes them
 * back, leaving out numbers that are not positive and flags that are false. The node builds or
 * receives a scan configuration and sets it as the parent of each of its directory configurations.
 * Several string setters accept readable volume and time values and store the parsed numbers.
 */
package zalmerio.eye.automation.tasks.logssync;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.common.confmanager.SettingsProps;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.flux.tasks.notification.SyncLogsNotificationsServiceConfiguration;
import zalmerio.flux.telemetry.MetricsInfo;
import zalmerio.middleware.bl.commons.core.ExecutionType;

@Getter
@Setter
public class SyncLogsNodeConfiguration implements Serializable {

    private static final long serialVersionUID = 1448124361515409399L;

    public static final String SYNC_LOGS_NODE_TAG = "SyncLogsNode";
    public static final String REMOTE_TAG = "Remote";
    public static final String PROXY_REMOTE_TAG = "ProxyRemote";
    public static final String REPOSITORY_DIRECTORY_ATT = "repositoryDirectory";
    public static final String KEY_ATT = "key";
    public static final String READ_DATA_THROUGHPUT_ATT = "readDataThroughput";
    public static final String NUM_OD_READERS_ATT = "numberOfReaders";
    public static final String MULTI_READERS_ATT = "multiReaders";
    public static final String DATA_BLOCKS_SIZE_ATT = "dataBlocksSize";
    public static final String MAX_QUEUE_SIZE_ATT = "maxQueueSize";
    public static final String THROUGHPUT_TIME_CHECK_ATT = "throughputTimeCheck";
    public static final String FULL_SYNC_ATT = "fullSync";
    public static final String UPSTREAM_ATT = "upstream";

    protected ExecutionType executionType;
    /**
     * One entry per SyncLogsDirectory child. It stays null until setConfiguration or setFileSet
     * fills it, and getConfiguration skips it while null.
     */
    protected SyncLogsDirectoryConfiguration[] syncDirectoriesConfig = null;
    /**
     * Defaults to an empty string, which getConfiguration still writes as an attribute because
     * only null is left out.
     */
    protected String repositoryDirectory = "";

    /**
     * Set only when the first Remote element holds an Account that Configurator turns into a
     * RemoteXplgAccount; accounts of any other type are ignored.
     */
    protected RemoteXplgAccount remoteAccount;
    /**
     * Stays null, not an empty array, when no proxy account could be built.
     */
    protected RemoteXplgAccount[] proxyRemoteAccounts; // several proxies
    /**
     * Left out of JSON output, but getConfiguration still writes it to XML.
     */
    @JsonIgnore
    protected Account account;

    protected String key = null;
    /**
     * -1 marks this and the reader, block size, queue and time-check values below as unset.
     * getConfiguration writes a value only when it is greater than zero, so 0 and -1 are both
     * absent from the XML.
     */
    protected int readDataThroughput = -1;
    @JsonProperty("checksum")
    protected SyncLogsChecksumConfiguration checkSumConfig = null;
    /**
     * True only when the checksum came from this node's own Checksum element. getConfiguration
     * writes the checksum only then, so a checksum set any other way is not written into this
     * node's XML.
     */
    protected boolean localCheckSum = false;

    /**
     * Transient and left out of JSON, so it is not restored from serialized form; setConfiguration
     * or setParentLogsRepositoryScanConfig rebuild it.
     */
    @JsonIgnore
    protected transient LogsRepositoryScanConfiguration logsRepositoryScanConfig = null;
    /**
     * Controls whether the scan configuration is written back to XML and whether a new parent is
     * pushed down to the directories. setConfiguration sets it from whether the node element
     * yields its own scan configuration.
     */
    protected boolean localScanConf = false;

    protected boolean multiReaders = false;
    protected int numberOfReaders = -1;
    protected int dataBlocksSize = -1;
    protected long maxQueueSize = -1;
    protected long throughputTimeCheck = -1;
    protected boolean fullSync = false;
    /**
     * Left out of JSON, but written to XML as upstream="true" when set.
     */
    @JsonIgnore
    protected boolean upstream = false;

    @JsonProperty("notificationService")
    protected SyncLogsNotificationsServiceConfiguration notificationsServiceConfiguration = null;

    @JsonIgnore
    protected MetricsInfo metricsInfo = null;
    protected SettingsProps settings;

    /**
     * Replaces the directory array with the helper's. Unlike setConfiguration, it does not link
     * the directories to this node's scan configuration.
     */
    public void setFileSet(SyncLogsSyncLogFileSetHelper slslfsh) {
        this.syncDirectoriesConfig = slslfsh.getSyncDirectoriesConfig();
    }

    public void setConfiguration(Element elem) {
        List<Element> list = XMLUtil.getChildsElementsByTagName(elem, "SyncLogsDirectory");
        if (list.isEmpty()) {
            list = XMLUtil.getChildsElementsByTagName(elem, "SyncLogsDirectory");
        }
        // The array is rebuilt on every call, so directories from an earlier call are dropped.
        // With no SyncLogsDirectory children it becomes an empty array, not null.
        syncDirectoriesConfig = new SyncLogsDirectoryConfiguration[list.size()];
        for (int i = 0; i < list.size(); i++) {
            Element directoryElem = list.get(i);
            syncDirectoriesConfig[i] = new SyncLogsDirectoryConfiguration();
            syncDirectoriesConfig[i].setConfiguration(directoryElem);

        }

        // Most missing attributes reset to the field defaults. multiReaders, fullSync and upstream
        // fall back to their current values, so a missing flag keeps the earlier setting.
        setRepositoryDirectory(XMLUtil.getAttribute(elem, REPOSITORY_DIRECTORY_ATT, ""));
        setKey(XMLUtil.getAttribute(elem, KEY_ATT, (String) null));
        setReadDataThroughput(XMLUtil.getAttribute(elem, READ_DATA_THROUGHPUT_ATT, -1));

        setMultiReaders(XMLUtil.getAttribute(elem, MULTI_READERS_ATT, multiReaders));
        setNumberOfReaders(XMLUtil.getAttribute(elem, NUM_OD_READERS_ATT, -1));
        setDataBlocksSize(XMLUtil.getAttribute(elem, DATA_BLOCKS_SIZE_ATT, -1));
        setMaxQueueSize(XMLUtil.getAttribute(elem, MAX_QUEUE_SIZE_ATT, (long) -1));
        setThroughputTimeCheck(XMLUtil.getAttribute(elem, THROUGHPUT_TIME_CHECK_ATT, (long) -1));
        // True only for a case-insensitive "true"; any other text, such as "yes" or "1", turns the
        // flag off.
        setFullSync(XMLUtil.getAttribute(elem, FULL_SYNC_ATT, String.valueOf(isFullSync())).equalsIgnoreCase("true"));
        setUpstream(XMLUtil.getAttribute(elem, UPSTREAM_ATT, String.valueOf(isUpstream())).equalsIgnoreCase("true"));

        // Only the first Account under the first Remote element is read. If either element is
        // missing, the previous remoteAccount is kept.
        Element remoteElem = XMLUtil.getFirstElementByTagName(elem, REMOTE_TAG);
        Element remoteAccountElem = null;
        Account acc = null;
        if (remoteElem != null) {
            remoteAccountElem = XMLUtil.getFirstElementByTagName(remoteElem, "Account");
            if (remoteAccountElem != null) {
                acc = (Account) Configurator.createInstance(remoteAccountElem);
                if (acc instanceof RemoteXplgAccount) {
                    remoteAccount = (RemoteXplgAccount) acc;
                    remoteAccount.setConfiguration(remoteAccountElem);
                }
            }
        }

        // Every Account child of ProxyRemote is built and those that are not RemoteXplgAccount are
        // skipped. The array is replaced only when at least one proxy was built.
        remoteElem = XMLUtil.getFirstElementByTagName(elem, PROXY_REMOTE_TAG);
        if (remoteElem != null) {
            list = XMLUtil.getChildsElementsByTagName(remoteElem, "Account");
            List<RemoteXplgAccount> proxyAccounts = new ArrayList<>();
            for (Element element : list) {
                acc = null;
                if (element != null) {
                    acc = (Account) Configurator.createInstance(element);
                    if (acc instanceof RemoteXplgAccount) {
                        RemoteXplgAccount proxyRemoteAccount = (RemoteXplgAccount) acc;
                        proxyRemoteAccount.setConfiguration(element);
                        proxyAccounts.add(proxyRemoteAccount);
                    }
                }
            } // end of for loop
            if (!proxyAccounts.isEmpty()) {
                proxyRemoteAccounts = proxyAccounts.toArray(new RemoteXplgAccount[0]);
            }
        }

        // A null result from Configurator leaves the previous account in place.
        Element accountElem = XMLUtil.getFirstElementByTagName(elem, "Account");
        if (accountElem != null) {
            acc = (Account) Configurator.createInstance(accountElem);
            if (acc != null) {
                acc.setConfiguration(accountElem);
                account = acc;
            }
        }

        // A missing Checksum element leaves both checkSumConfig and localCheckSum as they were.
        Element checksumElem = XMLUtil.getFirstElementByTagName(elem, "Checksum");
        SyncLogsChecksumConfiguration checksumConfig = null;
        if (checksumElem != null) {
            checksumConfig = new SyncLogsChecksumConfiguration();
            checksumConfig.setConfiguration(checksumElem);
            checkSumConfig = checksumConfig;
            localCheckSum = true;
        }
        // Rebuilt from the node element on every call, then set as the parent of each directory
        // configuration.
        logsRepositoryScanConfig = LogsRepositoryScanConfiguration.createLogsRepositoryScanConfiguration(elem);
        localScanConf = logsRepositoryScanConfig != null;
        if (syncDirectoriesConfig != null) {
            for (SyncLogsDirectoryConfiguration syncLogsDirectoryConfiguration : syncDirectoriesConfig) {
                syncLogsDirectoryConfiguration.setParentLogsRepositoryScanConfig(logsRepositoryScanConfig);
            }
        }

        // A missing NotificationsService element keeps the previous notification configuration.
        Element notificationsElem = XMLUtil.getFirstElementByTagName(elem, "NotificationsService");
        if (notificationsElem != null) {
            SyncLogsNotificationsServiceConfiguration serviceConfig = new SyncLogsNotificationsServiceConfiguration();
            serviceConfig.setConfiguration(notificationsElem);
            setNotificationsServiceConfiguration(serviceConfig);
        }

    }

    /**
     * Writes the attributes first, then the child elements in a fixed order: directories,
     * checksum, scan, Remote, ProxyRemote, account, notifications. Any child builder that returns
     * null is skipped.
     */
    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(SYNC_LOGS_NODE_TAG);
        if (readDataThroughput > 0) {
            elem.setAttribute(READ_DATA_THROUGHPUT_ATT, String.valueOf(readDataThroughput));
        }
        if (getKey() != null) {
            elem.setAttribute(KEY_ATT, getKey());
        }
        if (numberOfReaders > 0) {
            elem.setAttribute(NUM_OD_READERS_ATT, String.valueOf(numberOfReaders));
        }
        if (dataBlocksSize > 0) {
            elem.setAttribute(DATA_BLOCKS_SIZE_ATT, String.valueOf(dataBlocksSize));
        }
        if (maxQueueSize > 0) {
            elem.setAttribute(MAX_QUEUE_SIZE_ATT, String.valueOf(maxQueueSize));
        }
        if (throughputTimeCheck > 0) {
            elem.setAttribute(THROUGHPUT_TIME_CHECK_ATT, String.valueOf(throughputTimeCheck));
        }
        if (multiReaders) {
            elem.setAttribute(MULTI_READERS_ATT, String.valueOf(true));
        }
        if (isFullSync()) {
            elem.setAttribute(FULL_SYNC_ATT, String.valueOf(true));
        }
        if (isUpstream()) {
            elem.setAttribute(UPSTREAM_ATT, String.valueOf(true));
        }

        Element e = null;
        Element accElem = null;
        Element remoteElem = null;

        if (syncDirectoriesConfig != null) {
            for (SyncLogsDirectoryConfiguration syncLogsDirectoryConfiguration : syncDirectoriesConfig) {
                e = syncLogsDirectoryConfiguration.getConfiguration(doc);
                if (e != null) {
                    elem.appendChild(e);
                }
            }
        }

        if (getRepositoryDirectory() != null) {
            elem.setAttribute(REPOSITORY_DIRECTORY_ATT, getRepositoryDirectory());
        }

        if (localCheckSum && checkSumConfig != null) {
            e = checkSumConfig.getConfiguration(doc);
            if (e != null) {
                elem.appendChild(e);
            }
        }

        if (localScanConf && logsRepositoryScanConfig != null) {
            e = logsRepositoryScanConfig.getConfiguration(doc);
            if (e != null) {
                elem.appendChild(e);
            }
        }

        // The Remote wrapper is added only if the account produced an element. ProxyRemote below
        // is added whenever the array is non-empty, even if every proxy returns null.
        if (remoteAccount != null) {
            remoteElem = doc.createElement(REMOTE_TAG);
            accElem = remoteAccount.getConfiguration(doc);
            if (accElem != null) {
                remoteElem.appendChild(accElem);
                elem.appendChild(remoteElem);
            }
        }
        if (proxyRemoteAccounts != null && proxyRemoteAccounts.length > 0) {
            remoteElem = doc.createElement(PROXY_REMOTE_TAG);
            for (RemoteXplgAccount proxyAccount : proxyRemoteAccounts) {
                accElem = proxyAccount.getConfiguration(doc);
                if (accElem != null) {
                    remoteElem.appendChild(accElem);
                }
            }
            elem.appendChild(remoteElem);
        }
        if (account != null) {
            accElem = account.getConfiguration(doc);
            if (accElem != null) {
                elem.appendChild(accElem);
            }
        }
        if (getNotificationsServiceConfiguration() != null) {
            e = getNotificationsServiceConfiguration().getConfiguration(doc);
            if (e != null) {
                elem.appendChild(e);
            }
        }
        return elem;
    }

    /**
     * A null parent is ignored. Otherwise a local scan configuration is created if needed and
     * linked to the parent. The directories are relinked to it only while localScanConf is false.
     */
    public void setParentLogsRepositoryScanConfig(LogsRepositoryScanConfiguration parent) {
        if (parent == null) {
            return;
        }
        if (logsRepositoryScanConfig == null) {
            logsRepositoryScanConfig = new LogsRepositoryScanConfiguration();
        }
        logsRepositoryScanConfig.setParentRepositoryScanConfig(parent);
        if (!localScanConf && syncDirectoriesConfig != null) {
            for (SyncLogsDirectoryConfiguration syncLogsDirectoryConfiguration : syncDirectoriesConfig) {
                syncLogsDirectoryConfiguration.setParentLogsRepositoryScanConfig(logsRepositoryScanConfig);
            }
        }
    }

    /**
     * Null or empty input keeps the current value. The parsed volume is narrowed to int, so it
     * must fit in an int to be kept intact.
     */
    public void setDataBlocksSizeVolume(String volume) {
        if (StringUtils.isNotEmpty(volume)) {
            setDataBlocksSize((int) ZalmerioUtil.getFormattedVolumeSize(volume));
        }
    }

    /**
     * Same as above, but the value stays a long and is not narrowed.
     */
    public void setMaxQueueSizeVolume(String volume) {
        if (StringUtils.isNotEmpty(volume)) {
            setMaxQueueSize(ZalmerioUtil.getFormattedVolumeSize(volume));
        }
    }

    /**
     * Null or empty input keeps the current value. The parsed volume is narrowed to int, just as
     * for the block size.
     */
    public void setReadDataThroughputVolume(String volume) {
        if (StringUtils.isNotEmpty(volume)) {
            setReadDataThroughput((int) ZalmerioUtil.getFormattedVolumeSize(volume));
        }
    }

    /**
     * Converts a descriptive interval string through DateUtil. Null or empty input keeps the
     * current value.
     */
    public void setThroughputTimeCheckFormatted(String timeFormat) {
        if (StringUtils.isNotEmpty(timeFormat)) {
            setThroughputTimeCheck(DateUtil.getDescriptiveTimeInterval(timeFormat));
        }
    }

    public SettingsProps settingsProps() {
        return SettingsProps.getOrEmpty(getSettings());
    }

}
