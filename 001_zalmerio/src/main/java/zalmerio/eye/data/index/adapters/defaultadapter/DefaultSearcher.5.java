/*
 * Turns Lucene index hits into log search results. For each hit, createLogSearchResult works out
 * which data source the hit belongs to, using dsNamesMap as a per-search cache of file name
 * resolutions. It builds start and end data references for that source and, for over-time
 * searches, places the hit in a time window keyed by the window start in resultsOverTime. It can
 * also fold runs of adjacent hits into compact score entries. The query in lsq and the data source
 * manager in lmdsm are shared state that must be in place before hits are processed, and the merge
 * methods then combine per-source results into per-log or single over-time results.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.data.index.adapters.SearchAdapter;
import zalmerio.eye.data.log.db.OnlineDBDataReference;
import zalmerio.eye.data.log.db.OnlineDBDataSource;
import zalmerio.eye.data.log.files.FileDataReference;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.files.FileDataSourceMetaData;
import zalmerio.eye.data.log.files.MultiFileLocationInfo;
import zalmerio.eye.data.log.files.MultiFilesDataReference;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.files.SshMediaMultiFilesDataSource;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.data.log.winevent.WinEventDataReference;
import zalmerio.eye.data.log.winevent.WinEventDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.source.meta.MetaDataReader;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ZalmerioUtil;

// Searcher that turns index hits into log search results.
public class DefaultSearcher extends SearchAdapter {

    protected VersionFileNamesMapper fileNamesMapper;
    protected LinearMultiDataSourceManager lmdsm;
    protected boolean isDataSourceNeedUpdateChecked = false;
    /**
     * Query being answered; its start and end time, steps, search mode and over-time flag drive
     * the windowing in createLogSearchResult and the merge choice in mergeLogSearchResults.
     */
    protected LogSearchQuery lsq;
    /**
     * Step used in place of the query's own step when the query has one and is not a global cache
     * search.
     */
    protected long dataSteps = -1;
    protected final static Logger log = Logger.getLogger(DefaultSearcher.class);
    /**
     * When set, a file that no longer exists at its indexed path is looked up
     * in the current locations of the log.
     */
    public static final boolean USE_ACUTAL_LBM_PATH = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.useActualLbmPath",false);
    /**
     * Marker value stored in dsNamesMap for index file names whose data could not be found, so
     * later hits on the same file return null at once.
     */
    protected static String DOES_NOT_EXIST_STR;


    /**
     * When false, createLogSearchResult never adds or merges entries in the compact doc score
     * list.
     */
    protected boolean mergeDocScores = true;
    /**
     * Ordering used to sort results before they are merged over time.
     */
    public static Comparator logSearchResultComparator;

    /**
     * Running totals for one log while quickMergeLogSearchResults groups results: the averaged hit
     * score, how many results were averaged, the latest result per source name and the summed term
     * frequency.
     */
    static class AverageScore {
        LogSearchResult result;
        float currentScore;
        int counter;
        HashMap dataSourceResults;
        float frequency;

        AverageScore(LogSearchResult _result, float _currentScore, int _counter, HashMap _dataSourceResults, float _frequency) {
            currentScore = _currentScore;
            counter = _counter;
            result = _result;
            dataSourceResults = _dataSourceResults;
            frequency = _frequency;
        }
    }

    /**
     * Groups results by log name into one result per log, keeping the latest result per source
     * name as its data sources and the mean of all hit scores as its hit. The order of the
     * returned list follows HashMap iteration, so callers should not rely on it.
     */
    private List quickMergeLogSearchResults(List list) {
        Iterator it = list.iterator();
        Map map = new HashMap();
        LogSearchResult result = null;
        while (it.hasNext()) {
            result = (LogSearchResult) it.next();
            String sourceName = result.getSourceName();
            String logId = result.getLogId();
            String logName = result.getLogName();
            AverageScore averageScore = (AverageScore) map.get(logName);
            if (averageScore == null) {
                HashMap dsResultsMap = new HashMap();
                dsResultsMap.put(sourceName, result);
                LogSearchResult r = new LogSearchResult(sourceName, result.getStartRef(), result.getEndRef(), logId, logName);
                r.setIndexingDate(result.getIndexingDate());

                averageScore = new AverageScore(r, result.getHit(), 1, dsResultsMap, result.getSearchTermFrequency());
            } else {
                // Running mean: hits 0.8 then 0.4 give (0.8*1+0.4)/2 = 0.6, and a third hit of 0.9
                // gives (0.6*2+0.9)/3 = 0.7.
                averageScore.currentScore = (averageScore.currentScore * averageScore.counter + result.getHit()) / (averageScore.counter + 1);
                averageScore.counter++;
                // A second result from the same source name replaces the earlier one, so only the
                // last is kept as a data source, though every hit still counts towards the
                // average.
                averageScore.dataSourceResults.put(sourceName, result);
                if (result.getSearchTermFrequency() > 0) ;
                averageScore.frequency += result.getSearchTermFrequency();
            }
            map.put(logName, averageScore);
        }
        it = map.values().iterator();
        List resultList = new ArrayList();
        while (it.hasNext()) {
            AverageScore as = (AverageScore) it.next();
            Collection dsResults = as.dataSourceResults.values();
            LogSearchResult[] allResults = (LogSearchResult[]) dsResults.toArray(new LogSearchResult[dsResults.size()]);
            // The per-source results are attached only after all input is seen, so each merged
            // result lists every source of its log.
            as.result.setDataSources(allResults);
            as.result.setHit(as.currentScore);
            resultList.add(as.result);
        }
        return resultList;
    }

    /**
     * Collapses all results into a single result whose identity fields come from the first result
     * after sorting or merging, with each input added as an over-time entry.
     */
    private List mergeLogSearchResults(List list) {
        List resultList = new ArrayList();

        boolean sort = true;
        long queryStartTime = lsq.getStartTime();
        long queryEndTime = lsq.getEndTime();
        // With no query time range but an over-time request, results are sorted first so the
        // helper's time merge sees them in order.
        if ((queryStartTime == -1) && (queryEndTime == -1) && lsq.isGetOverTimeResults()) {
            Collections.sort(list, logSearchResultComparator);
            list = DefaultSearcherHelper.mergeLogSearchResultsOverTime(list);
            sort = false;
        } else if ((queryStartTime > 0) && lsq.isComplex()) {
            if (!lsq.isIndexSummary()) {
                if (DefaultSearcherHelper.mergeStepInComplex()
                        && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.mergeLogSearchResults.merge.mergeOverTimes", true)) {
                    list = DefaultSearcherHelper.mergeLogSearchResultsOverTime(list);
                    sort = false;
                }
            }
        }

        // Sorting is skipped after a time merge, which already leaves the list in the order the
        // merge produced.
        if (sort)
            Collections.sort(list, logSearchResultComparator);

        LogSearchResult result = null;
        LogSearchResult tmp = null;
        for (int i = 0; i < list.size(); i++) {
            tmp = (LogSearchResult) list.get(i);
            // Identity fields are copied from the first entry only; later entries contribute only
            // as over-time entries.
            if (result == null) {
                result = new LogSearchResult();
                result.setLogId(tmp.getLogId());
                result.setLogName(tmp.getLogName());
                result.setHostId(tmp.getHostId());
                result.setHostName(tmp.getHostName());
                result.setSteps(tmp.getSteps());
                result.setIndexingDate(tmp.getIndexingDate());
                result.setSearchTerm(tmp.getSearchTerm());
                result.setSourceDate(tmp.getSourceDate());
                result.setSourceName(tmp.getSourceName());
                result.setSegmentId(tmp.getSegmentId());
            }
            result.addLogSearchResultOverTime(tmp);
        }

        resultList.add(result);
        return resultList;
    }

    /**
     * Splits a string of the form name@refKey or name@refKey@version; for example "app.log@1234@2"
     * gives file name "app.log" (mapped to its name in the last indexing version when a mapper
     * exists), ref key "1234" and version 2, while "app.log@1234" gives version 0 and no mapping.
     * At least one "@" is expected, since the file name is cut at the first one.
     */
    protected UID getUidFromString(String uid) {
        if (uid == null)
            return null;
        int firstSepIndex = uid.indexOf("@");
        int secondSepIndex = uid.indexOf("@", firstSepIndex + 1);
        if (secondSepIndex == -1)
            secondSepIndex = uid.length();
        String fileName = uid.substring(0, firstSepIndex);
        String refKey = uid.substring(firstSepIndex + 1, secondSepIndex);
        int fileNameVersion = 0;
        if (secondSepIndex < uid.length()) {
            String versionStr = uid.substring(secondSepIndex + 1);
            // A version part that is not an integer makes parseInt throw NumberFormatException out
            // of this method.
            fileNameVersion = Integer.parseInt(versionStr);
            VersionFileNamesMapper fileNamesMapper = getFileNamesMapper();
            if (fileNamesMapper != null)
                fileName = fileNamesMapper.getFileNameInLastIndexingVersion(fileName, fileNameVersion);
        }
        UID u = new UID(fileName, refKey, fileNameVersion);
        return u;
    }

    /**
     * Pair of file name and reference key parsed from an index string; the version argument is not
     * kept.
     */
    static class UID {
        UID(String fileName, String refKey, int version) {
            this.fileName = fileName;
            this.refKey = refKey;
        }

        String fileName;
        String refKey;
    }

    /**
     * Builds a result for one index hit, or returns null when the hit's data can no longer be
     * found. lastWindow must have at least two slots; on over-time searches it receives the hit's
     * window start and end. dsNamesMap caches file name resolutions across calls, and
     * resultsOverTime collects one result per window start, so a hit that falls into an existing
     * window is merged into it and that earlier object is returned.
     */
    public LogSearchResult createLogSearchResult(Document doc, DocScore docScore, long indexDate, HashMap dsNamesMap, HashMap resultsOverTime, LinearBrowsingManager lbm, boolean searchEngineSearch,
                                                 LinearDataSource lds, int searchTermType, long[] lastWindow, String segmentId, LogSearchResult lastResult, CompactDocScores docScoresList, TimeZone storedTimeZone, TimeZone lbmTimeZone) {

        float score = docScore.getScore();
        long frequency = docScore.getFrequency();

        long queryStartTime = lsq.getStartTime();
        long queryEndTime = lsq.getEndTime();

        String path = doc.get("path");
        String fileName = doc.get("fileName");
        String startRefKey = doc.get("startRefKey");
        String endRefKey = doc.get("lastRefKey");
        String length = doc.get("length");
        String startTimeStr = doc.get("startTimeLong");
        String stepsStr = doc.get("steps");
        // Documents without a stored step get a default step value, used only when neither the
        // query nor dataSteps supply one.
        if (stepsStr == null || stepsStr.length() == 0)
            stepsStr = "300000";

        // The start time kept with the doc score is preferred over the one stored in the document.
        long startTimeLong = docScore.getStartTime();

        long startTimeByStep = -1;
        long endTimeByStep = -1;
        long steps = lsq.getSteps();

        // With no query step, an index start of "-1" marks a block without a time, so start time
        // becomes 0 and is neither adjusted nor used to find a step window.
        if (steps == -1) {
            if (startTimeStr != null && startTimeStr.equals("-1"))
                startTimeLong = 0;
        } else {
            // With a query step, global cache searches keep it, while other searches switch to
            // dataSteps.
            if (!lsq.isGlobalCacheSearch()) {
                steps = dataSteps;
            }
        }

        // Only real timestamps are shifted from the stored zone to the log's zone; 0 and -1 are
        // left as markers.
        if (startTimeLong > 0) {
            startTimeLong = DateUtil.adjustTimestampToTimezone(lbmTimeZone, storedTimeZone, startTimeLong);
        }

        // If for some reason start time was not kept, get it from the index
        if (startTimeLong == -1 && startTimeStr != null && !startTimeStr.equals("-1") && startTimeStr.length() > 0) {
            try {
                startTimeLong = Long.parseLong(startTimeStr);
                startTimeLong = DateUtil.adjustTimestampToTimezone(lbmTimeZone, storedTimeZone, startTimeLong);
            } catch (Exception ignore) {
            }
        }

        // Windows are computed only for over-time requests made by a search engine search or in
        // search mode 1; otherwise start and end by step stay at -1.
        if ((searchEngineSearch || lsq.getSearchMode() == 1) && lsq.isGetOverTimeResults()) {
            // Without a query range the window is the step-aligned block around the hit's own
            // time, and a step can still come from the document when none is set yet.
            if (queryStartTime == -1 && queryEndTime == -1) {
                if (steps == -1) {
                    if (stepsStr != null && !stepsStr.equals("-1") && stepsStr.length() > 0) {
                        try {
                            steps = Long.parseLong(stepsStr);
                        } catch (Exception ignore) {
                        }
                    }
                }

                if (steps != -1) {
                    startTimeByStep = DateUtil.getStartTimeByStep(startTimeLong, steps, cal());
                    endTimeByStep = startTimeByStep + steps;
                }

            } else {
                //we are here because user wants results over time and there is a start and end time
                if (steps == -1) { //if steps has a number then we don't need to do this hard computation - we already know the collecting step.
                    // With a query range and no step, a step is derived from the range length.
                    steps = DateUtil.getSteps(queryStartTime, queryEndTime);
                    if (steps > 1209600000L) {
                        //steps longer than two weeks, so the windows are aligned to month starts.
                        startTimeByStep = DateUtil.getMonthStartTime(queryStartTime, cal());
                        // Steps divided by the month-sized constant gives how many month starts
                        // each window spans, so a step twice that constant moves two months at a
                        // time; the loop walks month starts forward until the next one is at or
                        // past the hit's time, and the step becomes the true length of that
                        // window.
                        int monthsToAdd = (int) (steps / 2592000000L);
                        long nextStartTime = DateUtil.getMonthStartTime(startTimeByStep, monthsToAdd, cal());
                        while (nextStartTime < startTimeLong) {
                            startTimeByStep = nextStartTime;
                            nextStartTime = DateUtil.getMonthStartTime(startTimeByStep, monthsToAdd, cal());
                        }
                        steps = nextStartTime - startTimeByStep;
                    } else
                        startTimeByStep = DateUtil.getStartTimeByStep(queryStartTime, startTimeLong, steps, cal());
                } else
                    startTimeByStep = DateUtil.getStartTimeByStep(queryStartTime, startTimeLong, steps, cal());

                // Windows are clamped to the query range; for example, with a range from 1000 to
                // 5000 and a step of 1500, a window that would start at 4000 ends at 5000 instead
                // of 5500.
                endTimeByStep = startTimeByStep + steps;
                if (startTimeByStep < queryStartTime)
                    startTimeByStep = queryStartTime;
                if (endTimeByStep > queryEndTime)
                    endTimeByStep = queryEndTime;
            }
            // The window is written on every over-time call so the caller can see the bounds of
            // the hit just processed.
            lastWindow[0] = startTimeByStep;
            lastWindow[1] = endTimeByStep;
        }

        VersionFileNamesMapper fileNamesMapper = null;

        // Index entries written under an older naming version have their file name translated to
        // the name used by the last indexing run before any lookups.
        String fileNameVersionStr = doc.get("fileNameVersion");
        if (fileNameVersionStr != null && fileNameVersionStr.length() > 0) {
            try {
                int fileNameVersion = Integer.parseInt(fileNameVersionStr);
                fileNamesMapper = getFileNamesMapper();
                if (fileNamesMapper != null)
                    fileName = fileNamesMapper.getFileNameInLastIndexingVersion(fileName, fileNameVersion);
            } catch (Exception e) {
                log.error("Failed to parse file name version", e);
            }
        }

        DataReference endRef = null;
        DataReference ref = null;

        // Multi-file sources must map the indexed file name to a file that exists now; the result
        // of that work is cached in dsNamesMap so each file name is resolved once per search.
        if (lds instanceof MultiFilesDataSource) {
            MultiFilesDataSource mfds = (MultiFilesDataSource) lds;

            String currentDsFileName = (String) dsNamesMap.get(fileName);
            if (currentDsFileName == null) {

                // SSH, dynamic and forced-metadata sources are resolved through the meta file
                // written at indexing time rather than through the stored path.
                if (mfds instanceof SshMediaMultiFilesDataSource || mfds.isDynamicFile() || mfds.isForceMetaDataCheck()) {
                    if (fileNamesMapper == null)
                        fileNamesMapper = getFileNamesMapper();
                    if (fileNamesMapper != null) {
                        // resolve the file through its meta data file
                        File directory = fileNamesMapper.getMetaDataDir();
                        // The meta file is looked up first under the name with special characters
                        // replaced, then under the raw name.
                        File file = new File(directory, ZalmerioUtil.replaceSpecialCharecters(fileName) + ".meta");
                        boolean exists = file.exists();
                        if (!exists) {
                            file = new File(directory, fileName + ".meta");
                            exists = file.exists();
                        }

                        if (exists) {
                            FileDataSourceMetaData meta = (FileDataSourceMetaData) MetaDataReader.readMetaData(file);
                            if (meta == null)
                                return null;
                            // The data source may be refreshed before matching, which can replace
                            // lmdsm; this runs at most once per searcher.
                            updateDataSourceIfNeeded(mfds, searchTermType);
                            DataSource ds = getDataSource(meta);

                            if (ds != null) {
                                if (ds instanceof FileDataSource) {
                                    currentDsFileName = ((FileDataSource) ds).getFile().getName();
                                    dsNamesMap.put(fileName, currentDsFileName);
                                }
                            } else {
                                // When no current data source matches the meta data, the hit is
                                // dropped unless allowNullDs permits it, in which case the file
                                // name recorded in the meta data is used.
                                if (!allowNullDs(searchEngineSearch, lds))
                                    return null;
                                currentDsFileName = meta.getFileName();
                                dsNamesMap.put(fileName, currentDsFileName);
                            }

                        }
                    }
                } else {
                    // Without a stored path the file cannot be checked, so it is marked missing
                    // and every later hit on it returns null.
                    if (path == null || path.length() == 0) {
                        currentDsFileName = DOES_NOT_EXIST_STR;
                        dsNamesMap.put(fileName, currentDsFileName);
                        return null;
                    }
                    File f = new File(path);
                    if (f.exists()) {
                        currentDsFileName = fileName;
                        dsNamesMap.put(fileName, currentDsFileName);
                    } else {
                        // A file missing at its indexed path is either marked missing or, with the
                        // lbm path option on, searched for in each current location of the log.
                        if (!USE_ACUTAL_LBM_PATH) {
                            currentDsFileName = DOES_NOT_EXIST_STR;
                            dsNamesMap.put(fileName, currentDsFileName);
                            return null;
                        } else {
                            ArrayList locations = LogAdminHelper.getLogLocations(lds);

                            if (locations != null) {
                                String fn = fileName;
                                int ind = -1;
                                // Anything from "?" on is removed only for the file system check;
                                // the full name is still what is cached and used for references.
                                if ((ind = fn.indexOf("?")) != -1) {
                                    fn = fn.substring(0, ind);
                                }


                                boolean exists = false;
                                // All locations are checked without stopping at the first match;
                                // any match is enough for the file to count as present.
                                for (int i = 0; i < locations.size(); i++) {
                                    MultiFileLocationInfo location = (MultiFileLocationInfo) locations.get(i);
                                    if (location != null) {
                                        File dir = location.getDir();
                                        f = new File(dir, fn);
                                        if (f.exists()) {
                                            currentDsFileName = fileName;
                                            dsNamesMap.put(fileName, currentDsFileName);
                                            exists = true;
                                        }
                                    }
                                }
                                if (!exists) {
                                    currentDsFileName = DOES_NOT_EXIST_STR;
                                    dsNamesMap.put(fileName, currentDsFileName);
                                    return null;
                                }
                            }
                        }
                    }
                }
            } else if (currentDsFileName.equals(DOES_NOT_EXIST_STR)) {
                return null;
            }

            // From here the resolved current file name replaces the indexed one in the references
            // and the result.
            fileName = currentDsFileName;

            ref = MultiFilesDataReference.createFileDataReference(startRefKey, fileName, -1);
            // Without an end key, the end reference is built from the start key plus the stored
            // length, which must then parse as an integer.
            if (endRefKey == null || endRefKey.equals(""))
                endRef = MultiFilesDataReference.createFileDataReference(startRefKey, fileName, Integer.parseInt(length));
            else
                endRef = MultiFilesDataReference.createFileDataReference(endRefKey, fileName, -1);
        } else if (lds instanceof WinEventDataSource) {
            ref = WinEventDataReference.createWinEventDataReference(startRefKey, -1);
            if (endRefKey == null || endRefKey.equals(""))
                endRef = WinEventDataReference.createWinEventDataReference(startRefKey, Integer.parseInt(length));
            else
                endRef = WinEventDataReference.createWinEventDataReference(endRefKey, -1);
        } else if (lds instanceof OnlineDBDataSource) {
            ref = OnlineDBDataReference.createOnlineDbDataReference(startRefKey);
            if (endRefKey == null || endRefKey.length() == 0) {
                endRefKey = doc.get("lastRefKey");
            }
            if (endRefKey == null || endRefKey.equals(""))
                endRef = null;   //we should normaly have lastRefKey
            else
                endRef = OnlineDBDataReference.createOnlineDbDataReference(endRefKey);

        } else {
            // For other source types the generic references are also stored on the doc score,
            // since addOrMerge below reads them from there.
            ref = DataReference.createInstanceFromKey(startRefKey);
            docScore.setStartRef(ref);
            if (endRefKey != null && endRefKey.length() > 0) {
                endRef = DataReference.createInstanceFromKey(endRefKey);
                docScore.setEndRef(endRef);
            }
        }

        LogSearchResult result = null;
        if (ref != null) {

            if (endRef != null)
                result = new LogSearchResult(ref, endRef);
            else
                result = new LogSearchResult(ref);

            // The result carries the log's name and id from lbm and the resolved source file name,
            // plus the window computed above.
            result.setHit(score);
            result.setSourceName(fileName);

            result.setLogName(lbm.getName());
            result.setLogId(lbm.getId());

            result.setIndexingDate(indexDate);
            result.setStartTimeOfBlockLong(startTimeLong);

            if (frequency > 0)
                result.setSearchTermFrequency(frequency);

            result.setSteps(steps);
            result.setStartTime(startTimeByStep);
            result.setEndTime(endTimeByStep);
            result.setSegmentId(segmentId);

            // A hit can join the previous compact entry only when it starts at or before the
            // previous result's end: by the source's comparator when there is one, otherwise by
            // equal file references on the same file, or equal keys for store references on a
            // different file name.
            boolean canMergeDocScores = false;
            if (mergeDocScores && docScoresList != null) {
                if (lastResult != null) {
                    if (lds != null) {
                        Comparator dsComp = lds.getDataRefComparator();
                        if (dsComp.compare(ref, lastResult.getEndRef()) <= 0)
                            canMergeDocScores = true;
                    } else {
                        if (fileName != null && fileName.equals(lastResult.getSourceName())) {
                            DataReference lastResultEndRef = lastResult.getEndRef();
                            if (lastResultEndRef instanceof FileDataReference) {
                                FileDataReference lastResultEndFileRef = (FileDataReference) lastResultEndRef;
                                FileDataReference currResultStartFileRef = (FileDataReference) ref;
                                if (FileDataSource.FileDataSourceComparator.compare(currResultStartFileRef, lastResultEndFileRef) == 0)
                                    canMergeDocScores = true;
                            }
                        } else {
                            DataReference lastResultEndRef = lastResult.getEndRef();
                            if (lastResultEndRef instanceof StoreFileDataReference) {
                                String lastResultEndRefKey = lastResultEndRef != null ? lastResultEndRef.getKey() : null;
                                if (lastResultEndRefKey != null) {
                                    String refKey = ref.getKey();
                                    if (lastResultEndRefKey.equals(refKey))
                                        canMergeDocScores = true;
                                }
                            }
                        }
                    }
                }
                docScoresList.addOrMerge(docScore.getSegmentId(), docScore.getDocId(), docScore.getScore(),
                        docScore.getFrequency(), docScore.getStartTime(), canMergeDocScores, docScore.startRef, docScore.endRef);

                // The list's last end time follows every added hit, whether merged or not.
                docScoresList.updateLastEndTime(docScore.getEndTime());
            }

            // A result joins the over-time map when it has a positive window start, when over-time
            // results are asked for without a query step, or when over-time results are asked for
            // and the log's record mask has no date column.
            boolean addResult = startTimeByStep > 0 || (lsq.getSteps() == -1 && lsq.isGetOverTimeResults());

            if (!addResult && lsq.isGetOverTimeResults()) {
                addResult = (lbm.getRecordMask() == null ? false : lbm.getRecordMask().getDateColumnIndex() == -1);
            }

            if (addResult) {
                Long startTimeKey = Long.valueOf(startTimeByStep);
                LogSearchResult r = (LogSearchResult) resultsOverTime.get(startTimeKey);
                // Two hits in the same window merge: frequencies 3 and 4 give 7, the end time
                // takes the later one, and the end reference becomes the newer hit's.
                if (r != null) {
                    long newFreq = result.getSearchTermFrequency();
                    if (newFreq > 0) {
                        long existingFreq = r.getSearchTermFrequency();
                        r.setSearchTermFrequency(existingFreq > 0 ? (existingFreq + newFreq) : newFreq);
                    }
                    if (result.getEndTime() > r.getEndTime())
                        r.setEndTime(result.getEndTime());

                    r.setEndRef(result.getEndRef());
                    result = r;
                }
                resultsOverTime.put(startTimeKey, result);
            }
        }
        return result;
    }

    /**
     * Appends a doc score, or extends the last entry into a range when merging is allowed and the
     * doc id follows on directly; for example, a last entry ending at doc 41 absorbs doc 42, while
     * doc 44 is appended as a new entry.
     */
    protected void udpateDocScoresList(DocScore currDocScore, List<DocScore> docScoresList, boolean canMerge) {
        int index = docScoresList.size() - 1;
        if (index >= 0) {
            DocScore lastDocScore = docScoresList.get(index);
            if (canMerge && (lastDocScore.getToDocId() == (currDocScore.getDocId() - 1))) {
                if (lastDocScore instanceof DocScoreRange) {
                    ((DocScoreRange) lastDocScore).setTo(currDocScore);
                } else {
                    DocScoreRange docScoreRange = new DocScoreRange(lastDocScore, currDocScore);
                    docScoresList.set(index, docScoreRange);
                }
            } else {
                docScoresList.add(currDocScore);
            }
        } else {
            docScoresList.add(currDocScore);
        }
    }

    /**
     * The check runs only once per searcher, even when it finds no update is needed or the update
     * fails, so later hits reuse whatever lmdsm holds.
     */
    protected void updateDataSourceIfNeeded(MultiFilesDataSource ds, int searchTermType) {
        if (!isDataSourceNeedUpdateChecked) {
            isDataSourceNeedUpdateChecked = true;

            if (isDataSourceNeedsUpdate(ds, searchTermType)) {
                try {
                    ds.update();
                    // The manager is taken from the source only after a successful update, so
                    // getDataSource sees the refreshed list.
                    lmdsm = ds.getDataSourceManager();
                } catch (Exception e) {
                    log.error("Cannot execute ds.update()", e);
                }
            }
        }
    }

    /**
     * SSH sources need a refresh unless the search term type is 3; dynamic file sources need one
     * only when they did not update on init.
     */
    protected boolean isDataSourceNeedsUpdate(MultiFilesDataSource ds, int searchTermType) {
        boolean datasourceNeedsUpdate = false;
        if (ds instanceof SshMediaMultiFilesDataSource && searchTermType != 3) {
            datasourceNeedsUpdate = true;
        } else if (ds.isDynamicFile()) {
            if (!ds.isDoUpdateOnInit()) {
                datasourceNeedsUpdate = true;
            }
        }

        return datasourceNeedsUpdate;
    }

    /**
     * Finds the current file data source whose meta data matches, trying the one registered under
     * the meta's data source name first and then scanning the rest. lmdsm must already be set when
     * this is called.
     */
    private DataSource getDataSource(DataSourceMetaData meta) {
        int fileDsCount = lmdsm.getDataSourceCount();
        int index = lmdsm.getDataSourceIndexByKey(meta.getDsName());
        if (index >= 0) {
            DataSource ds = lmdsm.getDataSourceAt(index);
            if (ds instanceof FileDataSource) {
                if (((FileDataSource) ds).metaDataMatches(meta))
                    return ds;
            }
        }

        for (int i = 0; i < fileDsCount; i++) {
            // The index already tried is skipped; when the name was not found, every source is
            // scanned.
            if (index < 0 || i != index) {
                DataSource ds = lmdsm.getDataSourceAt(i);
                if (ds instanceof FileDataSource) {
                    if (((FileDataSource) ds).metaDataMatches(meta))
                        return ds;
                }
            }
        }

        // Null here means no current source matches the meta data, and the caller decides whether
        // the hit is still kept.
        return null;
    }

}
