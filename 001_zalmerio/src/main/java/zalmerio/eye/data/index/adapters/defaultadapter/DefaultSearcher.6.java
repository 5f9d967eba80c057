/*
 * Answers index questions for logs kept in the default index: whether a log is indexed, whether
 * date search is supported, the last indexed time and reference, and which references bound a time
 * range. Most answers come from an indexMaxRef properties file in the log's index directory, which
 * getIndexProprties reads fresh on each call. Time-range bounds instead scan the stored uid and
 * start-time fields of every live document in the Lucene index. Merged and proxy logs are handled
 * by recursing into their member logs or by delegating to a remote searcher. For merged logs,
 * search runs the query on each member log and interleaves the results into combined start and end
 * references.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.Bits;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.SearcherWrapper;
import zalmerio.eye.data.index.adapters.SearchAdapter;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.db.OnlineDBDataReference;
import zalmerio.eye.data.log.db.OnlineDBDataSource;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.files.FileDataSourceMetaData;
import zalmerio.eye.data.log.files.MultiFilesDataReference;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.files.SshMediaMultiFilesDataSource;
import zalmerio.eye.data.log.winevent.WinEventDataReference;
import zalmerio.eye.data.log.winevent.WinEventDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;
import zalmerio.eye.data.source.meta.MetaDataReader;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.merge.MultiLogBrowingDataReference;
import zalmerio.eye.merge.MultiLogBrowsingDataSource;
import zalmerio.eye.remote.ProxyDataBuilder;
import zalmerio.eye.remote.ProxyLinearDataSource;
import zalmerio.eye.remote.ProxyLogBrowser;
import zalmerio.eye.remote.ProxyRemoteSearcher;
import zalmerio.eye.util.ZalmerioUtil;

public class DefaultSearcher extends SearchAdapter {

	/**
	 * Polled by the merge search loops; once true, no further member logs are searched and merging
	 * stops with what was collected so far.
	 */
	protected boolean isCancel = false;
	protected VersionFileNamesMapper fileNamesMapper;
	/**
	 * Set as a side effect of getMinMaxRefsByTime to the manager of the multi-file source being
	 * examined, so it always reflects the most recent call.
	 */
	protected LinearMultiDataSourceManager lmdsm;
	protected IndexSearcherWrapper searcher = null;
	protected static final Logger log = Logger.getLogger(DefaultSearcher.class);

	/**
	 * File name and reference key recovered from an index document's uid string by
	 * getUidFromString; used to rebuild a file data reference.
	 */
	static class UID {
		String fileName;
		String refKey;

		UID(String fileName, String refKey, int version) {
			this.fileName = fileName;
			this.refKey = refKey;
		}
	}



	@Override
	public boolean isIndexed(IndexedObject o) {
		// An object without a type gets one from its module member first and, failing that, from a
		// temporary log browsing manager, which is disposed in finally whether or not the lookup
		// succeeds.
		String type = o.getType();
		if (type == null) {
			try {
				ModuleMember member = SiteManagment.getInstance()
						.getModuleMember(o.getId());
				if (member != null) {
					type = member.getLogType();
				}
			} catch (Exception e) {
				log.error("Failed to get module member " + o.getId(), e);
			}
			if (type == null) {
				LinearBrowsingManager lbm = null;
				try {
					lbm = SiteManagment.getInstance().getLogBrowserManager(
							o.getId(), true, false);
					if (lbm != null) {
						type = lbm.getType();
					}
				} catch (Exception e) {
					log.error("Failed to get log browsing manager " + o.getId(),
							e);
				} finally {
					if (lbm != null) {
						lbm.dispose();
					}
				}
			}
		}
		// Only these exact type strings are routed specially; a null or any other type falls
		// through to the default index check.
		if (type != null && type.equals("MergeLog")) {
			return isMergeIndexed(o);
		}
		if (type != null && type.equals("PROXY_LOG_TYPE")) {
			return isProxyIndexed(o);
		}
		return DefaultIndexingHelper.isIndexed(o);
	}

	protected boolean isMergeIndexed(IndexedObject o) {
		try {
			MergedLogBrowserManager lbm = (MergedLogBrowserManager) SiteManagment
					.getInstance().getLogBrowserManager(o.getId(), true);
			String lbmsIds[] = lbm.getMergeBrowserInfo().getLogBrowsingIds();
			for (int i = 0; i < lbmsIds.length; i++) {
				// Each member id goes back through isIndexed, so a member that is itself merged or
				// proxied is resolved the same way; any exception, including a failed cast, is
				// logged and yields false.
				boolean result = isIndexed(new IndexedObject(lbmsIds[i]));
				// if any one of merge log browsers is indexed then return true
				if (result) {
					return result;
				}
			}
		} catch (Exception e) {
			log.error("Failed to get merge log " + o.getId(), e);
		}
		return false;
	}

	protected boolean isProxyIndexed(IndexedObject o) {
		try {
			ProxyLogBrowser lbm = (ProxyLogBrowser) SiteManagment.getInstance()
					.getLogBrowserManager(o.getId(), true);
			ProxyDataBuilder builder = (ProxyDataBuilder) lbm
					.getDefaultLinearDataBuilder();
			// A disabled proxy builder is reported as not indexed without contacting the remote
			// side.
			if (!builder.isEnabled()) {
				return false;
			}
			// The remote searcher is asked about the remote log's own browsing manager, not about
			// the local proxy id.
			ProxyRemoteSearcher searcher = new ProxyRemoteSearcher(
					builder.getComMgr(), builder.getRemoteLogId());
			return searcher
					.isIndexed(new IndexedObject(lbm.getLogBrowsingManager()));
		} catch (Exception e) {
			log.error("Failed to get proxy log " + o.getId(), e);
		}
		return false;
	}

	/**
	 * Returns null when the indexMaxRef file does not exist or cannot be read, so callers treat
	 * null as no index metadata; the stream is closed in finally and close errors are ignored.
	 */
	protected Properties getIndexProprties(String lbmId) {
		Properties prop = new Properties();
		FileInputStream in = null;
		try {
			File indexMaxRefFile = new File(
					DefaultIndexingHelper.getIndexDirectory(lbmId),
					"indexMaxRef");
			if (!indexMaxRefFile.exists()) {
				return null;
			}
			in = new FileInputStream(indexMaxRefFile);
			prop.load(in);
		} catch (Exception e) {
			log.error("failed to read index max ref file", e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		return prop;
	}

	@Override
	public boolean dateSearchSupported(String lbmId) {
		Properties prop = getIndexProprties(lbmId);
		if (prop == null) {
			return false;
		}
		String dateSearchSupported = prop
				.getProperty("dateSearchSupport");
		// Only the exact lowercase value true enables date search; a missing file or key gives
		// false.
		return dateSearchSupported != null
				&& dateSearchSupported.equals("true");
	}



	@Override
	public long getEndTime(String lbmId) {
		Properties prop = getIndexProprties(lbmId);
		// -1 means unknown: it is returned when the properties file is missing, the maxDate key is
		// missing or its value is not a parseable long.
		long result = -1;
		if (prop == null) {
			return result;
		}
		String endTime = prop.getProperty("maxDate");
		if (endTime != null) {
			try {
				result = Long.parseLong(endTime);
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Follows the same -1 convention as getEndTime, reading the firstDateSupportedDocument key
	 * instead.
	 */
	public long getFirstDateSupportedDocument(String lbmId)
	{
		Properties prop = getIndexProprties(lbmId);
		long result = -1;
		if (prop == null) {
			return result;
		}
		String time = prop.getProperty("firstDateSupportedDocument");
		if(time !=null) {
			try {
				result = Long.parseLong(time);
			} catch (Exception e) {
			}
			
		}
		return result;
	}
	
	@Override
	public DataReference[] getMaxDataRefFromFile(String lbmId) {
		// Without a data source no meta-data lookup is done, so the stored file name is used as
		// is, subject only to the indexing-version mapping.
		return getMaxDataRefFromFile(lbmId, null);
	}

	public DataReference[] getMaxDataRefFromFile(String lbmId, LinearDataSource lds) {
		try {
			Properties prop = getIndexProprties(lbmId);
			if (prop == null) {
				return null;
			}
			String maxRefFileName = prop
					.getProperty("maxRefFile");
			if (maxRefFileName == null || maxRefFileName.length() == 0) {
				return null;
			}
			VersionFileNamesMapper fileNamesMapper = null;
			// Meta-data lookup happens only for SSH-backed, dynamic-file or forced-check
			// multi-file sources; the .meta file is tried first under the name with special
			// characters replaced, then under the raw name.
			if(lds instanceof MultiFilesDataSource){
				MultiFilesDataSource mfds=(MultiFilesDataSource)lds;
				if(mfds instanceof SshMediaMultiFilesDataSource || mfds.isDynamicFile() || mfds.isForceMetaDataCheck()){
					if(fileNamesMapper==null){
						fileNamesMapper=getFileNamesMapper();
					}
					if(fileNamesMapper!=null){
						//tries to get the meta data file
						File directory=fileNamesMapper.getMetaDataDir();
						File file=new File(directory,ZalmerioUtil.replaceSpecialCharecters(maxRefFileName)+".meta");
						boolean exists = file.exists();
						if (!exists) {
//							try older implementation
							file=new File(directory,maxRefFileName+".meta");
							exists = file.exists();
						}
						if (exists) {
//							creates the ds
							FileDataSourceMetaData meta=(FileDataSourceMetaData)MetaDataReader.readMetaData(file);
							// A meta file that exists but yields no metadata or no data source
							// makes the whole lookup return null instead of falling back to the
							// stored name.
							if(meta==null){
								return null;
							}else{
								DataSource ds = getDataSource(meta);
								if(ds==null){
									return null;
								}else{
									if(ds instanceof FileDataSource){
										maxRefFileName=((FileDataSource)ds).getFile().getName();
									}//if file
								}
							}//else meta:null
						}//if meta-data file exist
					}//if fileNamesMapper!=null
				}//if meta data check needed
			}//if multi
			String maxRefKey = prop
					.getProperty("maxRefKey");
			if (maxRefKey == null || maxRefKey.length() == 0) {
				return null;
			}
			String maxRefLength = prop
					.getProperty("maxRefLength");
			if (maxRefLength == null || maxRefLength.length() == 0) {
				return null;
			}
//			get the max ref file name from the file name version
			String maxRefFileNameVersionStr = prop
					.getProperty("indexingVersion");
			// The version mapping runs only when no mapper was obtained above, so a source that
			// went through the meta-data lookup keeps its resolved name; a non-numeric
			// indexingVersion throws and is caught below, giving null.
			if (maxRefFileNameVersionStr != null && maxRefFileNameVersionStr.length()>0) {
				int maxRefFileNameVersion = Integer
						.parseInt(maxRefFileNameVersionStr);
				if(fileNamesMapper==null){
					fileNamesMapper = getFileNamesMapper();
					if(fileNamesMapper!=null){
						maxRefFileName = fileNamesMapper.getFileNameInLastIndexingVersion(maxRefFileName, maxRefFileNameVersion);
					}	
				}
			}
			DataReference maxRef = null;
			// The reference type is taken from the class name embedded in the key, and indexOf > 0
			// needs that name to appear after the first character; any other key is rebuilt as a
			// file reference for maxRefFileName with -1 as the last argument.
			if (maxRefKey != null
					&& maxRefKey.indexOf("WinEventDataReference") > 0) {
				maxRef = WinEventDataReference.createWinEventDataReference(
						maxRefKey, -1);
			} else if (maxRefKey != null
					&& maxRefKey.indexOf("OnlineDBDataReference") > 0) {
				maxRef = OnlineDBDataReference
						.createOnlineDbDataReference(maxRefKey);
			} else {
				maxRef = MultiFilesDataReference.createFileDataReference(
						maxRefKey, maxRefFileName, -1);
			}
			DataReference maxEndRef = maxRef;
			if (maxRef == null || maxEndRef == null) {
				return null;
			}
			// Both slots hold the same reference, so index 0 and index 1 both give the last
			// indexed position.
			DataReference result[] = { maxRef, maxEndRef };
			return result;
		} catch (Exception e) {
			log.error("Failed to read index max ref file", e);
			return null;
		}
	}
	@Override
	public DataReference[] getMinMaxRefsByTime(String lbmId, Date minDate,
			Date maxDate, boolean forward) throws Exception {
		// The manager is created only for this query and is disposed after the lookup returns.
		LinearBrowsingManager lbm = createLbm(null, lbmId);
		if (lbm == null) {
			return null;
		}
		DataReference result[] = getMinMaxRefsByTime(lbm, minDate, maxDate,
				forward);
		if (lbm != null) {
			lbm.dispose();
		}
		return result;
	}

	public DataReference[] getMinMaxRefsByTime(LinearBrowsingManager lbm,
			Date minDate, Date maxDate, boolean forward) throws Exception {
		if (lbm == null) {
			return null;
		}
		LinearDataSource lds = lbm.getLinearDataBuilder().getLinearDataSource();
		return getMinMaxRefsByTime(lbm.getId(),lds,minDate, maxDate, forward);
	}



	@Override
	public DataReference[] getMinMaxRefsByTime(String logId, LinearDataSource lds, Date minDate,
			Date maxDate, boolean forward)
			throws Exception {
		if (lds == null) {
			return null;
		}
		// Merged and proxy sources yield null. An XML source is unwrapped once and is handled only
		// if it wraps a multi-file source. Windows event and online DB sources are never treated
		// as dynamic files.
		if (lds instanceof MultiLogBrowsingDataSource) {
			return null;
		} else if (lds instanceof MultiFilesDataSource) {
			MultiFilesDataSource ds = (MultiFilesDataSource) lds;
			lmdsm = ds.getDataSourceManager();
			return getMinMaxRefsByLbmAndTime(logId, ds.isDynamicFile(),minDate, maxDate, forward);
		} else if (lds instanceof XMLElementDataSource) {
			XMLElementDataSource xmlDs = (XMLElementDataSource) lds;
			LogDataSource logDs = xmlDs.getDataSource();
			if (logDs instanceof MultiFilesDataSource) {
				MultiFilesDataSource ds = (MultiFilesDataSource) logDs;
				lmdsm = ds.getDataSourceManager();
				return getMinMaxRefsByLbmAndTime(logId, ds.isDynamicFile(),minDate, maxDate,
						forward);
			} else {
				return null;
			}
		} else if (lds instanceof ProxyLinearDataSource) {
			return null;
		} else if (lds instanceof WinEventDataSource) {
			return getMinMaxRefsByLbmAndTime(logId, false,minDate, maxDate, forward);
		} else if (lds instanceof OnlineDBDataSource) {
			return getMinMaxRefsByLbmAndTime(logId, false,minDate, maxDate, forward);
		} else {
			return null;
		}
	}

	protected DataReference[] getMinMaxRefsByLbmAndTime(String logId, 
			boolean isDynamicFiles, Date minDate, Date maxDate, boolean forward)
			throws Exception {
		long endTime = getEndTime(logId);
		// If the requested start is after the last indexed time, the result is the last indexed
		// reference as minimum and null as maximum; for example, stored maxDate 1000 and minDate
		// 1500 give {lastRef, null}. An unknown end time of -1 skips this shortcut.
		if (minDate != null && minDate.getTime() > endTime && endTime!=-1) {
			DataReference[] maxRefs = getMaxDataRefFromFile(logId);
			if (maxRefs == null) {
				return null;
			}
			return new DataReference[] { maxRefs[1], null };
		}
		IndexReader indexReader = null;
		String uid = null;
		long startTime = -1;
		long length = -1;
		List list = new ArrayList();
		String minUid = null;
		String maxUid = null;
		String directory = DefaultIndexingHelper.getIndexDirectory(logId);
		VersionFileNamesMapper fileNamesMapper = getFileNamesMapper();
		SearcherWrapper searcherWrapper = null;
		Directory indexDir = null;
		boolean closeReader = false;
		try {
			searcherWrapper = SearchEngineManager.getInstance()
					.getDefaultSearcherWrapper(logId);
			IndexSearcherWrapper searcher = null;
			// A pooled searcher's reader is reused when one is available. Otherwise the directory
			// is opened directly, read-only if configured, and closeReader marks that this method
			// owns the reader.
			if (searcherWrapper != null) {
				searcher = (IndexSearcherWrapper) searcherWrapper.getSearcher();
				if (searcher != null) {
					indexReader = searcher.getIndexReader();
				}//searcher
			}//searcherWrapper
			if (indexReader == null) {
				indexDir = DefaultIndexingHelper.open(new File(directory),
						DefaultIndexingHelper.getLockFactory());
				boolean openReaderInReadOnly=Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.openReaderInReadOnly", false);
				indexReader = DefaultIndexingHelper.openIndexReader(logId,
						indexDir,openReaderInReadOnly);
				closeReader = true;
			}//indexReader
			int maxDoc = indexReader.maxDoc();
			// Only these stored fields are loaded for each document; deleted documents are skipped
			// using the live-docs bits, where null means no document is deleted.
			HashSet selector = ZalmerioUtil.newHashSet(new String[] { "length",
					"uid", "startTimeLong" });
			Bits liveDocs = MultiFields.getLiveDocs(indexReader);
			for (int i = 0; i < maxDoc; i++) {
				if (liveDocs == null || liveDocs.get(i)) {
					Document doc = indexReader.document(i, selector);
					IndexableField lengthField = doc.getField("length");
					if (lengthField != null) {
						length = Long.parseLong(lengthField.stringValue());
					}
					IndexableField startTimeLongField = doc
							.getField("startTimeLong");
					if (startTimeLongField != null) {
						startTime = Long.parseLong(startTimeLongField
								.stringValue());
					}
					IndexableField uidField = doc
							.getField("uid");
					if (uidField != null) {
						uid = uidField.stringValue();
					}
					list.add(new UidWrapper(length, startTime, uid));
				}
			}
//			sorting according to the start time
			Collections.sort(list, new Comparator() {
				public int compare(Object o1, Object o2) {
					UidWrapper w1 = (UidWrapper) o1;
					UidWrapper w2 = (UidWrapper) o2;
					if(w1.startTime==w2.startTime){
						return 0;
					}else if(w1.startTime>w2.startTime){
						return 1;
					}
					return -1;
				}
			});
		} catch (Exception e) {
			// A failure while reading is only logged and the documents collected so far are still
			// used, so an index that cannot be read yields {null, null}.
			log.error("Failed to read min and max dates from index reader", e);
		} finally {
			// The pooled wrapper is always released, while the reader is closed only if it was
			// opened here.
			if (searcherWrapper != null) {
				SearchEngineManager.getInstance().releaseDefaultSearcherWrapper(
						searcherWrapper);
			}
			if (closeReader) {
				if (indexReader != null) {
					try {
						indexReader.close();
					} catch (IOException e) {
						log.error("Failed to close index reader", e);
					}
				}
			}
		}
		long minTime = (minDate != null) ? minDate.getTime() : -1;
		long maxTime = (maxDate != null) ? maxDate.getTime() : -1;
		// A missing date counts as already found, so only the bounds that were supplied keep the
		// scan going.
		boolean minUidFound = minDate == null;
		boolean maxUidFound = maxDate == null;
		// minUid ends as the last document starting at or before minTime, or the first document if
		// all start later; maxUid is the first starting strictly after maxTime. For example,
		// starts 100, 200, 300, 400 with minTime 250 and maxTime 350 give min 200 and max 400, and
		// the scan stops at 400.
		for (int i = 0; i < list.size(); i++) {
			UidWrapper w = (UidWrapper) list.get(i);
			if (minDate != null
					&& ((w.startTime <= minTime) || (minUid == null)))  
			{
				minUid = w.uid;
			} else if (minUid != null && w.startTime > minTime) {
				minUidFound = true;
			}
			if (maxDate != null && maxUid==null && w.startTime > maxTime) {
				maxUid = w.uid;
				maxUidFound = true; 
			}
			if (minUidFound && maxUidFound) {
				break;
			}
		}
		MultiFilesDataReference minRef = null;
		UID minRefUid = minUid != null ? getUidFromString(minUid) : null;
		if (minRefUid != null) {
			// For dynamic files, the name stored in the uid is mapped to the current file name
			// through its .meta file, trying the special-character name first and the raw name
			// second; if neither resolves, the reference is built with a null file name.
			if (isDynamicFiles) {
				String minRefFileName = minRefUid.fileName;
				String actualMinRefFileName = null;
				File metaDataDirectory = fileNamesMapper.getMetaDataDir();
				File file = new File(metaDataDirectory, ZalmerioUtil.replaceSpecialCharecters(minRefFileName)+ ".meta");
				boolean exists = file.exists();
				if (!exists) {
					file = new File(metaDataDirectory, minRefFileName + ".meta");
					exists = file.exists();
				}
				if (exists) {
					FileDataSourceMetaData meta = (FileDataSourceMetaData) MetaDataReader
							.readMetaData(file);
					if (meta != null) {
						DataSource ds = getDataSource(meta);
						if (ds != null && ds instanceof FileDataSource) {
							actualMinRefFileName = ((FileDataSource) ds)
									.getFile().getName();
						}
					}
				}
				minRefFileName = actualMinRefFileName;
				minRef = MultiFilesDataReference.createFileDataReference(
						minRefUid.refKey, actualMinRefFileName, -1);
			} else {
				minRef = MultiFilesDataReference.createFileDataReference(
						minRefUid.refKey, minRefUid.fileName, -1);
			}

		}//minKey
		MultiFilesDataReference maxRef = null;
		UID maxRefUid = maxUid != null ? getUidFromString(maxUid) : null;
		if (maxRefUid != null) {
//			There is max file name
			if (isDynamicFiles) {
				String maxRefFileName = maxRefUid.fileName;
				String actualMaxRefFileName = null;
				File metaDataDirectory = fileNamesMapper.getMetaDataDir();
				File file = new File(metaDataDirectory, ZalmerioUtil.replaceSpecialCharecters(maxRefFileName)+ ".meta");
				boolean exists = file.exists();
				if (!exists) {
					file = new File(metaDataDirectory, maxRefFileName + ".meta");
					exists = file.exists();
				}
				if (exists) {
					FileDataSourceMetaData meta = (FileDataSourceMetaData) MetaDataReader
							.readMetaData(file);
					if (meta != null) {
						DataSource ds = getDataSource(meta);
						if (ds != null && ds instanceof FileDataSource) {
							actualMaxRefFileName = ((FileDataSource) ds)
									.getFile().getName();
						}
					}
				}
				maxRefFileName = actualMaxRefFileName;
				maxRef = MultiFilesDataReference.createFileDataReference(
						maxRefUid.refKey, actualMaxRefFileName, -1);
			} else {
				maxRef = MultiFilesDataReference.createFileDataReference(
						maxRefUid.refKey, maxRefUid.fileName, -1);
			}
		} 
		// Either slot may be null: the minimum when minDate is null or nothing was read, and the
		// maximum when maxDate is null or no document starts after it.
		MultiFilesDataReference result[] = { minRef, maxRef };
		return result;
	}

	/**
	 * Pairs a document's start time with its uid so the documents can be sorted by time.
	 */
	static class UidWrapper {
		long startTime;
		String uid;

		public UidWrapper(long length, long startTime, String uid) {
			this.startTime = startTime;
			this.uid = uid;
		}
	}



	/**
	 * Each member log is searched separately with the member's id set on a clone of the query. The
	 * index is used when isIndexed says so; otherwise, or when that search returns null,
	 * createLogSearchResults is used.
	 */
	protected LogSearchResults search(LogSearchQuery lsq,
			LinearBrowsingManager lbm, MultiLogBrowsingDataSource ds) {
		LogSearchResults results = new LogSearchResults();
		boolean isAscend = lsq.isAscend();
		try {
			MergeSearchHelper helpers[] = new MergeSearchHelper[ds
					.getLogBrowingDataSourceCount()];
			// search each of the lbms
			for (int i = 0; !isCancel && i < helpers.length; i++) {
				helpers[i] = new MergeSearchHelper(ds
						.getLogBrowsingDataSourceAt(i), isAscend);
				// search each of the child lbms
				LinearBrowsingManager childsLbm = helpers[i].lbm;
				LogSearchQuery tmpLsq = (LogSearchQuery) lsq.clone();
				tmpLsq.setLbmsIds(new String[] { childsLbm.getId() });
				LogSearchResults searchResults = null;
				if (isIndexed(new IndexedObject(childsLbm))) {
					searchResults = search(tmpLsq, childsLbm);
				}
				if (searchResults == null) {
					searchResults = createLogSearchResults(lsq, helpers[i]);
				}
				helpers[i].setSearchResults(searchResults);
			}
			// Helpers are keyed by data source id so updateMultiRef can find the helper for each
			// component. updateData runs only after every helper has results, because it receives
			// the full helper array.
			HashMap idsToHelper = new HashMap();
			for (int i = 0; i < helpers.length; i++) {
				helpers[i].updateData(ds, helpers);
				idsToHelper.put(helpers[i].lbds.getID(), helpers[i]);
			}
			LogSearchResult result = null;
			// each time gets the earliest record and creates a mulit reference
			// for the earliest time
			// this is the task of the merge algorithm
			MultiLogBrowingDataReference startRef = null;
			MultiLogBrowingDataReference endRef = null;
			// Each pass refreshes every helper's reference, builds the combined reference for the
			// fixed side, and asks getNextHelper which member to advance, where a negative
			// position ends the merge. Ascending searches fix the start and move the end, and
			// descending searches do the opposite.
			while (!isCancel) {
				for (int i = 0; i < helpers.length; i++) {
					helpers[i].updateRef();
				}
				if (isAscend) {
					startRef = createMultiRef(helpers, true);
				} else {
					endRef = createMultiRef(helpers, false);
				}
				int position = getNextHelper(helpers, isAscend);
				if (position < 0) {
					break;
				} else {
					if (isAscend) {
						endRef = helpers[position].mdf;
						// update end ref
						endRef = updateMultiRef(endRef, idsToHelper, true);
					} else {
						startRef = helpers[position].mdf;
						// update start ref
						startRef = updateMultiRef(startRef, idsToHelper, false);
					}
					// The chosen helper advances and is refreshed with the full helper set, so the
					// next pass compares current positions.
					helpers[position].nextPosition();
					helpers[position].updateData(ds, helpers);
					result = new LogSearchResult(startRef, endRef);
					results.add(result);
				}
			}// while
			// Search info is attached on normal exit, including cancellation; after an exception
			// the results gathered so far are returned without it.
			LogSearchInfo info = createLogSearchInfo(lsq, lbm, helpers);
			results.addLogsSearchInfo(info);
			return results;
		} catch (Exception e) {
			log.error("Failed to search on merge log", e);
		}
		return results;
	}

}// class
