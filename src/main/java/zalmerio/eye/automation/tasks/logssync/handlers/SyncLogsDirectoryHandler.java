/*
 * Walks a log directory tree recursively and hands each accepted file to a file handler to be
 * synchronised, using a filter built once from the task configuration. init reads the configured
 * file and directory include and exclude lists, plus an optional age window, and turns them into
 * one KnowledgeFileFilter. When nothing is configured, fileFilter stays null. syncDir starts at a
 * root directory and clones that filter for each directory so that changes made for one level stay
 * local. It recurses into subdirectories up to subdirsScanLevel and records file and directory
 * failures on the shared result instead of throwing. init has to run before syncDir for the
 * configured filter to be used.
 */
package zalmerio.eye.automation.tasks.logssync.handlers;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;
import lombok.extern.log4j.Log4j;

import zalmerio.eye.admin.helpers.DateFilterHelper;
import zalmerio.eye.automation.tasks.logssync.SyncLogsDirectoryMeta;
import zalmerio.eye.automation.tasks.logssync.SyncLogsDirectoryResult;
import zalmerio.eye.automation.tasks.logssync.SyncLogsFileMeta;
import zalmerio.eye.automation.tasks.logssync.SyncLogsFileResult;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.util.ZalmeRioFileWrapper;
import zalmerio.eye.knowledge.util.KnowledgeFileFilter;
import zalmerio.eye.util.MetricRecorder;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Lombok generates the builder, constructors and accessors for the four fields below; config,
 * rootMeta, fileHandler, result, cancel, debug, cleanMeta and metrics come from
 * AbstractSyncLogsDirectoryHandler.
 */
@SuperBuilder
@AllArgsConstructor
@NoArgsConstructor
@Data
@Log4j
@SuppressWarnings("StatementWithEmptyBody")
public class SyncLogsDirectoryHandler extends AbstractSyncLogsDirectoryHandler {
    /**
     * Filter applied to directory listings; when it is null, every entry is listed and every file
     * is synced.
     */
    protected FileFilter fileFilter;
    /**
     * Set to true by init when the configuration holds at least one pattern or a time window.
     */
    protected boolean useFilter;
    /**
     * Starting value of the per-call flag that decides whether a subdirectory must pass the filter
     * before the walk recurses into it.
     */
    protected boolean useFileFilterForDirectories;
    /**
     * Number of accepted files in each directory whose cached attributes are reset before syncing,
     * counted from the start of the listing.
     */
    protected int forceLastFileUpdate ;
    /**
     * Rebuilds fileFilter from config; when config is null nothing changes, so a filter already
     * set through the builder or a setter is kept.
     */
    @Override
    public void init () throws Exception{
        if (config != null) {
            // A level of zero or less keeps the inherited subdirsScanLevel instead of overwriting
            // it.
            if (config.getSubdirsScanLevel() > 0) {
                subdirsScanLevel = config.getSubdirsScanLevel();
            }
            String filesToInclude = config.getFilesToInclude();
            String filesToExclude = config.getFilesToExclude();
            String directoriesToInclude = config.getDirectoriesToInclude();
            String directoriesToExclude = config.getDirectoriesToExclude();
            int timeInterval = config.getTimeInterval();
            String timeIntervalUnit = config.getTimeIntervalUnit();
            // A time window counts toward using a filter whenever timeInterval is not -1, but the
            // age limit is applied below only for positive intervals, so an interval of 0 yields a
            // filter with no minimum time.
            useFilter = StringUtil.isNotEmpty(filesToInclude) ||
                    StringUtil.isNotEmpty(filesToExclude) ||
                    StringUtil.isNotEmpty(directoriesToInclude) ||
                    StringUtil.isNotEmpty(directoriesToExclude) ||
                    (timeInterval != -1 && timeIntervalUnit !=null);
            // With nothing configured, the filter is dropped so that syncDir lists and syncs
            // everything.
            if (!useFilter){
                fileFilter=null;
                return;
            }
            boolean useRegexForInclude=false;
            // A "regexp:" prefix means the comma-separated entries are used as regular expressions
            // exactly as written; otherwise each entry is treated as a plain name in which * is a
            // wildcard.
            if(filesToInclude != null && filesToInclude.startsWith("regexp:")){
                filesToInclude=filesToInclude.substring("regexp:".length());
                useRegexForInclude=true;
            }
            String[] filesToIncludeArr = StringUtil.isEmpty(filesToInclude) ? null : filesToInclude.split(",");
            for (int i = 0; filesToIncludeArr != null && i < filesToIncludeArr.length; i++) {
                // File patterns are trimmed and lowercased, while the directory patterns below are
                // only trimmed, so the two lists handle case differently.
                filesToIncludeArr[i] = filesToIncludeArr[i].trim().toLowerCase();
                if(!useRegexForInclude) {
                    // The entry is escaped first, and replaceAll then turns each backslash-star
                    // pair in the escaped text into .*, so if escaping yields app\*.log the stored
                    // pattern becomes app.*.log.
                    String includeFilter = ZalmerioUtil.updateRegExpSpecialChars(filesToIncludeArr[i]);
                    includeFilter = includeFilter.replaceAll("\\\\\\*", ".*");
                    filesToIncludeArr[i] = includeFilter;
                }
            }

            boolean useRegexForExclude=false;
            // Uses the same prefix rule and conversion as the include list, tracked with its own
            // flag.
            if(filesToExclude != null && filesToExclude.startsWith("regexp:")){
                filesToExclude=filesToExclude.substring("regexp:".length());
                useRegexForExclude=true;
            }
            String[] filesToExcludeArr = StringUtil.isEmpty(filesToExclude) ? null : filesToExclude.split(",");
            for (int i = 0; filesToExcludeArr != null && i < filesToExcludeArr.length; i++) {
                filesToExcludeArr[i] = filesToExcludeArr[i].trim().toLowerCase();
                if(!useRegexForExclude) {
                    String excludeFilter = ZalmerioUtil.updateRegExpSpecialChars(filesToExcludeArr[i]);
                    excludeFilter = excludeFilter.replaceAll("\\\\\\*", ".*");
                    filesToExcludeArr[i] = excludeFilter;
                }
            }

            // The flag is reset before the directory lists because the prefix is decided
            // separately for each of the four settings.
            useRegexForInclude=false;
            if(directoriesToInclude != null && directoriesToInclude.startsWith("regexp:")){
                directoriesToInclude=directoriesToInclude.substring("regexp:".length());
                useRegexForInclude=true;
            }
            String[] directoriesToIncludeArr = StringUtil.isEmpty(directoriesToInclude) ? null :  directoriesToInclude.split(",");
            for (int i = 0; directoriesToIncludeArr != null && i < directoriesToIncludeArr.length; i++) {
                directoriesToIncludeArr[i] = directoriesToIncludeArr[i].trim();
                if(!useRegexForInclude) {
                    String includeFilter = ZalmerioUtil.updateRegExpSpecialChars(directoriesToIncludeArr[i]);
                    includeFilter = includeFilter.replaceAll("\\\\\\*", ".*");
                    directoriesToIncludeArr[i] = includeFilter;
                }
            }

            useRegexForExclude=false;
            if(directoriesToExclude != null && directoriesToExclude.startsWith("regexp:")){
                directoriesToExclude=directoriesToExclude.substring("regexp:".length());
                useRegexForExclude=true;
            }
            String[] directoriesToExcludeArr = StringUtil.isEmpty(directoriesToExclude) ? null : directoriesToExclude.split(",");
            for (int i = 0; directoriesToExcludeArr != null && i < directoriesToExcludeArr.length; i++) {
                directoriesToExcludeArr[i] = directoriesToExcludeArr[i].trim();
                if(!useRegexForExclude) {
                    String excludeFilter = ZalmerioUtil.updateRegExpSpecialChars(directoriesToExcludeArr[i]);
                    excludeFilter = excludeFilter.replaceAll("\\\\\\*", ".*");
                    directoriesToExcludeArr[i] = excludeFilter;
                }
            }
            // A value of -1 leaves the filter without an age limit.
            long minTime = -1;
            int minTimeFilterType = 1;
            // For a positive interval with a unit that DateFilterHelper recognises, a DateFilter
            // works out the earliest allowed time and its millisecond value becomes the minimum.
            // An unknown unit, reported as -1, also leaves no age limit.
            if (timeInterval > 0 && timeIntervalUnit != null) {
                int timeType = DateFilterHelper.getDateFilterTimeType(timeIntervalUnit);
                if (timeType != -1) {
                    DateFilter df = new DateFilter();
                    df.setTimeOpType(1);
                    df.setTimeType(timeType);
                    df.setTimeGap(timeInterval);
                    df.updateMinTime();
                    minTime = df.getMinDate().getTime();
                }
            }
            // Any of the four pattern arrays may be null when its setting was empty.
            KnowledgeFileFilter knowledgeFileFilter = new KnowledgeFileFilter(filesToIncludeArr, filesToExcludeArr, false, minTime, minTimeFilterType,directoriesToIncludeArr,  directoriesToExcludeArr);
            knowledgeFileFilter.setUseDirectoriesMap(false);
            fileFilter = knowledgeFileFilter;
        }


    }


    /**
     * Public entry point that runs the recursive walk with the handler's own filter and directory
     * flag; a subDirLevel of 0 marks the root, which the code below treats specially.
     */
    @Override
    public SyncLogsDirectoryResult syncDir(SyncLogsDirectoryMeta directoryMeta, String relativePath,  File directory, int subDirLevel) {
        return syncDir(directoryMeta, relativePath,  directory, subDirLevel, fileFilter, useFileFilterForDirectories);
    }

    /**
     * Syncs one directory and, recursively, its subdirectories; the dirResult it returns is a new
     * object, and errors are added to the inherited result.
     */
    protected SyncLogsDirectoryResult syncDir(SyncLogsDirectoryMeta directoryMeta, String relativePath,  File directory, int subDirLevel, FileFilter fileFilter, boolean useFileFilterForDirectories) {
        // A cancelled run returns null rather than an empty result.
        if (isCancel()) return null;
        SyncLogsDirectoryResult dirResult = new SyncLogsDirectoryResult();
        try {
            FileFilter currFilter = fileFilter;
            // The filter is cloned so that switching include-pattern behaviour for this directory
            // does not change the filter held by the caller or the parent level. If cloning fails,
            // the error is logged and the original object is used without the accept-all setting.
            if(currFilter instanceof KnowledgeFileFilter){
                try {
                    currFilter = (FileFilter)((KnowledgeFileFilter)currFilter).clone();
                    ((KnowledgeFileFilter)currFilter).setAcceptAllByIncludeDirPatterns(true);
                } catch (Exception e) {
                    log.error("Failed to clone KnowledgeFileFilter", e);
                }
            }
            // The directory itself must pass the filter, with include directory patterns set to
            // accept all, before anything inside it is listed; a rejected directory gives an empty
            // result.
            if (currFilter != null) {
                if(!currFilter.accept(directory)) {
                    return dirResult;
                }
            }
            if(currFilter instanceof KnowledgeFileFilter){
                ((KnowledgeFileFilter)currFilter).reset();
            }
            // listFiles returns null when the directory cannot be read, which skips the whole body
            // and returns the empty result.
            File[] files = currFilter == null ? directory.listFiles() : directory.listFiles(currFilter);
            if (files != null) {
                // This flag is passed down as useFileFilterForDirectories to the subdirectories,
                // and it also decides whether files directly in this directory are synced.
                boolean useFileFilterForDirectoriesTmp = false;
                // Below the root, a directory that strictly matches the include directory patterns
                // has those patterns cleared in its clone, so everything under it passes the
                // directory check and its own files are eligible. A directory that does not match
                // keeps accept-all on, so the walk goes on into it but its own files are skipped.
                if(subDirLevel > 0) {
                    if (currFilter instanceof KnowledgeFileFilter) {
                        KnowledgeFileFilter knowledgeFileFilter = (KnowledgeFileFilter) currFilter;
                        knowledgeFileFilter.setAcceptAllByIncludeDirPatterns(false);
                        if (knowledgeFileFilter.accept(directory)) {
                            knowledgeFileFilter.setIncludeDirPatterns(new Pattern[0]);
                            useFileFilterForDirectoriesTmp = true;
                        } else {
                            knowledgeFileFilter.setAcceptAllByIncludeDirPatterns(true);
                        }
                    }
                } else {
                    // At the root, files are eligible only when no include directory patterns are
                    // configured; when such patterns exist, root files are skipped and only
                    // matching subdirectories contribute files.
                    useFileFilterForDirectoriesTmp = true;
                    if (currFilter instanceof KnowledgeFileFilter) {
                        KnowledgeFileFilter knowledgeFileFilter = (KnowledgeFileFilter) currFilter;
                        if (knowledgeFileFilter.getIncludeDirPatterns() != null && knowledgeFileFilter.getIncludeDirPatterns().length > 0) {
                            useFileFilterForDirectoriesTmp = false;
                        }
                    }
                }
                // Children are handled at the next level. With subdirsScanLevel 2, the root call
                // at level 0 recurses into its subdirectories at level 1, and those calls stop
                // because their children would be at level 2, so two directory levels are scanned.
                subDirLevel++;
                // Counts forced attribute resets for this directory only, since each call starts
                // again at zero.
                int forceCount=0;
                // Cancellation is checked before each entry, so a cancel stops the walk at the
                // next file or directory.
                for (int i = 0; i < files.length && !isCancel(); i++) {
                    File file = files[i];
                    // The path is relative to the root and is the key used for metadata lookups
                    // and removals in rootMeta.
                    String path = relativePath + file.getName();

                    if (file.isDirectory()) {
                        long start = System.currentTimeMillis();
                        if (debug && log.isDebugEnabled()) {
                            log.debug("Start sync directory " + file+ " , lastUpdate="+new Date(file.lastModified()) + " , suDirectory=" +subDirLevel);
                        }
                        boolean ignore = true;
                        if (subDirLevel < subdirsScanLevel) {
                            // The gate uses the flag received from the parent, not the one
                            // computed for this directory; the computed one is passed on to the
                            // child instead.
                            if(!useFileFilterForDirectories || currFilter==null || currFilter.accept(file)) {
                                SyncLogsDirectoryMeta dirctoryMeta = rootMeta.getFolderMeta(path);
                                syncDir(dirctoryMeta,  path + "/", file, subDirLevel, currFilter, useFileFilterForDirectoriesTmp);
                                ignore = false;
                            }
                        }
                        if (debug && log.isDebugEnabled()) {
                            if (ignore) {
                                log.debug("Ignore sync directory " + file);
                            }else {
                                log.debug("finish sync directory " + file + " in " + (System.currentTimeMillis() - start));
                            }
                        }
                    } else {
                        long start = System.currentTimeMillis();
                        if (debug && log.isDebugEnabled()) {
                            log.debug("Start sync file " + file + " , lastUpdate="+new Date(file.lastModified()));
                        }
                        boolean ignore = true;
                        try {
                            SyncLogsFileResult fileResult = null;
                            // Since && binds tighter than ||, a file is synced when there is no
                            // filter, or when this directory's files are eligible and the filter
                            // accepts the file again after the listing.
                            if(currFilter==null || useFileFilterForDirectoriesTmp && currFilter.accept(file)) {
                                // The first forceLastFileUpdate files that pass in each directory
                                // are counted. Only ZalmeRioFileWrapper instances among them have
                                // their attributes reset, so with a value of 2 and four eligible
                                // files only the first two are affected, and a plain File still
                                // uses up one of the slots.
                                if(forceLastFileUpdate>forceCount) {
                                    forceCount++;
                                    if(file instanceof ZalmeRioFileWrapper){
                                        ((ZalmeRioFileWrapper)file).resetAttributes();
                                    }
                                }
                                SyncLogsFileMeta meta = rootMeta.getFileMeta(path);
                                long startTime = System.currentTimeMillis();
                                fileResult = fileHandler.syncFile(meta,  path, file);
                                // Metrics are recorded only when MetricRecorder reports them
                                // enabled, tagged with attributes built from the file result.
                                if(MetricRecorder.isMetricEnabled()) {
                                    Map<String, String> att = metrics.createAttributesForSyncLogsFileResult(fileResult);
                                    metrics.metricEvent("event.data-sync.file", "Sync File Event", att);
                                    metrics.metricInfo("process.time", startTime, System.currentTimeMillis()-startTime, att);
                                }
                                // When cleanMeta is set, the file's metadata entry is removed
                                // right after the sync.
                                if (cleanMeta) {
                                    rootMeta.removeFileMeta(path);
                                }
                                ignore = false;
                            }
                            // The detailed per-file log line is built only when both the handler's
                            // debug flag and the logger's debug level are on, because it formats
                            // dates and several metadata fields.
                            if (debug && log.isDebugEnabled()) {
                                if (ignore) {
                                    log.debug("Ignore sync file " + file);
                                }else if (fileResult != null) {
                                    StringBuilder buffer = new StringBuilder();
                                    buffer.append("finish sync file ").append(file).append(" , type=").append(fileResult.getType()).append(" , startPos=").append(fileResult.getStartPos()).append(" , endPos=").append(fileResult.getEndPos()).append(" , ");
                                    SyncLogsFileMeta meta = fileResult.getFileMeta();
                                    if (meta != null) {
                                        buffer.append("metaLastUpdate=").append(new Date(meta.getLastModified())).append(" , metaLength=").append(meta.getLength()).append(" , metaReadPos=").append(meta.getReadPos()).append(" , metaBlocksLength=").append(meta.getBlocks() == null ? 0 : meta.getBlocks().length).append(" , metaChecksum=").append(meta.getChecksum());
                                    } else {
                                        buffer.append("meta is empty");
                                    }
                                    buffer.append(" , runningime=").append(System.currentTimeMillis() - start);
                                    log.debug(buffer.toString());
                                } else {
                                    log.debug("finish sync file " + file + "  with no result in " + (System.currentTimeMillis() - start));
                                }
                            }

                        } catch (TimeoutException timeExc) {
                            // A timeout is recorded as an error and also sets cancel, whereas any
                            // other exception only records an error and the loop moves on to the
                            // next entry.
                            log.error("Logs sync timeout when scan file " + file, timeExc);
                            result.addError("Logs sync failed to scan file " + file + " from thr reason:" + timeExc.getMessage());
                            cancel = true;
                        } catch (Exception e) {
                            log.error("Logs sync failed to scan file " + file, e);
                            result.addError("Logs sync failed to scan file " + file + " from the reason:" + e.getMessage());
                        }
                    }
                }
            }

        }catch (Exception e){
            // Failures outside the per-file handling, such as in listing or in the filter calls,
            // are recorded on the shared result, and the empty dirResult is still returned.
            log.error("Logs sync failed to scan dir "+ directory, e);
            result.addError("Logs sync failed to scan dir "+ directory+" from thre reason:"+e.getMessage());
        }
        return dirResult;
    }
}
