/*
 * Keeps an in-memory index of file blocks keyed by block id, together with summary counters, and
 * persists it as an append-only binary file. The file begins with an 8-byte minimum block id,
 * followed by fixed-width records whose id is stored as an int offset from that minimum: 24 bytes
 * for versions 0 and 1, and 44 bytes for version 2. save appends only the detailed entries above
 * maxSavedBlockId, at endPosition, and then swaps them for their simple form in the map. load
 * reads the records back in whole-record chunks and feeds each one through addFileBlockInfo. Time
 * queries, merge, clone and reset all work on the same map and counters.
 */
package zalmerio.eye.data.store.file;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

public class FileBlocksInfo implements IFileBlocksInfo, Serializable, Cloneable {
    private static final long serialVersionUID = 815861529030312375L;

    /**
     * Keyed by block id. It is a HashMap, so iteration order is not block-id order; callers that
     * need order use getSortedBlockInfosList.
     */
    protected HashMap<Long, FileBlockInfo> map = new HashMap<Long, FileBlockInfo>();
    /**
     * Earliest positive start time passed to addFileBlockInfo; 0 means none has been seen yet.
     */
    protected long baseTime;
    /**
     * Stays -1 until the first block is added. save writes it as the file header and encodes every
     * record's id relative to it.
     */
    protected long minBlockId = -1;
    protected long maxBlockId;
    protected int numberOfDeletedBlocks = 0;
    /**
     * Highest block id already in the file, whether written by save or read by load. -1 means
     * nothing is saved, and save skips every block at or below this id.
     */
    protected long maxSavedBlockId = -1;
    /**
     * Number of bytes of this index already in the file. save seeks here before appending, and
     * load uses it as the read limit when it fits within the file size.
     */
    protected long endPosition = 0;
    /**
     * When positive and endPosition cannot be used, load accepts records only while their block
     * position is below this value.
     */
    protected long storeFileInfoEndPosition = 0;
    /**
     * Selects the record width that load expects.
     */
    protected byte version = 0;

    protected static final int FILE_BLOCK_INFO_LENGTH = 8 * 2;
    /**
     * 20 + 24 = 44 bytes, the width of the version 2 record that save always writes.
     */
    public static final int FILE_BLOCK_INFO_CURRENT_LENGTH = 4 * 5 + 8 * 3; // block offset + position + start time + end time + dataSize + dataCount + dataCount2 + readTime

    /**
     * load rounds this down to whole records. With the default and version 2, 511984 / 44 = 11636
     * records exactly; version 0 or 1 gets 21332 records of 24 bytes, which is 511968 bytes.
     */
    protected int BUFFER_SIZE = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("data.store.fileBlockInfoReadBufferSize", 511984);

    /**
     * When true, save only logs a mismatch between endPosition and the real file size, and still
     * writes at endPosition.
     */
    protected boolean writeErrorByEndPositionMismatch = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.fileBlocksInfo.writeErrorByEndPositionMismatch", false);

    /**
     * Orders blocks by ascending id; shared by save and getSortedBlockInfosList.
     */
    protected static transient FileBlockInfosComparator fileBlockInfosComp = new FileBlockInfosComparator();

    protected static final transient Logger log = Logger.getLogger(FileBlocksInfo.class);

    /**
     * Defaults to version 2, the 44-byte record layout.
     */
    public FileBlocksInfo() {
        this.version = 2;
    }

    public FileBlocksInfo(byte version) {
        this.version = version;
    }

    public FileBlockInfo getFileBlockInfo(long blockId) {
        return map.get(blockId);
    }

    public boolean blockIdExists(long blockId) {
        return map.containsKey(blockId);
    }

    public int getSize() {
        return map.size();
    }

    /**
     * Stores or replaces the entry for blockId and returns the replaced entry, or null. A null
     * fileBlockInfo is ignored and leaves every counter alone. baseTime, minBlockId and maxBlockId
     * only widen here, so replacing entries never narrows them.
     */
    public FileBlockInfo addFileBlockInfo(long blockId, FileBlockInfo fileBlockInfo) {
        FileBlockInfo previousBlock = null;

        if (fileBlockInfo != null) {
            previousBlock = map.put(blockId, fileBlockInfo);

            long startTime = fileBlockInfo.getStartTime();

            // Start times of 0 or less do not count, so a block with no known start cannot pull
            // baseTime down.
            if (startTime > 0 && (baseTime == 0 || (startTime < baseTime))) {
                baseTime = startTime;
            }

            if (minBlockId == -1 || blockId < minBlockId) {
                minBlockId = blockId;
            }

            if (blockId > maxBlockId) {
                maxBlockId = blockId;
            }
        }

        return previousBlock;
    }

    public List<FileBlockInfo> getFileBlockInfosByTime(long minTime, long maxTime) {
        return getFileBlockInfosByTime(minTime, maxTime, true);
    }

    /**
     * Returns the blocks whose start-to-end span overlaps [minTime, maxTime], where -1 leaves that
     * bound open. With retrieveAll, a kept block whose id is one past the previously kept block is
     * folded with it into a FileBlockInfoRange; for example, ids visited as 5, 6, 9 give
     * [Range(5..6), 9], and adjacency follows the map's iteration order. Without retrieveAll, only
     * the matching blocks with the lowest and highest id are returned: the same block twice when
     * one matches, and an empty list when none does.
     */
    public List<FileBlockInfo> getFileBlockInfosByTime(long minTime, long maxTime, boolean retrieveAll) {
        List<FileBlockInfo> list = new ArrayList<FileBlockInfo>();

        Iterator<FileBlockInfo> it = map.values().iterator();
        FileBlockInfo prev = null;

        FileBlockInfo fbi = null;
        FileBlockInfoRange fbir;

        FileBlockInfo minFbi = null;
        FileBlockInfo maxFbi = null;

        long startTime, endTime;

        while (it.hasNext()) {
            fbi = it.next();

            startTime = fbi.getStartTime();
            endTime = fbi.getEndTime();

            // Skips blocks that lie entirely before minTime or entirely after maxTime; touching an
            // edge still counts as overlap.
            if ((minTime != -1 && endTime < minTime) || (maxTime != -1 && startTime > maxTime)) {
                continue;
            }

            if (retrieveAll) {

                if (prev != null) {

                    if (prev instanceof FileBlockInfoRange) {
                        fbir = (FileBlockInfoRange) prev;

                        // The range grows while the next block continues it by exactly one id; any
                        // gap starts a new single entry.
                        if (fbir.getToFileBlockInfo().getBlockId() == fbi.getBlockId() - 1) {
                            fbir.setToFileBlockInfo(fbi);
                        }
                        else {
                            list.add(fbi);
                        }
                    }
                    else {

                        if (prev.getBlockId() == fbi.getBlockId() - 1) {
                            fbir = new FileBlockInfoRange(prev, fbi);
                            // The single entry for prev was the last one added, so it is taken out
                            // and replaced by the two-block range.
                            list.remove(list.size() - 1); // remove prev
                            list.add(fbir);
                        }
                        else {
                            list.add(fbi);
                        }
                    }
                }
                else {
                    list.add(fbi);
                }
                // prev holds the last entry of the list, so a range keeps growing.
                prev = list.get(list.size() - 1);
            }
            else {
                if (minFbi == null || fbi.getBlockId() < minFbi.getBlockId()) {
                    minFbi = fbi;
                }

                if (maxFbi == null || fbi.getBlockId() > maxFbi.getBlockId()) {
                    maxFbi = fbi;
                }
            }
        }

        if (!retrieveAll) {
            if (minFbi != null) {
                list.add(minFbi);

                if (maxFbi != null) {
                    list.add(maxFbi);
                }
                else {
                    list.add(minFbi);
                }
            }
        }

        return list;
    }

    public List<FileBlockInfo> getSortedBlockInfosList() {
        return getSortedBlockInfosList(fileBlockInfosComp);
    }

    /**
     * Sorts a copy of the values, so the map itself is not changed.
     */
    public List<FileBlockInfo> getSortedBlockInfosList(Comparator<FileBlockInfo> comparator) {
        List<FileBlockInfo> sortedBlockInfosList = new ArrayList<FileBlockInfo>(map.values());
        Collections.sort(sortedBlockInfosList, comparator);
        return sortedBlockInfosList;
    }

    // save latest (not yet stored) detailed blocks
    public StoreFileInfo.StoreFileInfoSaveResponse save(File file) {
        // Appends the detailed blocks not yet in the file. The response reports the bytes written,
        // the new end position and, in its FileBlocksInfo, the detailed entries just stored. An
        // empty map writes nothing and returns the response untouched. Failures are logged and
        // added as error messages instead of being thrown.
        StoreFileInfo.StoreFileInfoSaveResponse response = new StoreFileInfo.StoreFileInfoSaveResponse();

        int bytesWritten = -1;

        if (map != null && map.size() > 0) {
            List<FileBlockInfo> sortedBlockInfosList = new ArrayList<FileBlockInfo>(map.values());
            Collections.sort(sortedBlockInfosList, fileBlockInfosComp);

            int blockInfosListSize = sortedBlockInfosList.size();

            long firstBlockId = sortedBlockInfosList.get(0).getBlockId();
            long lastBlockId = sortedBlockInfosList.get(blockInfosListSize - 1).getBlockId();

            int start = 0;

            // Estimates the index of the first unsaved block by assuming the ids after
            // maxSavedBlockId are contiguous. With ids 1..10 and maxSavedBlockId 7, start = 10 -
            // (10 - 7) = 7, the index of id 8. A maxSavedBlockId of -1, or one below the first id,
            // starts at 0.
            if (this.maxSavedBlockId > firstBlockId) {
                start = (int) (blockInfosListSize - (lastBlockId - this.maxSavedBlockId));
            }
            else if (this.maxSavedBlockId == firstBlockId) {
                start = 1;
            }
            else {
                start = 0;
            }
            // With gaps in the ids the estimate can fall outside the list; the walks below correct it.
            start = Math.max(0, Math.min(start, blockInfosListSize));

            // if last block's id equals to already saved block id (max saved block id), then nothing to store

            if (this.maxSavedBlockId == lastBlockId && file.exists()) {
                // There is nothing new to write, so the response carries the current end position
                // and no saved FileBlocksInfo.
                response.setEndPosition(endPosition);
                return response;
            }

            // Collects only the detailed entries written by this call, so the caller keeps their
            // details after this map drops them.
            FileBlocksInfo savedBlocksInfo = new FileBlocksInfo();
            savedBlocksInfo.minBlockId = this.minBlockId;
            savedBlocksInfo.maxBlockId = this.maxBlockId;
            savedBlocksInfo.numberOfDeletedBlocks = this.numberOfDeletedBlocks;

            RandomAccessFile out = null;
            try {
                out = new RandomAccessFile(file, "rw");
                FileChannel channel = out.getChannel();

                // Appends at the recorded end position, not at the actual file length, so any
                // bytes past endPosition are overwritten.
                long size = endPosition;

                // check if stored endPosition equals to real file size

                if (writeErrorByEndPositionMismatch) {
                    long channelSize = channel.size();

                    if (size != channelSize) {
                        log.error("Error while writing file blocks info to file " + file + ": end position = " + size + ", file size = " + channelSize);
                    }
                }

                // Offsets are stored relative to the header's block id, read here before the
                // position moves to the append point.
                long fileMinBlockId = size == 0 ? this.minBlockId : out.readLong();

                channel.position(size);

                DataOutputStream bytesObjectOut = null;
                ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();

                int bufferSize;
                byte[] bytes;

                long newMaxSavedBlockId = maxSavedBlockId;
                List<FileBlockInfo> simpleBlockInfos = new ArrayList<FileBlockInfo>();

                try {
                    bytesObjectOut = new DataOutputStream(bytesOut);

                    // Writing from position 0 starts with the 8-byte header, which is counted in
                    // bytesWritten and endPosition like the records.
                    if (size == 0) {
                        bytesObjectOut.writeLong(this.minBlockId);
                    }

                    // skip blocks that are already stored by locating the max saved block id in the sorted block infos list

                    if (start > 0) {
                        // Checks the estimate against the block just before it. If that id is
                        // below maxSavedBlockId the search walks forward; if it is above, the
                        // search walks back. Either way it stops at maxSavedBlockId and starts
                        // right after it. With ids 1, 2, 3, 4, 5, 9, 10 and maxSavedBlockId 4, the
                        // estimate is 7 - (10 - 4) = 1, index 0 holds id 1, and the walk stops at
                        // index 3, so start becomes 4 (id 5).
                        int s = start - 1;

                        FileBlockInfo fileBlockInfo = sortedBlockInfosList.get(s);

                        if (fileBlockInfo != null) {

                            if (fileBlockInfo.getBlockId() < this.maxSavedBlockId) {

                                while (true) {
                                    if (s >= sortedBlockInfosList.size() - 1) {
                                        break;
                                    }

                                    s++;

                                    fileBlockInfo = sortedBlockInfosList.get(s);

                                    if (fileBlockInfo.getBlockId() == this.maxSavedBlockId) {
                                        start = s + 1;
                                        break;
                                    }
                                }
                            }
                            else if (fileBlockInfo.getBlockId() > this.maxSavedBlockId) {

                                while (true) {
                                    if (s <= 0) {
                                        break;
                                    }

                                    s--;

                                    fileBlockInfo = sortedBlockInfosList.get(s);

                                    if (fileBlockInfo.getBlockId() == this.maxSavedBlockId) {
                                        start = s + 1;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    FileBlockInfo fileBlockInfo;

                    // Only DetailedFileBlockInfo entries are written; simple entries are those
                    // already saved or loaded without details.
                    for (int i = start; i < sortedBlockInfosList.size(); i++) {
                        fileBlockInfo = sortedBlockInfosList.get(i);

                        if (fileBlockInfo instanceof DetailedFileBlockInfo) {
                            DetailedFileBlockInfo blockInfo = (DetailedFileBlockInfo) fileBlockInfo;

                            long blockId = blockInfo.getBlockId();

                            // The offset must be relative to the minimum written in the header
                            // when the file was started, because load rebuilds the id as the
                            // header value plus this int.
                            int blockOffset = (int) (blockId - fileMinBlockId);

                            // The record always uses the 44-byte version 2 layout, whatever
                            // this.version is.
                            bytesObjectOut.writeInt(blockOffset);
                            bytesObjectOut.writeInt(blockInfo.getPosition());
                            bytesObjectOut.writeLong(blockInfo.getStartTime());
                            bytesObjectOut.writeLong(blockInfo.getEndTime());
                            bytesObjectOut.writeInt(blockInfo.getDataSize());
                            bytesObjectOut.writeInt(blockInfo.getDataCount());
                            bytesObjectOut.writeInt(blockInfo.getDataCount2());
                            bytesObjectOut.writeLong(blockInfo.getReadTime());

                            // Tracked per record and applied once the write succeeds, so a later save starts after this block.
                            if (blockId > newMaxSavedBlockId) {
                                newMaxSavedBlockId = blockId;
                            }

                            FileBlockInfo simpleFileBlockInfo = blockInfo.createSimpleFileBlockInfo();

                            // keep the detailed version in savedBlocksInfo and replace it by its simple version in this map

                            savedBlocksInfo.addFileBlockInfo(blockId, blockInfo);
                            // Map entries are replaced after the write succeeds. After a save,
                            // saved blocks remain only in simple form, and a repeated save finds
                            // nothing detailed to rewrite.
                            simpleBlockInfos.add(simpleFileBlockInfo);
                        }
                    }

                    savedBlocksInfo.setMaxSavedBlockId(newMaxSavedBlockId);
                    response.setFileBlocksInfo(savedBlocksInfo);
                }
                catch (Exception e) {
                    log.error("Failed to save file blocks info to file " + file, e);
                    response.addErrorMessage("Failed to save file blocks info to file " + file);
                    return response;
                }
                finally {
                    if (bytesObjectOut != null) {
                        try {
                            bytesObjectOut.close();
                        }
                        catch (Exception e) {
                            log.error("Failed to save file blocks info to file " + file, e);
                            response.addErrorMessage("Failed to save file blocks info to file " + file);
                            return response;
                        }
                    }
                }

                // The whole batch goes to the channel in one write at endPosition.
                bytes = bytesOut.toByteArray();

                bufferSize = bytes.length;
                ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
                buffer.put(bytes);
                buffer.flip();
                channel.write(buffer);

                bytesWritten = bufferSize;
                // endPosition grows by the encoded length; a first save of three detailed blocks
                // adds 8 + 3 * 44 = 140 bytes.
                endPosition += bytesWritten;

                maxSavedBlockId = newMaxSavedBlockId;
                for (FileBlockInfo simpleFileBlockInfo : simpleBlockInfos) {
                    map.put(simpleFileBlockInfo.getBlockId(), simpleFileBlockInfo);
                }

                response.setNumberOfBytesWritten(bytesWritten);
                response.setEndPosition(endPosition);
            }
            catch (Exception e) {
                log.error("Failed to save file blocks info to file " + file, e);
                response.addErrorMessage("Failed to save file blocks info to file " + file);
            }
            finally {
                if (out != null) {
                    try {
                        // Closing the RandomAccessFile also closes its channel.
                        out.close();
                    }
                    catch (IOException e) {
                        log.error("Failed to close output stream for file blocks info of file " + file, e);
                    }
                }
            }
        }

        return response;
    }

    public boolean load(File file) {
        return load(file, false);
    }

    /**
     * Adds the records in the file to this map through addFileBlockInfo, without clearing entries
     * already present. With detailed set, version 2 entries keep their data counts and read time.
     * Returns false for an empty or unreadable file and for a parse failure, except in verify mode
     * after at least one record was accepted.
     */
    public boolean load(File file, boolean detailed) {
        RandomAccessFile in = null;

        boolean verifyMainPosition = false;
        boolean updateBufferSize;
        int length;

        try {
            in = new RandomAccessFile(file, "r");
            FileChannel channel = in.getChannel();

            long size = channel.size();

            if (size == 0) {
                return false;
            }

            // A known endPosition inside the file limits the read to the bytes saved by this
            // index. Otherwise the whole file is read and, when storeFileInfoEndPosition is known,
            // each record's position is checked against it.
            if (endPosition > 0 && endPosition <= size) {
                size = endPosition;
            }
            else {
                // verify block positions with main blocks info position
                if (storeFileInfoEndPosition > 0) {
                    verifyMainPosition = true;
                }
            }

            // The first buffer holds the 8-byte header plus a whole number of records, so no
            // record is split across buffers. For version 2 with the default size that is 8 +
            // 11636 * 44 = 511992 bytes.
            length = BUFFER_SIZE + 8;

            if (version == 0 || version == 1) {
                int result = BUFFER_SIZE / (4 * 2 + 8 * 2); // integer division (result is floored to lowest int)
                length = result * (4 * 2 + 8 * 2) + 8;
            }
            else if (version == 2) {
                int result = BUFFER_SIZE / (4 * 5 + 8 * 3); // integer division (result is floored to lowest int)
                length = result * (4 * 5 + 8 * 3) + 8;
            }

            byte[] bytes = new byte[length];

            // Reads the file from offset 0, where the header sits.
            int len = in.read(bytes);

            if (len <= 0) {
                return false;
            }

            int pos = 0;
            DataInputStream inBytes = null;

            int bytesRead = 0;
            int blockIdInt = 0;

            long maxBlockId = 0;
            long startTime = 0;
            long endTime = 0;

            FileBlockInfo fileBlockInfo;

            int dataSize = 0;
            int dataCount = 0;
            int dataCount2 = 0;
            long readTime = 0;

            try {
                inBytes = new DataInputStream(new ByteArrayInputStream(bytes));
                long minBlockId = inBytes.readLong();
                bytesRead += 8;
                pos += 8;

                updateBufferSize = true;

                // bytesRead counts the header and each record, so the loop stops at the limit
                // chosen above.
                while (bytesRead < size) {
                    // Later buffers drop the 8 header bytes so each still holds a whole number of
                    // records: 511984 bytes for version 2 with the default size.
                    if (pos == length) {
                        if (updateBufferSize) {
                            // following buffers hold no min block id
                            length = length - 8;
                            bytes = new byte[length];

                            updateBufferSize = false;
                        }

                        in.read(bytes);
                        pos = 0;

                        inBytes.close();
                        inBytes = new DataInputStream(new ByteArrayInputStream(bytes));
                    }

                    blockIdInt = inBytes.readInt();
                    // Rebuilds the absolute id from the header minimum and the stored offset.
                    long blockId = minBlockId + blockIdInt;
                    int position = inBytes.readInt();
                    startTime = inBytes.readLong();
                    endTime = inBytes.readLong();

                    fileBlockInfo = null;

                    // Versions 0 and 1 store no data counts, so a detailed entry is created
                    // without them.
                    if (version <= 1) {
                        if (detailed) {
                            fileBlockInfo = new DetailedFileBlockInfo(blockId, position, startTime, endTime, (byte) 2);
                        }
                        else {
                            fileBlockInfo = new FileBlockInfo(blockId, position, startTime, endTime, (byte) 2);
                        }

                        bytesRead += 4 * 2 + 8 * 2;
                        pos += 4 * 2 + 8 * 2;
                    }
                    else if (version == 2) {

                        if (detailed) {
                            dataSize = inBytes.readInt();
                            dataCount = inBytes.readInt();
                            dataCount2 = inBytes.readInt();
                            readTime = inBytes.readLong();

                            DetailedFileBlockInfo detailedFileBlockInfo = new DetailedFileBlockInfo(blockId, position, startTime, endTime, (byte) 2);
                            detailedFileBlockInfo.setDataSize(dataSize);
                            detailedFileBlockInfo.setDataCount(dataCount);
                            detailedFileBlockInfo.setDataCount2(dataCount2);
                            detailedFileBlockInfo.setReadTime(readTime);

                            fileBlockInfo = detailedFileBlockInfo;
                        }
                        else {
                            // Steps over the three data ints and the read time (4 * 3 + 8 = 20
                            // bytes), which the simple form does not keep.
                            inBytes.skip(4 * 3 + 8);
                            fileBlockInfo = new FileBlockInfo(blockId, position, startTime, endTime, (byte) 2);
                        }

                        bytesRead += 4 * 5 + 8 * 3;
                        pos += 4 * 5 + 8 * 3;
                    }

                    // In verify mode, the first record pointing at or past
                    // storeFileInfoEndPosition ends the load and is not added. endPosition stays
                    // at the end of the last accepted record, so the next save writes over the
                    // rest.
                    if (verifyMainPosition && position >= storeFileInfoEndPosition) {
                        break;
                    }

                    addFileBlockInfo(blockId, fileBlockInfo);

                    if (blockId > maxBlockId) {
                        maxBlockId = blockId;
                    }

                    if (verifyMainPosition) {
                        this.endPosition = bytesRead;
                    }

                    // maxBlockId here is the local maximum of the ids read, so every loaded block
                    // counts as already saved.
                    maxSavedBlockId = maxBlockId;
                }

                maxSavedBlockId = maxBlockId;

                return true;
            }
            catch (Exception e) {
                log.error("Failed to load file blocks info from file " + file, e);

                // In verify mode, a failure after some records, such as a truncated tail, still
                // counts as a successful load up to endPosition.
                if (verifyMainPosition && this.endPosition > 0) {
                    return true;
                }
                else {
                    return false;
                }
            }
            finally {
                if (inBytes != null) {
                    try {
                        inBytes.close();
                    }
                    catch (IOException e) {}
                }
            }
        }
        catch (Exception e) {
            log.error("Failed to load file blocks info from file " + file, e);
            return false;
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    log.error("Failed to close input stream for file blocks info file " + file, e);
                }
            }
        }
    }

    /**
     * Implementations other than FileBlocksInfo are ignored.
     */
    public void merge(IFileBlocksInfo fileBlocksInfo) {
        if (fileBlocksInfo instanceof FileBlocksInfo) {
            this.merge((FileBlocksInfo) fileBlocksInfo);
        }
    }

    /**
     * Builds the combined map on a copy and swaps the reference at the end, so code iterating the
     * old map never sees it change; on equal ids the other object's entry wins. The min, max and
     * max-saved ids only move outward and ignore -1 from the other object. baseTime, endPosition
     * and the deleted-block count keep this object's values.
     */
    public void merge(FileBlocksInfo fileBlocksInfo) {
        HashMap<Long, FileBlockInfo> newMap = null;

        if (this.map != null) {
            newMap = (HashMap) this.map.clone();
        }

        if (newMap == null) {
            newMap = new HashMap<Long, FileBlockInfo>();
        }

        for (FileBlockInfo fbi : fileBlocksInfo.getSortedBlockInfosList()) {
            newMap.put(fbi.getBlockId(), fbi);
        }

        this.map = newMap;

        if (fileBlocksInfo.minBlockId != -1 && (this.minBlockId == -1 || fileBlocksInfo.minBlockId < this.minBlockId)) {
            this.minBlockId = fileBlocksInfo.minBlockId;
        }

        if (fileBlocksInfo.maxBlockId != -1 && fileBlocksInfo.maxBlockId > this.maxBlockId) {
            this.maxBlockId = fileBlocksInfo.maxBlockId;
        }

        if (fileBlocksInfo.maxSavedBlockId != -1 && fileBlocksInfo.maxSavedBlockId > this.maxSavedBlockId) {
            this.maxSavedBlockId = fileBlocksInfo.maxSavedBlockId;
        }
    }

    /**
     * Rebuilds the map with each detailed entry swapped for its simple form, dropping data counts
     * from memory; ids and counters are unchanged.
     */
    public void replaceDetailedFileBlockInfos() {
        if (this.map != null && this.map.size() > 0) {
            HashMap<Long, FileBlockInfo> simpleBlockInfosMap = new HashMap<Long, FileBlockInfo>();

            Iterator<FileBlockInfo> it = this.map.values().iterator();
            FileBlockInfo fbi = null;

            while (it.hasNext()) {
                fbi = it.next();

                if (fbi instanceof DetailedFileBlockInfo) {
                    fbi = ((DetailedFileBlockInfo) fbi).createSimpleFileBlockInfo();
                }

                simpleBlockInfosMap.put(fbi.getBlockId(), fbi);
            }

            this.map = simpleBlockInfosMap;
        }
    }

    /**
     * Clears the counters but not the map or baseTime. maxBlockId becomes -1 rather than its
     * initial 0, and version 0 makes the next load expect 24-byte records unless setVersion is
     * called.
     */
    public void reset() {
        this.minBlockId = -1;
        this.maxBlockId = -1;
        this.numberOfDeletedBlocks = 0;
        this.maxSavedBlockId = -1;
        this.endPosition = 0;
        this.storeFileInfoEndPosition = 0;
        this.version = 0;
    }

    static class FileBlockInfosComparator implements Comparator<FileBlockInfo> {
        /**
         * Compares with relational operators rather than subtracting, so ids far apart cannot
         * overflow the int result.
         */
        public int compare(FileBlockInfo o1, FileBlockInfo o2) {
            long blockId1 = o1.getBlockId();
            long blockId2 = o2.getBlockId();

            if (blockId1 > blockId2) {
                return 1;
            }
            else if (blockId2 > blockId1) {
                return -1;
            }
            else {
                return 0;
            }
        }
    }

    /**
     * Makes a shallow copy: the map is copied but the FileBlockInfo objects are shared, so
     * changing a block through one copy shows in the other. Returns null only if super.clone
     * throws.
     */
    public Object clone() {
        FileBlocksInfo result = null;

        try {
            result = (FileBlocksInfo) super.clone();

            if (this.map != null) {
                result.map = (HashMap<Long, FileBlockInfo>) this.map.clone();
            }
        }
        catch (CloneNotSupportedException e) {
            log.error("Failed to clone file blocks info " + this, e);
        }

        return result;
    }

    @Override
    public int getNumberOfBlocks() {
        // Returns the same value as getSize.
        return this.map.size();
    }

    @Override
    public int getNumberOfDeletedBlocks() {
        return numberOfDeletedBlocks;
    }

    @Override
    public void setNumberOfDeletedBlocks(int numberOfDeletedBlocks) {
        this.numberOfDeletedBlocks = numberOfDeletedBlocks;
    }

    @Override
    public long getMaxSavedBlockId() {
        return maxSavedBlockId;
    }

    @Override
    public void setMaxSavedBlockId(long maxSavedBlockId) {
        this.maxSavedBlockId = maxSavedBlockId;
    }

    @Override
    public long getEndPosition() {
        return endPosition;
    }

    @Override
    public void setEndPosition(long endPosition) {
        // Sets where the next save appends and the read limit for load.
        this.endPosition = endPosition;
    }

    @Override
    public long getStoreFileInfoEndPosition() {
        return storeFileInfoEndPosition;
    }

    @Override
    public void setStoreFileInfoEndPosition(long storeFileInfoEndPosition) {
        // A positive value switches load into verify mode when endPosition cannot be used.
        this.storeFileInfoEndPosition = storeFileInfoEndPosition;
    }

    @Override
    public byte getVersion() {
        return version;
    }

    @Override
    public void setVersion(byte version) {
        // Affects only load; save always writes version 2 records.
        this.version = version;
    }
}
