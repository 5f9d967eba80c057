/*
 * Holds one sync-logs directory's settings: file and directory include/exclude lists, scan depth,
 * file age interval, sync flags, an optional ScanFileFilter and a repository scan configuration.
 * setConfiguration reads them from an XML element, and getConfiguration writes most of them back
 * to a new element, while Jackson maps a subset under its own property names.
 * getFileFilterConfiguration merges the scan filter, the exclude list and a default date filter
 * into one FileFilterConfiguration. setConfiguration replaces logsRepositoryScanConfig, so a
 * parent scan configuration should be attached through setParentLogsRepositoryScanConfig after
 * loading, or the link is lost.
 */
package zalmerio.eye.automation.tasks.logssync;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.Serializable;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.helpers.DateFilterHelper;
import zalmerio.eye.automation.tasks.scan.ScanFileFilter;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.files.XPLGIOFileFilter;
import zalmerio.eye.util.files.traversal.TraversalConfig;

@Setter
@Getter
@NoArgsConstructor

public class SyncLogsDirectoryConfiguration implements Serializable {
	private static final long serialVersionUID = 9010462929042480100L;

	public static final String SYNC_LOGS_DIRECTORY_TAG = "SyncLogsDirectory";
	public static final String SYNC_LOGS_DIRECTORY_SPELL_TAG = "SyncLogsDirectory";

	public static final String ATT_FILES_TO_INCLUDE = "filesToInclude";
	public static final String ATT_FILES_TO_EXCLUDE = "filesToExclude";
	public static final String ATT_DIRECTORIES_TO_INCLUDE = "directoriesToInclude";
	public static final String ATT_DIRECTORIES_TO_EXCLUDE = "directoriesToExclude";
	public static final String ATT_DIRECTORIES_TO_HIDE = "directoriesToHide";
	public static final String ATT_SUBDIRS_SCAN_LEVEL = "subdirsScanLevel";
	public static final String TIME_INTERVAL_ATT = "timeInterval";
	public static final String TIME_INTERVAL_UNIT_ATT = "timeIntervalUnit";
	public static final String CONDENSE_LOGS_TREE_ATT = "condenseLogsTree";
	public static final String FILE_SUFFIXES_TO_IGNORE_ATT = "fileSuffixesToIgnore";
	public static final String FILE_PATTERNS_TO_KEEP_ATT = "filePatternsToKeep";
	public static final String SYNC_DIRECTORY_ATT = "syncDirectory";
	public static final String KEY_ATT = "key";
	public static final String REPOSITORY_DIRECTORY_ATT = "repositoryDirectory";
	public static final String MARK_COMPLETED_TIME_ATT = "markCompletedTime";
	public static final String FULL_SYNC_ATT = "fullSync";
	public static final String KEEP_FULL_PATH_ATT = "keepFullPath";

	/**
	 * Path values that start with this exact, case-sensitive prefix are kept verbatim by
	 * fetchPathElemLowerUnlessRegex; all other values are lowercased.
	 */
	public static final String REGEXP_PREFIX = "regexp:";
	
	@JsonIgnore
	protected FilenameFilter fileNameFilter = null;
	@JsonIgnore
	protected FileFilter fileFilter = null;

	@JsonProperty("include")
	protected String filesToInclude = "";
	@JsonProperty("exclude")
	protected String filesToExclude = "";
	// comma separated lists of the directories
	@JsonProperty("directoryInclude")
	protected String directoriesToInclude = "";
	@JsonProperty("directoryExclude")
	protected String directoriesToExclude = "";
	protected String directoriesToHide = "";

	// This means - scan this level of directories below the base syncDirectory.
	protected int subdirsScanLevel = 1000;

	// search files whose last modification time is X intervals ago
	protected int timeInterval = -1;
	/**
	 * Paired with timeInterval; getConfiguration writes the unit only together with an interval
	 * other than -1.
	 */
	protected String timeIntervalUnit = null; // minutes, hours, days, weeks, months
	/**
	 * setCustomFileFilter sets this to true, and getCustomFileFilter exposes fileFilter only while
	 * it is true.
	 */
	protected boolean useFilter = false;
	protected boolean useRegexForInclude = false;
	protected boolean useRegexForExclude = false;
	protected boolean condenseTree = false;

	@JsonIgnore
	protected ScanFileFilter scanFileFilter = null;

	protected String fileSuffixesToIgnore = null;
	protected String filePatternsToKeep = null;
	protected String repositoryDirectory = "";
	protected String key = null;

	@JsonProperty("directory")
	protected String syncDirectory = "";
	/**
	 * Transient, so Java serialization drops it. setConfiguration replaces it on every load, and
	 * setParentLogsRepositoryScanConfig creates it lazily when absent.
	 */
	@JsonIgnore
	protected transient LogsRepositoryScanConfiguration logsRepositoryScanConfig = null;
	protected long markCompletedTime = -1;

	protected boolean fullSync = false;
	
	@JsonProperty("traversalConfig")
	protected TraversalConfig traversalConfig;
	
	/**
	 * Has no Lombok accessors; getConfiguration writes the repository scan configuration only when
	 * this is true.
	 */
	@JsonIgnore
	@Getter(AccessLevel.NONE)
	@Setter(AccessLevel.NONE)
	protected boolean localScanConf=false;
	
	protected boolean keepFullPath=false;

	/**
	 * Every attribute is read with a default, so loading an element that lacks an attribute resets
	 * that field. For example, a missing subdirsScanLevel becomes 1000, and a missing
	 * directoriesToHide becomes null rather than the field's initial "". File and directory
	 * include/exclude values pass through fetchPathElemLowerUnlessRegex.
	 */
	public void setConfiguration(Element elem) {

		// include files and include directories could be regular expressions
		setFilesToInclude(fetchPathElemLowerUnlessRegex(elem, ATT_FILES_TO_INCLUDE));
		setFilesToExclude(fetchPathElemLowerUnlessRegex(elem, ATT_FILES_TO_EXCLUDE));
		setDirectoriesToInclude(fetchPathElemLowerUnlessRegex(elem, ATT_DIRECTORIES_TO_INCLUDE));
		setDirectoriesToExclude(fetchPathElemLowerUnlessRegex(elem, ATT_DIRECTORIES_TO_EXCLUDE));
		setDirectoriesToHide(XMLUtil.getAttribute(elem, ATT_DIRECTORIES_TO_HIDE, null));
		setSubdirsScanLevel(XMLUtil.getAttribute(elem, ATT_SUBDIRS_SCAN_LEVEL, 1000));
		setTimeInterval(XMLUtil.getAttribute(elem, TIME_INTERVAL_ATT, -1));
		setTimeIntervalUnit(XMLUtil.getAttribute(elem, TIME_INTERVAL_UNIT_ATT, null));
		setCondenseTree(XMLUtil.getAttribute(elem, CONDENSE_LOGS_TREE_ATT, false));
		setFileSuffixesToIgnore(XMLUtil.getAttribute(elem, FILE_SUFFIXES_TO_IGNORE_ATT, null));
		setFilePatternsToKeep(XMLUtil.getAttribute(elem, FILE_PATTERNS_TO_KEEP_ATT, null));
		setKey(XMLUtil.getAttribute(elem, KEY_ATT, null));
		setRepositoryDirectory(XMLUtil.getAttribute(elem, REPOSITORY_DIRECTORY_ATT, ""));

		setMarkCompletedTime(XMLUtil.getAttribute(elem, MARK_COMPLETED_TIME_ATT, -1));
		
		
		// handle full sync flag
		setFullSync(XMLUtil.getAttribute(elem, FULL_SYNC_ATT, String.valueOf(isFullSync())).equalsIgnoreCase("true"));
		
		// Like fullSync above, a missing attribute keeps the current value, and any value other
		// than "true" (case-insensitive) gives false.
		setKeepFullPath(XMLUtil.getAttribute(elem, KEEP_FULL_PATH_ATT, String.valueOf(isKeepFullPath())).equalsIgnoreCase("true"));
		
		

		// Only a present child element replaces scanFileFilter; without one, a filter already set
		// on this instance stays.
		Element e = XMLUtil.getFirstElementByTagName(elem, "ScanFileFilter");
		if (e != null) {
			ScanFileFilter scanFileFilter = new ScanFileFilter();
			scanFileFilter.setConfiguration(e);
			setScanFileFilter(scanFileFilter);
		}

		setSyncDirectory(XMLUtil.getAttribute(elem, SYNC_DIRECTORY_ATT, ""));

		// look for local repository scan configuration
		logsRepositoryScanConfig = LogsRepositoryScanConfiguration.createLogsRepositoryScanConfiguration(elem);
		localScanConf = logsRepositoryScanConfig != null;

	}

	/**
	 * Attributes whose value is null are skipped. subdirsScanLevel and condenseTree are always
	 * written, and the optional values are written only when they differ from their "unset"
	 * marker.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(SYNC_LOGS_DIRECTORY_TAG);

		if (getFilesToInclude() != null) {
			elem.setAttribute(ATT_FILES_TO_INCLUDE, getFilesToInclude());
		}

		if (getFilesToExclude() != null) {
			elem.setAttribute(ATT_FILES_TO_EXCLUDE, getFilesToExclude());
		}

		if (getKey() != null) {
			elem.setAttribute(KEY_ATT, getKey());
		}

		elem.setAttribute(ATT_SUBDIRS_SCAN_LEVEL, String.valueOf(getSubdirsScanLevel()));

		// -1 means no age limit, so neither attribute is written. On reload the missing attributes
		// restore -1 and a null unit.
		if (timeInterval != -1) {
			elem.setAttribute(TIME_INTERVAL_ATT, String.valueOf(timeInterval));
			elem.setAttribute(TIME_INTERVAL_UNIT_ATT, timeIntervalUnit);
		}

		elem.setAttribute(CONDENSE_LOGS_TREE_ATT, String.valueOf(isCondenseTree()));

		if (getFileSuffixesToIgnore() != null) {
			elem.setAttribute(FILE_SUFFIXES_TO_IGNORE_ATT, getFileSuffixesToIgnore());
		}

		if (getFilePatternsToKeep() != null) {
			elem.setAttribute(FILE_PATTERNS_TO_KEEP_ATT, getFilePatternsToKeep());
		}

		// Written only when true. Reading an element without it keeps the reader's current value,
		// which on a fresh instance is false.
		if (isFullSync()) {
			elem.setAttribute(FULL_SYNC_ATT, String.valueOf(true));
		}

		if (scanFileFilter != null) {
			Element e = scanFileFilter.getConfiguration(doc);
			if (e != null) {
				elem.appendChild(e);
			}
		}

		if (getSyncDirectory() != null) {
			elem.setAttribute(SYNC_DIRECTORY_ATT, getSyncDirectory());
		}

		if (getRepositoryDirectory() != null) {
			elem.setAttribute(REPOSITORY_DIRECTORY_ATT, getRepositoryDirectory());
		}

		// Nested configuration is emitted only for a locally owned scan configuration, not for one
		// created just to carry a parent.
		if (localScanConf && logsRepositoryScanConfig != null) {
			Element e = logsRepositoryScanConfig.getConfiguration(doc);
			if (e != null) {
				elem.appendChild(e);
			}
		}

		// -1 marks "not set" and is left out, matching the -1 default in setConfiguration.
		if (markCompletedTime != -1) {
			elem.setAttribute(MARK_COMPLETED_TIME_ATT, String.valueOf(markCompletedTime));
		}
		
		if (isKeepFullPath()) {
			elem.setAttribute(KEEP_FULL_PATH_ATT, String.valueOf(isKeepFullPath()));
		}

		return elem;
	}

	/**
	 * A present scanFileFilter takes precedence and receives filesToExclude. Without one, a
	 * non-empty exclude list alone produces a configuration, for example "*.gz" gives a config
	 * that only excludes files. A default date filter then fills in a missing date filter,
	 * creating a configuration if needed. Returns null when there is no scan filter, no exclusions
	 * and no default date filter.
	 */
	@JsonIgnore
	public FileFilterConfiguration getFileFilterConfiguration() {
		FileFilterConfiguration fileFilterConfiguration = null;
		if (scanFileFilter != null) {
			fileFilterConfiguration = scanFileFilter.createFileFilterConfiguration(filesToExclude);
		} else if (filesToExclude != null && !filesToExclude.isEmpty()) { // if this is the only filter - e.g. exclusion
																			// of files
			fileFilterConfiguration = new FileFilterConfiguration();
			fileFilterConfiguration.setFilesToExclude(filesToExclude);
		}

		// If a default date filter is defined, use it - this will not take
		// precedence over an existing date filter.
		DateFilter dateFilter = DateFilterHelper.createDefaultDateFilter(null);

		if (dateFilter != null) {
			if (fileFilterConfiguration == null) {
				fileFilterConfiguration = new FileFilterConfiguration();
			} // if filter configuration exists without time frame defined - add time frame
				// from default date filter.

			if (fileFilterConfiguration.getDateFilter() == null) {
				fileFilterConfiguration.setDateFilter(dateFilter);
			}

		}

		return fileFilterConfiguration;
	}

	/**
	 * Maps a unit description to a date filter type code by its duration in milliseconds. For
	 * example, a unit resolving to 3600000 gives 2. An unknown unit, or any duration not listed,
	 * gives -1.
	 */
	protected int getDateFilterTimeType(String timeUnit) {

		long timeUnitMs = DateUtil.getTimeUnitByDesc(timeUnit);
		if (timeUnitMs == -1) {
			return -1;
		}

		// day
		if (timeUnitMs == 86400000L) {
			return 0;
		}

		// minute
		if (timeUnitMs == 60000L) {
			return 1;
		}

		// hour
		if (timeUnitMs == 3600000L) {
			return 2;
		}

		// week
		if (timeUnitMs == 604800000L) {
			return 3;
		}

		// month (30 days)
		if (timeUnitMs == 2592000000L) {
			return 4;
		}

		return -1;
	}

	/**
	 * A null parent is ignored. Otherwise an empty configuration is created if none exists, so the
	 * parent link always has a holder.
	 */
	public void setParentLogsRepositoryScanConfig(LogsRepositoryScanConfiguration parent) {
		if (parent == null) {
			return;
		}
		if (logsRepositoryScanConfig == null) {
			logsRepositoryScanConfig = new LogsRepositoryScanConfiguration();
		}
		logsRepositoryScanConfig.setParentRepositoryScanConfig(parent);
	}
	
	/**
	 * Example: "App*.LOG" gives "app*.log", "regexp:.*\.LOG" is returned unchanged, and a missing
	 * attribute stays null.
	 */
	protected String fetchPathElemLowerUnlessRegex(Element elem, String attr) {
		String rawVal = XMLUtil.getAttribute(elem, attr, null);
		
		return (
				(rawVal==null || rawVal.startsWith(REGEXP_PREFIX))
				?
				rawVal
				:
				rawVal.toLowerCase());
		
	}
	
	/**
	 * Returns fileFilter cast to XPLGIOFileFilter only when useFilter is set; otherwise null, so
	 * Jackson serializes no custom filter.
	 */
	@JsonProperty("customFileFilter")
	public XPLGIOFileFilter getCustomFileFilter() {
		if (useFilter) {
			return (XPLGIOFileFilter) getFileFilter();
		}
		return null;
	}

	/**
	 * A null filter is ignored and leaves useFilter and the previous filter untouched. This setter
	 * never turns useFilter back to false.
	 */
	@JsonProperty("customFileFilter")
	public void setCustomFileFilter(XPLGIOFileFilter fileFilter) {
		if (fileFilter != null) {
			setUseFilter(true);
			setFileFilter(fileFilter);
		}
	}				

}
