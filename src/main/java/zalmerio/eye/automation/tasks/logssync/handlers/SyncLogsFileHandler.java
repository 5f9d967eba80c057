/*
 * Incrementally syncs one log file against its stored metadata, pushing byte slices and status
 * records into a shared runner result. syncFile compares the file's current length and
 * modification time with the stored meta. When they differ, or the earlier read stopped short, it
 * builds a fresh meta and uses head and tail fingerprint blocks to decide whether reading can
 * resume at the stored position. It then reads the rest in readChunkSize slices through readData,
 * passes each through updateFailureInfo and queues it with addFileResult. An unchanged file only
 * gets checksum, clean-mode or completion records, and the cancel flag makes syncFile return null
 * between steps.
 */
package zalmerio.eye.automation.tasks.logssync.handlers;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.log4j.Log4j;

import zalmerio.eye.automation.tasks.logssync.SyncLogsChecksumRunner;
import zalmerio.eye.automation.tasks.logssync.SyncLogsDirectoryConfiguration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsDirectoryRunnerResult;
import zalmerio.eye.automation.tasks.logssync.SyncLogsFileMeta;
import zalmerio.eye.automation.tasks.logssync.SyncLogsFileResult;
import zalmerio.eye.automation.tasks.logssync.SyncLogsMetaFailureInfo;
import zalmerio.eye.automation.tasks.logssync.SyncLogsMetric;
import zalmerio.eye.automation.tasks.logssync.SyncLogsRootDiretoryMeta;
import zalmerio.eye.automation.tasks.logssync.SynclogsDiretoryRequest;
import zalmerio.eye.data.inputs.io.BlockInfo;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.MetricRecorder;

/**
 * Lombok generates the accessors, builder and constructors; syncFile reads the cancel flag through
 * the generated isCancel().
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Log4j
public class SyncLogsFileHandler
{
    /**
     * Supplies keepFullPath and markCompletedTime; the unchanged-file branch and the completion
     * step dereference it without a null check.
     */
    protected SyncLogsDirectoryConfiguration config = null;
    protected SyncLogsRootDiretoryMeta rootMeta = null;
    /**
     * Collects every queued file result and the set of relative paths seen in this run.
     */
    protected SyncLogsDirectoryRunnerResult result;
    /**
     * Supplies the fingerprint block size and the optional checksum configuration.
     */
    protected SynclogsDiretoryRequest request;
    /**
     * Relative paths that, when unchanged and without stored blocks, are re-emitted according to
     * cleanModeUpdate.
     */
    protected Set<String> cleanPathSet;
    protected SyncLogsMetric metrics;
    /**
     * Compared against "checksum" and "update"; any other value queues nothing for a clean path.
     */
    protected String cleanModeUpdate;
    protected boolean cancel;
    protected boolean debug;
    /**
     * Maximum number of bytes per readData slice; each slice is allocated as one array.
     */
    protected int readChunkSize;

    /**
     * Returns null when cancelled, otherwise the last result built, which may already have been
     * queued; the caller's meta is only mutated in the unchanged branch.
     */
    protected SyncLogsFileResult syncFile(SyncLogsFileMeta meta, String relativePath, File file) throws Exception
    {
        if (isCancel())
        {
            return null;
        }

        SyncLogsFileResult fileResult = new SyncLogsFileResult();

        // Recorded before any comparison, so even unchanged files count as used.
        result.addUsedFile(relativePath);

        long length = file.length();
        long mod = file.lastModified();

        if (debug && log.isDebugEnabled())
        {
            StringBuilder b = new StringBuilder();
            b.append("sync file ").append(file).append(" , lastUpdate=").append(new Date(mod)).append(" , length=").append(length)
                    .append(" , ");

            if (meta != null)
            {
                b.append("metaLastUpdate=").append(new Date(meta.getLastModified())).append(" , metaLength=")
                        .append(meta.getLength()).append(" , metaReadPos=").append(meta.getReadPos()+" , metaBlocksLength=")
                        .append(meta.getBlocks() == null ? 0 : meta.getBlocks().length).append(" , metaChecksum=").append(meta.getChecksum());
            }
            else
            {
                b.append("meta is empty");
            }

            log.debug(b.toString());
        }

        // Re-sync also happens when size and time match but readPos lags, e.g. length 1000 with
        // readPos 600 after an earlier stop.
        if (meta == null || meta.getLength() != length || meta.getLastModified() != mod
                || meta.getLength() != meta.getReadPos())
        {
            SyncLogsFileMeta fileMeta = new SyncLogsFileMeta();

            if (config != null && config.isKeepFullPath())
            {
                fileMeta.setFilePath(FileUtil.normalizePathWithDrive(file.getAbsoluteFile().toPath()));
            }
            else
            {
                fileMeta.setFilePath(relativePath);
            }

            fileMeta.setFileName(file.getName());
            fileMeta.setLength(length);
            fileMeta.setLastModified(mod);
            fileMeta.setLastUpdated(System.currentTimeMillis());

            fileResult.setFileMeta(fileMeta);

            // An empty file yields one queued result with zero-length data and readPos 0; no
            // blocks, checksum or completion record are produced.
            if (length == 0)
            {
                fileResult.setData(new byte[0]);
                fileResult.setStartPos(0);
                fileResult.setEndPos(0);

                fileMeta.setReadPos(0);
                addFileResult(fileResult);

                return fileResult;
            }

            // A file that did not shrink may be an append to the same content, so the stored
            // fingerprint is checked; a shrunk file falls to the else branch and is read from its
            // start.
            if (meta != null && length >= meta.getLength())
            {
                fileResult.setType(1);

                BlockInfo[] metaBlocks = meta.getBlocks();

                boolean metaEquals = false;

                if (metaBlocks != null && metaBlocks.length > 0)
                {
                    // Recomputes the fingerprint over the same range and block size as before,
                    // e.g. stored blocks at 0 and 9000 of 1000 bytes give end 10000, and
                    // getBlocks0 again returns blocks at 0 and 9000.
                    long end = metaBlocks[metaBlocks.length - 1].getPoint() + metaBlocks[metaBlocks.length - 1].getBytes().length;

                    BlockInfo[] blocks = getBlocks0(file, 0, end, metaBlocks[0].getBytes().length);

                    metaEquals = blocks != null;

                    // The fingerprints match only when every block agrees on offset, length and
                    // each byte.
                    for (int i = 0; metaEquals && i < blocks.length; i++)
                    {
                        BlockInfo b = blocks[i];

                        if (b.getPoint() != metaBlocks[i].getPoint() || b.getBytes().length != metaBlocks[i].getBytes().length)
                        {
                            metaEquals = false;

                            break;
                        }
                        else
                        {
                            boolean equals = true;

                            for (int j = 0; j < b.getBytes().length; j++)
                            {
                                if (b.getBytes()[j] != metaBlocks[i].getBytes()[j])
                                {
                                    equals = false;

                                    break;
                                }
                            }

                            if (!equals)
                            {
                                metaEquals = false;

                                break;
                            }
                        }
                    }
                }

                // Matching content keeps the old blocks and readPos, so reading resumes where the
                // previous sync stopped and the result type becomes 3 instead of 1.
                if (metaEquals)
                {
                    fileMeta.setBlocks(meta.getBlocks());
                    fileMeta.setReadPos(meta.getReadPos());

                    fileResult.setType(3);
                }
                else
                {
                    // Changed content gets a new fingerprint over the whole current length;
                    // readPos is not set here, so reading starts from the new meta's value, with
                    // -1 treated as 0.
                    BlockInfo[] blocks = getBlocks0(file, 0, fileMeta.getLength(), request.getMetaBlockSize());

                    fileMeta.setBlocks(blocks);
                }
            }
            else
            {
                BlockInfo[] blocks = getBlocks0(file, 0, fileMeta.getLength(), request.getMetaBlockSize());

                fileMeta.setBlocks(blocks);

                fileResult.setType(1);
            }

            if (debug && log.isDebugEnabled() && fileResult.getType() == 1)
            {
                log.debug("new sync log file " + file);
            }

            SyncLogsChecksumRunner checksumRunner = null;

            if (request.getChecksumConfig() != null)
            {
                checksumRunner = new SyncLogsChecksumRunner(request.getChecksumConfig());
            }

            long start = 0;
            long end = 0;
            long read = readChunkSize;

            start = fileMeta.getReadPos();

            if (start == -1)
            {
                start = 0;
            }

            final boolean rerunChecksum = start > 0;

            // Clamps the first slice to the file end, e.g. length 2500, start 0, chunk 1000 gives
            // end 1000.
            if (length - start < read)
            {
                end = start + (length - start);
            }
            else
            {
                end = start + read;
            }

            // Reads every slice that ends before the file end; the slice reaching the end is read
            // after the loop, so with length 2500 the loop reads 0-1000 and 1000-2000 and leaves
            // 2000-2500.
            while (end < length)
            {
                if (isCancel())
                {
                    return null;
                }

                long startTime = System.currentTimeMillis();

                readData(fileResult, file, start, end);

                if (MetricRecorder.isMetricEnabled())
                {
                    long readBytes = 0;

                    if (fileResult.getData() != null)
                    {
                        readBytes = fileResult.getData().length;
                    }

                    Map<String, String> att = this.metrics.createAttributesForSyncLogsFileResult(fileResult);

                    this.metrics.metricEvent("event.data-sync.file", "IO File Event", att);
                    this.metrics.metricInfo("system.io.bytes.read", startTime, readBytes, att);
                    this.metrics.metricInfo("system.io.read.cpu.time", startTime, System.currentTimeMillis() - startTime, att);
                }

                // Must run before isChanged is checked so the queued meta carries the current
                // failure state.
                updateFailureInfo(fileResult, fileMeta, meta);

                // readPos only advances past data that is actually queued.
                if (fileResult.isChanged())
                {
                    fileMeta.setReadPos(end);

                    long s = System.currentTimeMillis();
                    addFileResult(fileResult);

                    if (MetricRecorder.isMetricEnabled())
                    {
                        long diff = System.currentTimeMillis() - s;

                        if (diff > 10)
                        {
                            Map<String, String> att = this.metrics.createAttributesForSyncLogsFileResult(fileResult);

                            this.metrics.metricInfo("queue.wait.time", startTime, diff, att);
                        }
                    }
                }

                // Stops early with readPos at the last queued slice, so the next sync resumes
                // there.
                if (fileResult.shouldStop())
                {
                    return fileResult;
                }

                start = end;

                if (length - start < read)
                {
                    end = start + (length - start);
                }
                else
                {
                    end = start + read;
                }

                // Each further slice gets its own result with type 3 but shares the same fileMeta
                // object.
                if (end != start)
                {
                    fileResult = new SyncLogsFileResult();
                    fileResult.setFileMeta(fileMeta);
                    fileResult.setType(3);
                }
            }

            if (isCancel())
            {
                return null;
            }

            // The final slice; it is skipped when nothing remains, e.g. when start already equals
            // length.
            if (end - start > 0)
            {
                readData(fileResult, file, start, end);

                updateFailureInfo(fileResult, fileMeta, meta);

                if (fileResult.isChanged())
                {
                    fileMeta.setReadPos(end);

                    addFileResult(fileResult);
                }
            }

            if (isCancel())
            {
                return null;
            }

            // The checksum record is queued only after all data slices, using the length measured
            // at the start.
            if (checksumRunner != null)
            {
                fileResult = new SyncLogsFileResult();
                fileResult.setFileMeta(fileMeta);

                byte[] bytes = checksumRunner.doCheckSum(file, length);

                fileMeta.setChecksum(bytes);

                fileResult.setType(7);
                addFileResult(fileResult);
            }

            // A markCompletedTime of 0 marks the file completed immediately after reading, and
            // this record becomes the return value.
            if (config.getMarkCompletedTime() == 0)
            {
                fileResult = new SyncLogsFileResult();
                fileResult.setFileMeta(fileMeta);
                fileResult.setType(8);

                addFileResult(fileResult);
            }

            return fileResult;
        }
        else
        {
            // Unchanged file: the stored meta is reused and a type 2 result is returned without
            // queuing unless one branch below applies.
            fileResult.setFileMeta(meta);
            fileResult.setType(2);

            // A missing checksum takes priority over clean-path and completion handling.
            if (request.getChecksumConfig() != null && meta.getChecksum() == null)
            {
                SyncLogsChecksumRunner runner = new SyncLogsChecksumRunner(request.getChecksumConfig());

                byte[] bytes = runner.doCheckSum(file, length);

                meta.setChecksum(bytes);

                fileResult.setType(7);
                addFileResult(fileResult);
            }
            else if (cleanPathSet != null && meta.getBlocks() == null && length > 0
                    && cleanPathSet.contains(relativePath))
            {
                if (cleanModeUpdate.equals("checksum") && request.getChecksumConfig() != null)
                {
                    fileResult.setType(7);
                    addFileResult(fileResult);
                }
                else if (cleanModeUpdate.equals("update"))
                {
                    fileResult.setType(3);

                    addFileResult(fileResult);
                }
            }
            else if (config.getMarkCompletedTime() >= 0 && meta.getState() != 8)
            {
                long lastUpdated = meta.getLastUpdated();

                if (lastUpdated > 0 && (System.currentTimeMillis() - lastUpdated) > config.getMarkCompletedTime())
                {
                    fileResult.setType(8);

                    meta.setState(8);

                    addFileResult(fileResult);
                }
            }

            return fileResult;
        }
    }

    /**
     * On error the previous meta's failure info is carried over, so consecutive read failures
     * accumulate across syncs; info that is not read-type is replaced by a new instance before the
     * counter is increased.
     */
    protected void updateFailureInfo(SyncLogsFileResult fileResult, SyncLogsFileMeta fileMeta, SyncLogsFileMeta meta)
    {
        if (fileResult.isError())
        {
            if (meta != null)
            {
                fileMeta.setFailureInfo(meta.getFailureInfo());
            }

            if (fileMeta.getFailureInfo() == null || !fileMeta.getFailureInfo().isReadType())
            {
                fileMeta.setFailureInfo(new SyncLogsMetaFailureInfo());
            }

            fileMeta.getFailureInfo().increaseError();

        }
        else
        {
            // A successful slice clears only read-type failure info and leaves other kinds in
            // place.
            if (fileMeta.getFailureInfo() != null && fileMeta.getFailureInfo().isReadType())
            {
                fileMeta.setFailureInfo(null);
            }
        }
    }

    /**
     * Queues without a serial id.
     */
    public void addFileResult(SyncLogsFileResult fileResult) throws TimeoutException
    {
        addFileResult(fileResult, false);
    }

    public void addFileResult(SyncLogsFileResult fileResult, boolean useSerialId) throws TimeoutException
    {
        result.addFileResult(fileResult, useSerialId);
    }

    /**
     * Fills data and positions only when the full range was read; a short read leaves them unset
     * without marking an error. Exceptions are logged and turned into type 5 with an error message
     * instead of being thrown.
     */
    protected  void readData(SyncLogsFileResult fileResult, File file, long start, long end)
    {
        try (RandomAccessFile racf = new RandomAccessFile(file, "r"))
        {
            // The range must fit in an int, which holds because slices never exceed readChunkSize.
            byte[] bytes = new byte[(int) (end - start)];

            racf.seek(start);

            int read = racf.read(bytes);

            if (read == (end - start))
            {
                fileResult.setData(bytes);
                fileResult.setStartPos(start);
                fileResult.setEndPos(end);
            }
        }
        catch (Exception e)
        {
            log.error("Failed to read data for file " + file + " , start = " + start + " , end = " + end, e);

            fileResult.setType(5);
            fileResult.setError("Failed to read data for file " + file + " , start = " + start + " , end = " + end + " ,cause: " + e.getMessage());
        }
    }

    /**
     * Builds the fingerprint: when end exceeds twice the block size, a head block and a block
     * ending at end, e.g. end 10000 and size 1000 give blocks at 0 and 9000; otherwise one block
     * holding the whole file. Returns null if reading fails.
     */
    protected BlockInfo[] getBlocks0(File file, long start, long end, int metaDataBlockSize)
    {
        BlockInfo[] result = null;

        try (RandomAccessFile racf = new RandomAccessFile(file, "r"))
        {
            byte[] bytes;

            // -1 for start or end stands for the file start or the current file length.
            if (start == -1)
            {
                start = 0;
            }

            if (end == -1)
            {
                end = file.length();
            }

            if (end > metaDataBlockSize * 2)
            {
                result = new BlockInfo[2];

                bytes = new byte[metaDataBlockSize];

                racf.seek(start);
                racf.read(bytes);

                // The head block is read from start but always recorded at point 0.
                result[0] = new BlockInfo(0L, bytes);

                long p = end - metaDataBlockSize;

                racf.seek(p);

                bytes = new byte[metaDataBlockSize];
                racf.read(bytes);

                result[1] = new BlockInfo(p, bytes);
            }
            else
            {
                result = new BlockInfo[1];

                // Covers [start, end), the range the caller asked for (the whole file when end is
                // -1), so a file grown since its fingerprint still compares over the old range.
                bytes = new byte[(int) (end - start)];
                racf.seek(start);
                racf.read(bytes);

                result[0] = new BlockInfo(0L, bytes);
            }
        }
        catch (Exception e)
        {
            log.error("Failed to read block info", e);
        }

        return result;
    }
}
