/*
 * Syncs every regular file under a directory, or one given file, by handing each to the inherited
 * file handler. Files are found with an EnhancedFileTraversalService driven by a TraversalConfig.
 * init must run first: it sets the scan depth, builds the service and resolves the traversal
 * config. syncDir streams the paths and records timing metrics from the service statistics.
 * syncPath keys each file by its path relative to the start directory unless full paths are kept,
 * records per-file metrics and adds failures to the shared result, so one bad file does not stop
 * the walk.
 */
package zalmerio.eye.automation.tasks.logssync.handlers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.experimental.SuperBuilder;
import lombok.extern.log4j.Log4j;

import zalmerio.eye.automation.tasks.logssync.SyncLogsDirectoryMeta;
import zalmerio.eye.automation.tasks.logssync.SyncLogsDirectoryResult;
import zalmerio.eye.automation.tasks.logssync.SyncLogsFileMeta;
import zalmerio.eye.automation.tasks.logssync.SyncLogsFileResult;
import zalmerio.eye.util.MetricRecorder;
import zalmerio.eye.util.files.traversal.EnhancedFileTraversalService;
import zalmerio.eye.util.files.traversal.TraversalConfig;
import zalmerio.eye.util.files.traversal.TraversalStats;

@Log4j
@SuperBuilder
@FieldDefaults(level = lombok.AccessLevel.PROTECTED)
@NoArgsConstructor
@AllArgsConstructor
@Data
public class SyncLogsDirectoryTraversalHandler extends AbstractSyncLogsDirectoryHandler {

    /**
     * Text parsed into traversalConfig by init, used only when no traversalConfig was set
     * directly.
     */
    String fileFilterConfig;

    /**
     * Takes precedence over fileFilterConfig when both are given.
     */
    TraversalConfig traversalConfig;

    /**
     * Created in init, so calling syncDir before init fails on a null service.
     */
    EnhancedFileTraversalService service;

    @Override
    public void init() throws Exception {
        // Only a positive configured level replaces the inherited subdirsScanLevel; zero or
        // negative keeps the existing value.
        if(config!= null && config.getSubdirsScanLevel() > 0) {
            this.subdirsScanLevel = config.getSubdirsScanLevel();
        }
        // At least one of the two sources is required to obtain a traversal config.
        if (fileFilterConfig == null && traversalConfig == null){
            throw new MissingResourceException("File Filter Config argument is missing", "File Filter Traversal", "fileFilterConfig");
        }

        service = new EnhancedFileTraversalService();
        if (fileFilterConfig != null && traversalConfig == null){
            traversalConfig = service.loadConfigFromString(fileFilterConfig);
        }
    }

    @Override
    public SyncLogsDirectoryResult syncDir(final SyncLogsDirectoryMeta directoryMeta, String relativePath, File directory, int subDirLevel) throws Exception {

        Path directoryPath = directory.toPath();
        long startTime = System.currentTimeMillis();

        // A file argument is synced alone, relative to its parent. A bare name such as "a.log" has
        // no parent, so the empty path is used and relativizing still yields "a.log".
        if(directory.isFile()){
            File f = directory;
            directory = directory.getParentFile();
            if(directory == null){
                directory = new File("");
            }
            directoryPath = directory.toPath();
            syncPath(directoryMeta, directoryPath, f.toPath());
        }
        else {
            final Path startPath = directoryPath;
            // try-with-resources closes the traversal stream even when syncPath throws, for
            // example on cancel.
            try(Stream<Path> stream = service.findFilesOptimized(startPath, traversalConfig)) {
                stream.forEach(path -> {
                    // The traversal can yield the start directory itself, which is not a file to
                    // sync.
                    if (!startPath.equals(path)) {
                        syncPath(directoryMeta, startPath, path);
                    }
                });
            }
        }

        // Statistics are read after the stream is consumed, so they describe the full traversal.
        TraversalStats stats = service.getStats();
        if(debug && log.isDebugEnabled()) {
            log.debug("Statistics: (" + directoryPath + ")\n" + stats.getReport());
        }
        if(MetricRecorder.isMetricEnabled()) {
            Map<String, String> att = stats.getMetricsMap();
            // For a single file this records the parent directory, not the file.
            att.put("directory", directory.toString());
            att.put("process.summary", String.valueOf("true"));
            metrics.metricInfo("process.time",startTime,System.currentTimeMillis()-startTime,att);
        }
        // Always returns null; per-file errors are reported through the inherited result instead.
        return null;
    }

    protected void syncPath(SyncLogsDirectoryMeta directoryMeta, Path startPath, Path path) {

        // Thrown outside the try block, so cancellation escapes forEach and aborts the whole
        // traversal rather than being logged as a file error.
        if(isCancel()){
            throw new RuntimeException("Cancel process");
        }

        try {

            BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
            // Directories are only logged and never passed to the file handler.
            if (attrs.isDirectory()) {
                if(debug && log.isDebugEnabled()){
                    log.debug("read sync directory " + path + " , lastUpdate=" + attrs.lastModifiedTime());
                }
                return;
            }

            long start = System.currentTimeMillis();
            String filepath = path.toString();
            // With start /logs and path /logs/app/a.log the key becomes "app/a.log"; with
            // keepFullPath it stays absolute.
            if(!config.isKeepFullPath()){
                filepath = startPath.relativize(path).toString();
            }

            // The same key is used for lookup here and for removal below, so both must use the
            // same path form.
            SyncLogsFileMeta meta = rootMeta.getFileMeta(filepath);

            long startTime = System.currentTimeMillis();
            SyncLogsFileResult fileResult = fileHandler.syncFile(meta, filepath, path.toFile());

            if(MetricRecorder.isMetricEnabled()) {
                Map<String, String> att = metrics.createAttributesForSyncLogsFileResult(fileResult);
                metrics.metricEvent("event.data-sync.file","Sync File Event",att);
                metrics.metricInfo("process.time",startTime,System.currentTimeMillis()-startTime,att);
            }

            // Drops the stored meta for this file once it has been synced.
            if(cleanMeta) {
                rootMeta.removeFileMeta(filepath);
            }

            if(debug && log.isDebugEnabled()){
                if(fileResult != null) {
                    StringBuilder buffer = new StringBuilder();
                    buffer.append("finish sync file " + path).append( " , type=" + fileResult.getType())
                            .append(" , startPos="+fileResult.getStartPos())
                            .append(" , endPos="+fileResult.getEndPos())
                            .append(" , ");
                    // Reuses meta for the result's meta, which may differ from the one passed in,
                    // for logging only.
                    meta = fileResult.getFileMeta();
                    if(meta != null) {
                        buffer.append("metaLastUpdate="+new Date(meta.getLastModified()))
                                .append(" , metaLength="+meta.getLength())
                                .append(" , metaReadPos="+meta.getReadPos())
                                .append(" , metaBlocksLength="+(meta.getBlocks()==null?0:meta.getBlocks().length))
                                .append(" , metaChecksum="+meta.getChecksum());
                    }
                    else{
                        buffer.append("meta is empty");
                    }
                    buffer.append(" , runningime="+(System.currentTimeMillis() - start));
                    log.debug(buffer.toString());
                }
                else {
                    log.debug("finish sync file " + path + "  with no result in " + (System.currentTimeMillis() - start));
                }
            }
        } catch (Exception e) {
            // Any per-file exception is logged and recorded in the result, and the traversal goes
            // on with the next path.
            log.error("Logs sync failed to scan file " + path, e);
            result.addError("Logs sync failed to scan file " + path + " from thre reason:" + e.getMessage());
        }
    }

}
