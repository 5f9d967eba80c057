/*
 * Exposes the data store file blocks of a result's logs as events that can be paged through. Log
 * ids come from the data result's index results or are set directly, as the per-source factory
 * methods do. A lazy init builds one DataStoreInfo per log, holding block events filtered by the
 * request's time range along with a shared log meta. next and prev then move a cursor over that
 * state, made of a log index and a block index, through getEvent. setLogsIds and setDataResult
 * must be called before the first navigation call, because init reads them only once.
 */
package zalmerio.eye.search.data.impl.system.datastore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.store.ZalmerioDataStoreHelper;
import zalmerio.eye.data.store.file.DetailedFileBlockInfo;
import zalmerio.eye.data.store.file.FileBlockInfo;
import zalmerio.eye.data.store.file.IFileBlocksInfo;
import zalmerio.eye.data.store.file.StoreFileInfo;
import zalmerio.eye.data.store.file.StoreFilesInfo;
import zalmerio.eye.data.store.file.ZalmerioFileHandler;
import zalmerio.eye.data.store.file.ZalmerioFilesInfo;
import zalmerio.eye.search.SearchResultLogInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.SearchDataModelRef;
import zalmerio.eye.search.data.SearchResultDataModel;

/**
 * 
 * {@link SearchResultDataModel} that contains results from data store filtering
 * 
 * 
 */
public class SearchResultDataStoreModel extends SearchResultDataModel {

	private static final long serialVersionUID = -114530342648464378L;
	/**
	 * Should show block details
	 */
	protected boolean details = false;
	/**
	 * All relevant logs ids
	 */
	protected String[] logsIds = null;
	/**
	 * Store infos for all relevant logs
	 */
	protected DataStoreInfo[] infos = null;
	/**
	 * All events count
	 */
	protected long count = 0;
	/**
	 * Current log index
	 */
	protected int currentLogIndex = 0;
	/**
	 * Current block indexs for current log
	 */
	protected int currentBlockIndex = 0;
	/**
	 * forward direction
	 */
	protected boolean forward = true;

	/**
	 * Init all logs ids if not already initiated, and the data stores of all of them
	 * 
	 * @see SearchResultDataStoreModel#initDataStores()
	 * @see SearchResultDataStoreModel#initLogsIds()
	 */
	protected void init() {
		// Log ids that were set directly are kept, so a per-source model stays limited to its own
		// logs.
		if (logsIds == null) {
			initLogsIds();
		}
		// the block events of every log, walked one log after the other
		initDataStores();
	}

	/**
	 * init all {@link DataStoreInfo} for given logs ids
	 */
	protected void initDataStores() {
		// retrieve zalmerio information
		HashMap<String, ZalmerioFilesInfo> zalmerioFilesInfoMap = ZalmerioDataStoreHelper.getAllZalmerioFilesInfo(logsIds, true);
		// When files info is found, every log gets a non-null slot, even one with no files info of
		// its own. Such a slot keeps the shared EMPTY_LIST, which getEvent treats as having no
		// events; without any files info the slots stay null, and getEvent skips them too.
		infos = new DataStoreInfo[logsIds.length];
		count = 0;
		if (zalmerioFilesInfoMap != null) {
			// -1 is used when there is no request, and the time filter below applies only when
			// both bounds are positive.
			long startTime = (dataResult == null || dataResult.getRequest() == null) ? -1 : dataResult.getRequest().getStartTime();
			long endTime = (dataResult == null || dataResult.getRequest() == null) ? -1 : dataResult.getRequest().getEndTime();

			for (int i = 0; i < logsIds.length; ++i) {
				// access zalmerio information for this log
				ZalmerioFilesInfo filesInfo = zalmerioFilesInfoMap.get(logsIds[i]);
				DataStoreInfo info = new DataStoreInfo();
				info.logId = logsIds[i];
				infos[i] = info;
				if (filesInfo != null) {
					StoreFilesInfo storeFilesInfo = filesInfo.getStoreFilesInfo();
					if (storeFilesInfo != null) {
						ZalmerioFileHandler zalmerioFileHandler = null;
						FileBlockInfo lastInfo = null;
						StoreFileInfo[] storeFileInfos = storeFilesInfo.getAllStoreFileInfos();
						if (storeFileInfos != null) {
							List<SearchDataModelDataStoreEvent> blocksList = new ArrayList<SearchDataModelDataStoreEvent>();
							for (int j = 0; j < storeFileInfos.length; ++j) {
								StoreFileInfo storeFileInfo = storeFileInfos[j];
								IFileBlocksInfo fileBlocksInfo = storeFileInfo.getFileBlocksInfo();
								// a store file with no block index yet has no blocks to show
								if (fileBlocksInfo == null) {
									continue;
								}
								List<FileBlockInfo> fileBlockInfos = fileBlocksInfo.getSortedBlockInfosList();
								for (int k = 0; k < fileBlockInfos.size(); ++k) {
									FileBlockInfo fileBlockInfo = fileBlockInfos.get(k);
									// Gaps are measured from the previous block of the same log
									// across all its store files. They are computed before
									// filtering, so a skipped block still counts as previous.
									// Example: previous block 100-200 and this block starting at
									// 250 give a gap from the end of 50 and a gap from the start
									// of 150.
									long timeFromPrevEnd = lastInfo == null ? 0 : fileBlockInfo.getStartTime() - lastInfo.getEndTime();
									long timeFromPrevStart = lastInfo == null ? 0 : fileBlockInfo.getStartTime() - lastInfo.getStartTime();
									lastInfo = fileBlockInfo;
									if (startTime > 0 && endTime > 0) {
										// Detailed blocks are kept only when their read time is
										// positive and within the range. Other blocks are kept
										// when they have positive times and overlap the range.
										// Example: range 1000-2000 keeps block 1500-2500 but skips
										// 2100-3000.
										if (fileBlockInfo instanceof DetailedFileBlockInfo) {
											long readTime = ((DetailedFileBlockInfo) fileBlockInfo).getReadTime();
											if (readTime <= 0 || readTime < startTime || readTime > endTime) {
												continue;
											}
										} else if (fileBlockInfo.getStartTime() <= 0 || fileBlockInfo.getEndTime() <= 0 || endTime < fileBlockInfo.getStartTime()
												|| startTime > fileBlockInfo.getEndTime()) {
											continue;
										}
									}
									SearchDataModelDataStoreEvent event = new SearchDataModelDataStoreEvent();
									event.setFileBlockEvent(fileBlockInfo);
									event.setTimeFromPreviousEnd(timeFromPrevEnd);
									event.setTimeFromPreviousStart(timeFromPrevStart);

									// The event time is the read time for detailed blocks and the
									// block start time otherwise.
									if (fileBlockInfo instanceof DetailedFileBlockInfo) {
										DetailedFileBlockInfo detailBlockInfo = (DetailedFileBlockInfo) fileBlockInfo;
										event.setTime(detailBlockInfo.getReadTime());
									} else {
										event.setTime(fileBlockInfo.getStartTime());
									}
									// The meta is created once per log, on its first kept block,
									// and shared by all of its events. Any exception while loading
									// the log browser is swallowed, which leaves the meta without
									// extra data.
									if (info.logMeta == null) {
										info.logMeta = new SearchDataModelDataStoreMeta();
										try {
											LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(info.logId, true);
											if (lbm != null) {
												info.logMeta.updateExtraData(lbm, getSearchResultLogInfo(info.logId));
											}
										} catch (Exception e) {
										}
									}
									event.setMeta(info.logMeta);

									blocksList.add(event);
								}
							}
							// Only a non-empty list replaces EMPTY_LIST, so the shared list is
							// never modified. count sums the kept blocks over all logs.
							if (!blocksList.isEmpty()) {
								info.blocksList = blocksList;
								count += blocksList.size();
							}
						}
					}

				}
			}

		}
	}

	/**
	 * 
	 * @param logId
	 *            log id
	 * @return {@link SearchResultLogInfo} for given log id
	 */
	protected SearchResultLogInfo getSearchResultLogInfo(String logId) {
		// Returns null when the id, the data result or its index results are missing.
		if (logId != null && dataResult != null && dataResult.getIndexResults() != null) {
			return dataResult.getIndexResults().getLogInfo(logId);
		}
		return null;
	}

	/**
	 * init {@link SearchResultDataStoreModel#logsIds}
	 */
	protected void initLogsIds() {
		// init all from data result
		if (dataResult != null && dataResult.getIndexResults() != null) {
			logsIds = dataResult.getIndexResults().getLogsIds();
		}
		// A non-null array means later length checks work even when no log ids exist.
		if (logsIds == null) {
			logsIds = new String[0];
		}
	}

	/**
	 * init if currently not initiated
	 * 
	 * @see SearchResultDataStoreModel#init()
	 */
	protected void checkForInit() {
		// not initiated, init stuff
		if (infos == null) {
			init();
		}

	}

	@Override
	public String[] getSources() {
		// Only the ids are loaded here, and no block data is built.
		if (logsIds == null) {
			initLogsIds();
		}
		return logsIds;
	}

	@Override
	public boolean isSourcesSeperateSupported() {
		return true;
	}

	@Override
	public SearchResultDataModel createModelBySource(String source) {
		// The new model shares the resources manager and data result but covers one log, so its
		// init builds the data stores on first use.
		SearchResultDataStoreModel result = new SearchResultDataStoreModel();
		result.setResourcesManager(getResourcesManager());
		result.setDataResult(getDataResult());
		result.setLogsIds(new String[] { source });
		return result;
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public SearchResultDataModel createModelBySources(Set<String> logsIds) {
		SearchResultDataStoreModel result = new SearchResultDataStoreModel();
		result.setResourcesManager(getResourcesManager());
		result.setDataResult(getDataResult());
		// The array order follows the set's iteration order.
		result.setLogsIds(logsIds.toArray(new String[logsIds.size()]));
		return result;
	}

	@Override
	public void cancel() {
		// nothing to do
	}

	@Override
	public void close() {
		// right now just null to help garbage collect
		infos = null;
	}

	@Override
	public void dispose() {
		// remove info
		infos = null;
	}

	@Override
	public long eventsCount() {
		// The count is valid only after init has built the data stores.
		checkForInit();
		return count;
	}

	@Override
	public SearchDataModelMeta getMetaData() {
		// TODO not yet supported
		return null;
	}

	@Override
	public SearchDataModelRef getRef() {
		// TODO not yet supported
		return null;
	}

	@Override
	public String getType() {
		return null;
	}

	@Override
	public void goEnd() {
		forward = true;
		// init if not yet
		checkForInit();
		// end
		currentLogIndex = logsIds.length;
		currentBlockIndex = 0;
	}

	@Override
	public void goStart() {
		forward = true;
		// init if not yet
		checkForInit();
		// start
		currentLogIndex = 0;
		currentBlockIndex = 0;

	}

	@Override
	public boolean goToRef(SearchDataModelRef ref) {
		// init if not yet
		checkForInit();
		// TODO go to events active on current ref
		return false;
	}

	@Override
	public SearchDataModelOperationResponse next(SearchDataModelOperationRequest request) {
		forward = true;
		// The direction is also passed to doOp, which hands it to getEvent for each event.
		return doOp(request, true);
	}

	@Override
	public SearchDataModelOperationResponse prev(SearchDataModelOperationRequest request) {
		forward = false;
		return doOp(request, false);
	}

	/**
	 * Do actual logic of retrieving blocks/events of data store results all logs
	 * 
	 * @param request
	 *            given {@link SearchDataModelOperationRequest}
	 * @param forward
	 *            forward from current indexs or can go back
	 * @return {@link SearchDataModelOperationResponse} that contain events of data store results for all logs
	 */
	protected SearchDataModelOperationResponse doOp(SearchDataModelOperationRequest request, boolean forward) {
		// init if not yet
		checkForInit();

		// create response
		SearchDataModelOperationResponse result = new SearchDataModelOperationResponse();
		ArrayList<SearchDataModelEvent> list = new ArrayList<SearchDataModelEvent>();
		// if log ids not empty
		if (logsIds != null && logsIds.length > 0) {
			// Fetches up to the requested number of events and stops at the first null. The
			// response may therefore hold fewer events, and holds none when there are no logs.
			for (int i = 0; i < request.getNumberOfEvents(); ++i) {

				// retrieve next event
				SearchDataModelDataStoreEvent event = getEvent(forward);
				if (event == null) {
					// no more events
					break;
				}
				// add to response
				list.add(event);
			}
		}

		// update response
		result.setDataEvents(list.toArray(new SearchDataModelEvent[list.size()]));

		return result;
	}

	/**
	 * Logic of getting next event
	 * 
	 * @param forward
	 *            should get next or prev event
	 * @return requested/existing event or null
	 */
	protected SearchDataModelDataStoreEvent getEvent(boolean forward) {
		DataStoreInfo storeInfo = null;

		// check valid index and accordingly move to next log if needed
		if (!forward) {
			boolean gotoEndBlock = false;
			// Going backward, an index past the end moves to the last log, and a block index of 0
			// moves to the previous log.
			if (currentLogIndex >= logsIds.length) {
				// log index is outside range
				// reset it to the last log
				currentLogIndex = logsIds.length - 1;
				gotoEndBlock = true;
			} else if (currentBlockIndex == 0) {
				// move to previous log
				currentLogIndex--;
				gotoEndBlock = true;
			}
			// find previous log information that has blocks
			while (currentLogIndex >= 0) {
				if (infos[currentLogIndex] != null && !infos[currentLogIndex].blocksList.isEmpty()) {
					storeInfo = infos[currentLogIndex];
					// found store info
					break;
				}
				currentLogIndex--;
			}
			// negative log index: before the first block, there is no previous event
			if (currentLogIndex < 0) {
				// keep go start
				currentLogIndex = 0;
				currentBlockIndex = 0;
				return null;
			}
			// the last block of that log, or the block before the current one
			currentBlockIndex = gotoEndBlock ? storeInfo.blocksList.size() - 1 : currentBlockIndex - 1;
		} else {
			// Going forward, logs without blocks are skipped, and an index out of range leaves
			// storeInfo null.
			while (currentLogIndex >= 0 && currentLogIndex < logsIds.length && (infos[currentLogIndex] == null || infos[currentLogIndex].blocksList.isEmpty())) {
				currentLogIndex++;
				currentBlockIndex = 0;
			}
			if (currentLogIndex >= 0 && currentLogIndex < logsIds.length) {
				storeInfo = infos[currentLogIndex];
			}
		}
		// if store info not null
		if (storeInfo != null) {
			// An empty block list yields null, which ends the fetch loop in doOp.
			if (storeInfo.blocksList.isEmpty()) {
				// empty
				return null;
			}

			// return next event
			SearchDataModelDataStoreEvent event = storeInfo.blocksList.get(currentBlockIndex);
			// Events built by initDataStores already carry the meta, so this only fills in a
			// missing one.
			if (event.getMeta() == null) {
				event.setMeta(storeInfo.logMeta);
			}
			if (forward) {
				// forward so get next block index
				currentBlockIndex++;
				// Skips past logs whose lists are exhausted or empty. When no log is left,
				// currentLogIndex ends up equal to infos.length. Example: with one log of 3
				// blocks, returning block 2 gives log index 1 and block 0, and the next forward
				// call returns null.
				while (storeInfo != null && currentBlockIndex >= storeInfo.blocksList.size()) {
					// block index passed last block of this store
					// move to next existing store info
					currentLogIndex++;
					// start from first block
					currentBlockIndex = 0;
					if (currentLogIndex >= infos.length) {
						storeInfo = null;
					} else {
						storeInfo = infos[currentLogIndex];
					}
				}
			}

			return event;
		}
		return null;
	}

	/**
	 * @return the details
	 */
	public boolean isDetails() {
		return details;
	}

	/**
	 * @param details
	 *            the details to set
	 */
	public void setDetails(boolean details) {
		this.details = details;
	}

	/**
	 * Per-log state: the log id, its filtered block events and the meta shared by those events.
	 */
	static class DataStoreInfo {

		/**
		 * A single empty instance shared by all slots with no kept blocks. Filled logs always get
		 * a fresh list.
		 */
		public static final List<SearchDataModelDataStoreEvent> EMPTY_LIST = new ArrayList<SearchDataModelDataStoreEvent>();

		String logId = null;
		List<SearchDataModelDataStoreEvent> blocksList = EMPTY_LIST;
		SearchDataModelDataStoreMeta logMeta = null;
	}

	/**
	 * @return the logsIds
	 */
	public String[] getLogsIds() {
		return logsIds;
	}

	/**
	 * @param logsIds
	 *            the logsIds to set
	 */
	public void setLogsIds(String[] logsIds) {
		// infos is not reset here, so this must be called before the first init to take effect.
		this.logsIds = logsIds;
	}

}
