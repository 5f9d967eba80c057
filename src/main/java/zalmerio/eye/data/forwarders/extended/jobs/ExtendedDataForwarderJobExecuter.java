/*
 * Runs one queued job that forwards a log's stored data through the outputs of an extended data
 * forwarder. execute reads the request from the job details, resolves the forwarder and decides
 * whether to forward at all: the log must have committed data, a new-data-only position may be
 * seeded first, and missing protocols are filled from the forwarder's outputs. It then builds an
 * ZalmerioCollectionAdapter with an optional date filter and writers, points it at a per-forwarder
 * forwarding directory, and runs init then collect. onlySaveMetaData writes a meta file that fixes
 * a start position in the store, so later collection resumes from there rather than from the start
 * of the data. The adapter lives in the field ca so that stop can halt a running collection, and
 * execute always releases it through dispose in its finally block.
 */
package zalmerio.eye.data.forwarders.extended.jobs;

import com.zalmerio.logcollection.admin.helpers.LogCollectionAdminHelper;
import com.zalmerio.logcollection.collection.AdapterCollectionRequest;
import com.zalmerio.logcollection.collection.CollectionPolicy;
import com.zalmerio.logcollection.data.writers.DataForwarderPacketWriter;
import com.zalmerio.logcollection.data.writers.dataflow.DataFlowPacketWriter;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;
import com.zalmerio.plugins.common.interfaces.dataflow.BasicDataFlow;
import com.zalmerio.plugins.common.interfaces.dataflow.DataFlow;
import com.zalmerio.plugins.common.interfaces.dataflow.tree.DataFlowTreeComponent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.dataflow.DataFlowManager;
import zalmerio.eye.data.dataflow.builder.DataFlowBuilder;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.pojo.FilterUtil;
import zalmerio.eye.data.filters.pojo.TimeFrameFilter;
import zalmerio.eye.data.forwarders.DataForwarderWrapper;
import zalmerio.eye.data.forwarders.datafilters.DataFilterInfoWrapper;
import zalmerio.eye.data.forwarders.extended.ExtendedDataForwarder;
import zalmerio.eye.data.forwarders.extended.ExtendedForwarderState;
import zalmerio.eye.data.forwarders.extended.TimeFrameType;
import zalmerio.eye.data.forwarders.extended.managers.ExtendedDataForwarderManager;
import zalmerio.eye.data.forwarders.extended.outputs.ExtendedDataForwarderOutputDataForwarderWrapper;
import zalmerio.eye.data.log.MultiLogDataSource;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.source.meta.MetaDataWriter;
import zalmerio.eye.data.store.ZalmerioDataStoreHelper;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.data.store.file.DetailedFileBlockInfo;
import zalmerio.eye.data.store.file.FileBlockInfo;
import zalmerio.eye.data.store.file.IFileBlocksInfo;
import zalmerio.eye.data.store.file.StoreFileInfo;
import zalmerio.eye.data.store.file.StoreFilesInfo;
import zalmerio.eye.data.store.file.ZalmerioFilesInfo;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.eye.logcollection.adapters.ZalmerioCollectionAdapter;
import zalmerio.eye.logcollection.data.ZalmerioLogLocationInfo;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.ZalmerioUtil;

public class ExtendedDataForwarderJobExecuter extends ZalmeRioQueueJobExecuter{

	public static final String REQUEST_ATT = "request";
	public static final String DATA_FORWARDER_ADVANCED_PROP = "advanced";
	/**
	 * Shared by execute, stop and dispose; it is non-null only between adapter creation in execute
	 * and the dispose call in its finally block.
	 */
	protected volatile ZalmerioCollectionAdapter ca = null;

	/**
	 * Read once per instance, default true. When true and the forwarder is not ALL_DATA, execute
	 * tries to seed meta data first, so forwarding starts near current data instead of replaying
	 * the whole store.
	 */
	protected boolean forwardNewDataOnly = Configuration.getInstance().
			getPropertiesManager().getPropertyAsBoolean("data.forwarders.forwardNewDataOnly" , true);
	/**
	 * Read once per class, default -1. A negative value leaves meta creation unforced in execute;
	 * getDataReferenceForLogId reads the same property again on each call rather than using this
	 * constant.
	 */
	private static final int META_ERROR_TIME_TO_GO_BACK =
			Configuration.getInstance().
			getPropertiesManager().getPropertyAsInt("data.forwarders.metaReadError.timeToGoBackInSeconds" , -1);

	@Override
	public ZalmeRioJobTaskResponse execute() throws Exception {

		// The request must be stored under REQUEST_ATT as an ExtendedDataForwarderExecuterRequest,
		// or the cast throws ClassCastException.
		ExtendedDataForwarderExecuterRequest request = (ExtendedDataForwarderExecuterRequest) getDetailsData(REQUEST_ATT);

		// Reloads the forwarder definitions before the lookup below, so a forwarder changed just
		// before this run is seen.
		if (request.isForceReload()){
			ExtendedDataForwarderManager.getInstance().checkForChanged(true);
		}

		ExtendedDataForwarder extendedForwarder = ExtendedDataForwarderManager.getInstance().getExtendedForwarderById(request.getExternalDataForwarderId());
		// Unknown or not enabled forwarder: nothing is forwarded.
		if(extendedForwarder==null || extendedForwarder.getState() != ExtendedForwarderState.ENABLED){
			return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.SUCCESS);
		}
		// check last data update
		String lbmId = request.getLogId();

		LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
		// Forwarding needs both a known log and committed data; this guarantees logInfo is
		// non-null whenever doForwarding is true, which the block below relies on.
		boolean doForwarding = (logInfo != null && logInfo.hasDataCommit());


		// ALL_DATA forwarders skip meta seeding and so forward the whole store. A true result from
		// onlySaveMetaData cancels forwarding for this run.
		if (forwardNewDataOnly && extendedForwarder.getTimeFrameType()!= TimeFrameType.ALL_DATA) {
			if (onlySaveMetaData(request , false)) {
				doForwarding = false;
			}
		}

		// otherwise check if we need to forward at all
		if (doForwarding && request.getProtocols() == null) {
			// With no protocols in the request, they are rebuilt from the forwarder's outputs. A
			// forwarder with no outputs gives an empty list, yet doForwarding is still set to
			// true.
			doForwarding = false;// default to false - because we get the protocols null here.
			// protocols are currently null..
			// just double-check - and get the protocols from the forwarder outputs
			if (request.getExternalDataForwarderId() != null) {
				ExtendedDataForwarder dataForwarderInfo = extendedForwarder;
				if (dataForwarderInfo != null) {
					List<DataForwarderWrapper> forwarderProtocols = new ArrayList<>();
					if(dataForwarderInfo.getOutputs() != null) {
						// Each output must be an ExtendedDataForwarderOutputDataForwarderWrapper,
						// or the cast throws ClassCastException.
						forwarderProtocols = dataForwarderInfo.getOutputs().stream().map(output->{return ((ExtendedDataForwarderOutputDataForwarderWrapper) output).getDataForwarderWrapper();}).collect(Collectors.toList());
					}
					request.setProtocols(forwarderProtocols);
					doForwarding = true;
				}
			}
		}
		JobExecuterProcess executerProcess = null;
		if (doForwarding) {

			// get writer location
			String logCollectionPolicyId = logInfo.getLogCollectionPolicyId();
			// The policy is used for the archiving file location and is handed to the writer
			// builders.
			LogCollectionPolicy logCollectionPolicy = LogCollectionSystemManager.getInstance().getLogCollectionPolicy(logCollectionPolicyId);
			// The audit entry is written before collection starts, so it is recorded even if
			// collection then fails.
			AuditManager.getInstance().write(10, SystemUserConext.getSystemUserContext()
					, "CHANGE", "Data forwarding" , "DATA_STORE_COLLECTION" ,
					"Forwarding data of " + logInfo.getLbmNameAndId() + " with data forwarding " + request.getExternalDataForwarderId());

			FileLocationInfo writerLocationInfo = LogCollectionAdminHelper.createArchivingFileLocationInfo(lbmId, logCollectionPolicy);

			try {
				Collection<DataForwarderWrapper> dataForwarderWrappers = request.getProtocols();
				// Computed before the adapter is configured, because it decides whether log
				// records are parsed; the data flow path turns parsing on regardless.
				boolean shouldParseRecord = isShouldParseRecord(lbmId, dataForwarderWrappers); 
				//create filter from date time filter
				DateFilter dataDateFilter = createFilterFromDateTimeFilter();
				// create collection adapter
				ca = createZalmerioCollectionAdapter(lbmId, logCollectionPolicy, writerLocationInfo, request, dataDateFilter);
				// set collection adapter request
				AdapterCollectionRequest r = new AdapterCollectionRequest();
				// set archiver directory
				File directory = request.getExternalDataForwarderId() == null ? 
						ZalmerioDataStoreManager.getInstance().getZalmerioLogDataForwardingDirectory(lbmId):
							ZalmerioDataStoreManager.getInstance().getZalmerioLogDataForwardingDirectory(lbmId,request.getExternalDataForwarderId());
				// set directory path
				r.setDirectory(directory.getAbsolutePath());
				// set collection adapter request
				r.setChId(lbmId);
				
				// Parsing is switched on only when a filter query needs record content. Without
				// it, only data source results are produced, as set in
				// createZalmerioCollectionAdapter.
				if(shouldParseRecord) {
					ca.setCreateLogRecordResults(true);
				}
				
				// Both properties at their defaults (true, false) give saveNoEventsMeta =
				// (dataDateFilter != null). With replayOnly set, only ad hoc forwarders with a
				// date filter qualify. With the outer property false, the flag is never set and
				// keeps the request's default.
				if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.forwarders.dateFilter.saveNoEventsMeta", true)) {
					if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.forwarders.dateFilter.saveNoEventsMeta.replayOnly", false)) {
						r.setSaveNoEventsMeta(extendedForwarder.isAdHoc() && dataDateFilter != null);
					}
					else {
						r.setSaveNoEventsMeta(dataDateFilter != null);
					}
				}

				// The same two-level property pattern as above, applied to forcing the meta write.
				if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.forwarders.dateFilter.forceSaveMeta", true)) {
					if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.forwarders.dateFilter.forceSaveMeta.replayOnly", false)) {
						r.setForceWriteMeta(extendedForwarder.isAdHoc() && dataDateFilter != null);
					}
					else {
						r.setForceWriteMeta(dataDateFilter != null);
					}
				}

				// Every adapter in this job gets the fixed id "0".
				ca.setId("0");
				
				executerProcess = new JobExecuterProcess("FORWARDERS JOB"
						, "Execute data forwarding"
						, "Execute data forwarding with log  " + logInfo.getLbmName()
						+ " (" + lbmId + ") and with data forwarding " + request.getExternalDataForwarderId()
						, lbmId
						, logInfo.getLbmName()
						, "Log");

				// Registers the run as an active process. The finally block removes it on every
				// path, including failures.
				executerProcess.addProcessInfo();
				//verify meta data read true if wrong
				if(request.getStoreDataLastId() > 0) {
					// Only runs when the request carries a positive store last id. It checks the
					// store's last-modified state against that id, with forceReloadData defaulting
					// to true.
					ZalmerioUtil.verifyDataLastModified(
							lbmId,
							request.getStoreDataLastId(),
							Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.forwarders.forceReloadData", true));
				}
				// init collection adapter 
				if(META_ERROR_TIME_TO_GO_BACK >=0 && !shouldSkipMetaData(extendedForwarder)) {
					// Forced meta creation needs a non-negative META_ERROR_TIME_TO_GO_BACK and a
					// forwarder that is neither ad hoc nor bound to a time frame already begun or
					// ended.
					r.setForceCreateMetaData(true);
				}
				// The request r must be fully configured before init, and init must run before
				// collect.
				ca.init(r);
				// execute
				ca.collect();

				// check status
				if ((ca.getStatus() != null && ca.getStatus().isError() &&
						ca.getStatus().getErrorKey().equalsIgnoreCase("metaDataUnavailable")
						)){
					// On a metaDataUnavailable error, the meta data is rebuilt with isError true,
					// so the start block is chosen by the metaReadError look-back property. The
					// return value is not used here.
					onlySaveMetaData(request , true);
				}

				// The finally block still runs before this return, so the process info is removed
				// and the adapter is closed. A collection that ended in error is a FAILURE.
				return new ZalmeRioJobTaskResponse(ca.getStatus() != null && ca.getStatus().isError() ? ZalmeRioJobTaskResponse.FAILURE : ZalmeRioJobTaskResponse.SUCCESS);

			}catch (Throwable e) {

				// Any Throwable, Errors included, is logged here and the job fails.
				log.error("Failed to execute data forwarding job " + logInfo.getLbmName() + "(" + lbmId + ")",e);
				return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAILURE, String.valueOf(e.getMessage()));

			}finally {

				if(executerProcess!=null) {
					executerProcess.removeProcessInfo();
				}
				// dispose closes the adapter and nulls ca, so a later stop call does nothing.
				dispose();

			}

		}

		return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.SUCCESS);

	}

	/**
	 * Returns true as soon as an enabled wrapper either has an advanced setting or has a query
	 * filter that yields a non-empty search string for this log. A null collection, disabled
	 * wrappers, and queries that fail to parse all leave the result false.
	 */
	private static boolean isShouldParseRecord(String lbmId, Collection<DataForwarderWrapper> dataForwarderWrappers) {
		boolean shouldParseRecord = false;
		if(dataForwarderWrappers != null) {
			for(DataForwarderWrapper dataForwarderWrapper :dataForwarderWrappers) {
				if(!dataForwarderWrapper.isEnabled()) {
					continue;
				}

				DataForwarderPacketWriter writer = new DataForwarderPacketWriter();
				writer.setDataForwarderWrapper(dataForwarderWrapper);
				DataFilterInfoWrapper queryFilterInfoWrapper = dataForwarderWrapper.
						getDataFilterInfoWrapperByType("queryDataFilter");

				if(queryFilterInfoWrapper != null) {
					// advanced configuration present
					Object advanced = 	queryFilterInfoWrapper.getConfigurationValue(DATA_FORWARDER_ADVANCED_PROP);
					// The mere presence of the advanced key, whatever its value, forces parsing.
					if(advanced != null) { // Advanced filter
						return true;

					}

					// verify if there is data query filter shouldParseRecord
					Object filterQueryObj = queryFilterInfoWrapper.getConfigurationValue("dataFilterQuery");
					if (filterQueryObj instanceof String) {
						String filterQuery = (String)filterQueryObj;
						SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(null, filterQuery);
						// A query that fails to parse skips this wrapper only; later wrappers are
						// still checked.
						if (response.getErrorMessage() != null && response.getErrorMessage().length() != 0) {
							continue;
						}

						// With a per-source map, only this log's entry counts, and a missing entry
						// gives null. Without a map, the all-sources query is used, falling back
						// to the raw text: for query "x" with no map and a null all-query,
						// logSearchString is "x" and the method returns true.
						HashMap<String, String> sourcesToQueries = response.getSourcesToQueries();
						String logSearchString = null;
						if (sourcesToQueries != null) {
							logSearchString = (sourcesToQueries != null) ? sourcesToQueries.get(lbmId) : null;
						} else {
							logSearchString = response.getAllQuery();
							if (logSearchString == null) {
								logSearchString = filterQuery;
							}
						}
						if (logSearchString != null && logSearchString.length() > 0) {
							
							return true;
						}
					}
				}
			}
		}

		return shouldParseRecord;

	}


	/**
	 * Returns true to tell execute not to forward on this run. It acts only when the forwarding
	 * directory is missing (first run), when a "delete" marker file is present, or when isError is
	 * true; in all other cases it returns false without side effects.
	 */
	protected boolean onlySaveMetaData(ExtendedDataForwarderExecuterRequest request , boolean isError) {

		String lbmId = request.getLogId();
		ExtendedDataForwarder extendedForwarder = getExtendedDataForwarder();
		// Ad hoc forwarders and forwarders whose time frame has begun or ended never get a seeded
		// position.
		if(shouldSkipMetaData(extendedForwarder)) {
			return false;
		}

		// add delete file or get location file size.
		File directory = request.getExternalDataForwarderId() == null ? 
				ZalmerioDataStoreManager.getInstance().getZalmerioLogDataForwardingDirectory(lbmId):
					ZalmerioDataStoreManager.getInstance().getZalmerioLogDataForwardingDirectory(lbmId,request.getExternalDataForwarderId());

		boolean shouldGotToRef = !directory.exists();
		boolean isDelFile = false;
		File delFile = null;
		if(!shouldGotToRef) {
			delFile = new File(directory , "delete");
			isDelFile = delFile.exists();
		}

		// Equivalent to: directory missing, or delete marker present, or error.
		if(shouldGotToRef || (!shouldGotToRef && (isDelFile || isError))) {

			if(!shouldGotToRef) {
				if(request.getExternalDataForwarderId() != null) {
					// For an existing directory, a forwarder that is not ENABLED returns true at
					// once, leaving the meta files untouched and skipping forwarding.
					if(extendedForwarder.getState() != ExtendedForwarderState.ENABLED) {
						return true;
					}
				}
				
				// Old meta files are deleted first, so the file written below is the only one left
				// in the directory.
				File metaDataDir = new File(directory , "meta");
				if(metaDataDir.exists()) {
					File[] files = metaDataDir.listFiles();
					if(files != null) {
						for(File file : files) {
							file.delete();
						}
					}
				}
				shouldGotToRef = true;
			}
			// get data source from log browsing manager
			LbmRequest lbmRequest = LogsManager.getInstance().getLoadOfflineLbmRequest();
			lbmRequest.setLbmId(lbmId);
			SiteManagment siteMgmt = SiteManagment.getInstance();
			LogBrowsingManager lbm = null;
			try{
				lbm = siteMgmt.getLogBrowserManager(lbmId, lbmRequest);
				if(lbm != null) {
					DataSource ds = lbm.getLinearDataBuilder().getDataSource();
					// A multi-log source is unwrapped to its store source. Only a LinearDataSource
					// can be positioned; any other source type writes no meta data.
					if(ds instanceof MultiLogDataSource) {
						ds = ((MultiLogDataSource)ds).getStoreDataSource();
					}
					if(ds instanceof LinearDataSource) {
						LinearDataSource lds = (LinearDataSource)ds;
						DataReference ref = null;
						DataReference refToLoad = getDataReferenceForLogId(lbmId , isError);
						// The delete marker forces the position to the end of the data. Otherwise,
						// with the default six-hour look-back for a new log, the source goes to
						// the first block read within the last 21,600 seconds, or to the end if
						// there is none.
						if (refToLoad  != null && !isDelFile) {
							lds.goToByRef(refToLoad);
						}else {
							lds.goEnd();
						}
						ref = lds.getRef();
						// Meta data spans from the chosen reference to the current size of the
						// source, and that marks where later collection begins.
						DataSourceMetaData dsMetaData = lds.getMetaData(null, ref, lds.getSize());
						File metaDataDir = new File(directory , "meta");
						// write meta data in new dir
						MetaDataWriter mdWriter = new MetaDataWriter(dsMetaData, metaDataDir);
						String metaDataMs = String.valueOf(System.currentTimeMillis());
						// The file name has the form <dsName with special characters
						// replaced>_<current millis>.meta.
						String fileName = ZalmerioUtil.replaceSpecialCharecters(dsMetaData.getDsName()) + "_" + metaDataMs + ".meta";
						mdWriter.writeMetaData(new File(metaDataDir, fileName));	
					}
				}
				// The marker is removed only when no exception occurred before this point; if one
				// did, it stays and the next call repeats the reset.
				if(delFile!= null) {
					delFile.delete();
				}
				
			}catch (Exception e) {
				log.error("Failed to get lbm from id " + lbmId , e);
				return true;
			}finally {
				if(lbm != null) {
					// The log browsing manager is released on every path, including failures.
					lbm.dispose();
				}
			}
			// With the default forceForwardingOnCreateMeta true, this returns false, and execute
			// forwards in the same run from the new position. If the meta write threw, true is
			// returned above instead, so no forwarding happens on this run.
			return !Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.forwarders.forceForwardingOnCreateMeta", true);
		}

		return false;
	}

	/**
	 * True for ad hoc forwarders and for time-frame forwarders whose range has begun or ended;
	 * these forward a fixed range and need no seeded position.
	 */
	private boolean shouldSkipMetaData(ExtendedDataForwarder extendedForwarder) {

		if(extendedForwarder.isAdHoc()) {
			return true;
		}

		if(isTimeFrameInPast(extendedForwarder)) {
			return true;
		}

		return false;
	}

	/**
	 * Only TIME_FRAME forwarders qualify. Either bound lying before now is enough: a start one
	 * hour ago with an end tomorrow returns true.
	 */
	private boolean isTimeFrameInPast(ExtendedDataForwarder extendedForwarder) {
		if(extendedForwarder.getTimeFrameType() != null && 
				extendedForwarder.getTimeFrameType() == TimeFrameType.TIME_FRAME) {
			TimeFrameFilter timeFrameFilter = extendedForwarder.getTimeFrameFilter();
			DateFilter dateFilter = FilterUtil.getDateFilter(timeFrameFilter);
			if( (dateFilter.getMinDate() != null && dateFilter.getMinDate().before(new Date()))  || 
					(dateFilter.getMaxDate() != null && dateFilter.getMaxDate().before(new Date())) ) {
				return true;
			}

		}
		return false;
	}

	/**
	 * Picks the first store block read at or after now minus a look-back period. isError selects
	 * the metaReadError property (default -1, giving null); otherwise the newLog property applies
	 * (default 21600 seconds, so 21,600,000 ms back). A negative period, or missing store info,
	 * gives null, and the caller then goes to the end of the data.
	 */
	private DataReference getDataReferenceForLogId(String lbmId , boolean isError) {

		long timeToGoBackInSeconds = isError ? 
				Configuration.getInstance().getPropertiesManager().getPropertyAsInt("data.forwarders.metaReadError.timeToGoBackInSeconds" , -1)
				: Configuration.getInstance().getPropertiesManager().getPropertyAsLong("data.forwarders.newLog.timeToGoBackInSeconds" , 6 * 3600); // 6 Hours

		if(timeToGoBackInSeconds<0) {
			return null;
		}
		long timeToGoBack  = System.currentTimeMillis() - (timeToGoBackInSeconds * 1000);

		ZalmerioFilesInfo filesInfo = ZalmerioDataStoreHelper.getLogZalmerioFilesInfo0(lbmId, true);
		if(filesInfo == null) {
			return null;
		}

		StoreFilesInfo storeFilesInfo = filesInfo.getStoreFilesInfo();
		if(storeFilesInfo==null) {
			return null;
		}
		StoreFileInfo[] storeFileInfos = storeFilesInfo.getAllStoreFileInfos();
		if(storeFileInfos == null) {
			return null;
		}

		// Store files are scanned in the order returned, and the blocks of each file in sorted
		// order. Only detailed blocks carry a read time, so all other blocks are skipped.
		for ( StoreFileInfo storeFileInfo : storeFileInfos) {
			IFileBlocksInfo fileBlocksInfo = storeFileInfo.getFileBlocksInfo();
			List<FileBlockInfo> fileBlockInfos = fileBlocksInfo.getSortedBlockInfosList();
			for ( FileBlockInfo fileBlockInfo : fileBlockInfos) {
				if(!(fileBlockInfo instanceof DetailedFileBlockInfo)) {
					continue;
				}

				DetailedFileBlockInfo detailedFileBlockInfo = (DetailedFileBlockInfo) fileBlockInfo;
				if(timeToGoBack<= detailedFileBlockInfo.getReadTime()) {
					long blockId = fileBlockInfo.getBlockId();
					// The reference carries only the block id; goToByRef positions the source on
					// that block.
					StoreFileDataReference dataReference = new StoreFileDataReference();
					dataReference.setBlockId(blockId);
					return dataReference;
				}

			}

		}

		// No block was read recently enough, so the caller goes to the end of the data.
		return null; // we got to the end.

	}

	/**
	 * Looks the forwarder up again from the request on every call, so it reflects the manager's
	 * current state and can be null for an unknown id.
	 */
	private ExtendedDataForwarder getExtendedDataForwarder() {
		ExtendedDataForwarderExecuterRequest request = (ExtendedDataForwarderExecuterRequest) getDetailsData(REQUEST_ATT);
		return ExtendedDataForwarderManager.getInstance().getExtendedForwarderById(request.getExternalDataForwarderId());

	}

	/**
	 * Builds an adapter for the single log, with an optional non-transient date filter on its
	 * location. It adds writers for the chosen mode and sets a policy that collects all data from
	 * the store data source. The caller must still call init and collect.
	 */
	protected ZalmerioCollectionAdapter createZalmerioCollectionAdapter(
			String lbmId ,LogCollectionPolicy logCollectionPolicy  , FileLocationInfo writerLocationInfo 
			, ExtendedDataForwarderExecuterRequest reqeust , DateFilter dataDateFilter){
		// create xp collection adapter
		ZalmerioCollectionAdapter ca = new ZalmerioCollectionAdapter();
		// add location
		ZalmerioLogLocationInfo zalmerioLogLocationInfo = new ZalmerioLogLocationInfo();
		zalmerioLogLocationInfo.setLbmId(lbmId);
		
		if (dataDateFilter != null) {
			FilterCollection filterCollection = new FilterCollection();
			filterCollection.setTransientFilter(false);
			filterCollection.addFilter(dataDateFilter);
			zalmerioLogLocationInfo.setLbmFilterCollection(filterCollection);
		}

		ca.setLocationInfo(zalmerioLogLocationInfo);
		
		// With data flow enabled, one data flow writer handles all enabled protocols; otherwise
		// there is one packet writer per protocol.
		if(DataFlowManager.isEnabled()) {
			updateCollectionAdapterDataFlow(ca, logCollectionPolicy, reqeust);
		}else {
			// add a packet writer per protocol
			updateCollectionAdapterProtcols(ca , logCollectionPolicy , reqeust);
		}

		CollectionPolicy collectionPolicy = new CollectionPolicy();
		collectionPolicy.setCollectAllData(true);
		ca.setPolicy(collectionPolicy);
		// set that we not want to use online data source
		ca.setUseOnlineDataSource(false);
		// tell that we want to use store data source
		ca.setCreateDataSourceResults(true);
		return ca;
	}

	/**
	 * Returns a DateFilter only for TIME_FRAME forwarders with at least one bound set. A null
	 * result means no date restriction, and it also leaves the two meta flags false in execute.
	 */
	private DateFilter createFilterFromDateTimeFilter() {
		ExtendedDataForwarder extendedForwarder = getExtendedDataForwarder();
		TimeFrameFilter timeFrameFilter = extendedForwarder.getTimeFrameFilter();
		if(extendedForwarder.getTimeFrameType() == TimeFrameType.TIME_FRAME && timeFrameFilter!=null &&
				(timeFrameFilter.getStart()!= null || timeFrameFilter.getEnd()!=null)) {
			
			return FilterUtil.getDateFilter(timeFrameFilter);
		}
		return null;
	}

	/**
	 * Every enabled wrapper gets its own packet writer; a disabled one is skipped.
	 */
	protected void updateCollectionAdapterProtcols(ZalmerioCollectionAdapter ca
			, LogCollectionPolicy logCollectionPolicy , ExtendedDataForwarderExecuterRequest reqeust) {
		Collection<DataForwarderWrapper> dataForwardersWrappers = reqeust.getProtocols();
		// add protocols if exists
		if(dataForwardersWrappers != null) {
			for(DataForwarderWrapper dataForwardersWrapper :dataForwardersWrappers) {
				if(!dataForwardersWrapper.isEnabled()) {
					continue;
				}
				DataForwarderPacketWriter writer = new DataForwarderPacketWriter();
				writer.setDataForwarderWrapper(dataForwardersWrapper);
				ca.addWriter(writer);
			}
		}
	}

	/**
	 * Adds a single writer whose builder is tied to the forwarder id and which holds only the
	 * enabled wrappers. Record parsing is turned on even when no protocols exist.
	 */
	protected void updateCollectionAdapterDataFlow(ZalmerioCollectionAdapter ca
			, LogCollectionPolicy logCollectionPolicy , ExtendedDataForwarderExecuterRequest request) {
		
		DataFlowBuilder dataFlowBuilder = DataFlowBuilder.builder()
		.extendedForwarder(request.getExternalDataForwarderId());
		Collection<DataForwarderWrapper> dataForwardersWrappers = request.getProtocols();
		if(dataForwardersWrappers != null) {
			DataFlowPacketWriter dataFlowWriter = new DataFlowPacketWriter();
			List<DataForwarderWrapper> list = new ArrayList<>();
			for(DataForwarderWrapper dataForwardersWrapper :dataForwardersWrappers) {
				if(!dataForwardersWrapper.isEnabled()) {
					continue;
				}

				list.add(dataForwardersWrapper);

			}
			dataFlowWriter.setDataFlowBuilder(dataFlowBuilder);
			dataFlowWriter.setDataForwarderWrappers(list);
			ca.addWriter(dataFlowWriter);

		}
		ca.setCreateLogRecordResults(true);
	}
	
	/**
	 * Builds a flow from each wrapper's configuration: it fills in "name" from the type when
	 * missing, wraps it as {"component": configuration}, and keeps only wrappers for which a tree
	 * component was created.
	 */
	protected void updateCollectionAdapterDataFlowOutputs(ZalmerioCollectionAdapter ca
			, LogCollectionPolicy logCollectionPolicy , ExtendedDataForwarderExecuterRequest request) {
		
		Collection<DataForwarderWrapper> dataForwardersWrappers = request.getProtocols();
		if(dataForwardersWrappers != null) {
			DataFlowPacketWriter dataFlowWriter = new DataFlowPacketWriter();
			BasicDataFlow flow = new BasicDataFlow();
			List<DataForwarderWrapper> list = new ArrayList<>();
			for(DataForwarderWrapper dataForwardersWrapper :dataForwardersWrappers) {
				JSONObject configuration = dataForwardersWrapper.getConfiguration();
				if(!configuration.containsKey("name")) {
					configuration.put("name", dataForwardersWrapper.getType());
				}
				JSONObject json = new JSONObject();
				json.put("component", configuration);
				
				DataFlowTreeComponent dataFlowComp = DataFlowManager.getInstance().createDataFlowTreeComponent(json);
				if(dataFlowComp != null) {
					((DataFlow) flow).addFlowTreeComponent(dataFlowComp);
					list.add(dataForwardersWrapper);
				}

			}
			dataFlowWriter.setDataFlow((DataFlow) flow);
			dataFlowWriter.setDataForwarderWrappers(list);
			ca.addWriter(dataFlowWriter);

		}
		ca.setCreateLogRecordResults(true);
	}

	/**
	 * Can be called while execute is collecting; it stops the current adapter if there is one.
	 */
	@Override
	public void stop() throws Exception {
		ZalmerioCollectionAdapter adapter = ca;
		if(adapter != null) {
			adapter.stop();
		}

	}

	/**
	 * Closes the adapter and clears the field, so calling this again does nothing.
	 */
	@Override
	public void dispose() throws Exception {
		if(ca!=null) {
			ca.close();
		}
		ca = null;
	}

}
