/*
 * Keeps, for one store file, each block's position, time range and state in parallel arrays
 * indexed by blockId minus minBlockId, with a presence bit set marking which slots hold a real
 * entry. Every write goes through addInternal under the write lock. It rejects oversized spans,
 * rebases when a lower id arrives, resolves duplicate ids and back-fills empty slots so the time
 * arrays can be binary-searched. Readers take an optimistic or read lock and get freshly built
 * FileBlockInfo views, never references into the arrays. save appends fixed-width records of
 * detailed entries at endPosition, and load reads them back, validating each record and feeding it
 * through addInternal.
 */
package zalmerio.eye.data.store.file;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.StampedLock;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

/**
 * Resilient subclass of {@link FileBlocksInfo}. Instead of the parent's map, block infos are kept
 * in parallel arrays addressed by {@code (blockId - minBlockId)}, and structural invariants are
 * enforced:
 * <ul>
 *   <li>Dedup at insert via a {@link BitSet} presence mask — a subsequent {@code addFileBlockInfo}
 *       for an already-present {@code blockId} only replaces the slot when the existing entry does
 *       not have a valid and at least as wide time range, so {@link #getSize()} counts
 *       <em>unique</em> block ids.</li>
 *   <li>Span guard: an insert that would push the {@code (minBlockId, maxBlockId)} span beyond
 *       {@code 10_000_000} is <em>rejected</em> (counted in {@link #corruptEntriesSkipped}),
 *       preventing a corrupted {@code blockId} from ballooning the backing arrays.</li>
 *   <li>On load, entries with a negative position, {@code start/end} timestamps outside the
 *       {@code [2000, 2100]} UTC window, an end before the start, or an excessive span are
 *       skipped (also counted in {@link #corruptEntriesSkipped}).</li>
 * </ul>
 *
 * <p>Persistence behaviour depends on the {@code data.store.resilientFileBlocksInfo.snapshotAsLegacy}
 * flag (read once at construction, default {@code false}):</p>
 * <ul>
 *   <li>When {@code true}: {@link #toCompatibleSnapshot()} returns a reconstructed legacy
 *       {@link FileBlocksInfo}.</li>
 *   <li>When {@code false}: {@link #toCompatibleSnapshot()} returns {@code this}.</li>
 * </ul>
 *
 * <p>Concurrency: a single {@link StampedLock} shared across all accessors.</p>
 */
public class ResilientFileBlocksInfo extends FileBlocksInfo implements IFileBlocksInfo {

    private static final long serialVersionUID = 2L;

    private static final Logger log = Logger.getLogger(ResilientFileBlocksInfo.class);

    /** Read once at construction. */
    private final boolean snapshotAsLegacy;

    /** Hard cap on block id span; inserts spanning beyond this are rejected to prevent array explosion. */
    private static final int MAX_ALLOWED_SPAN = 10_000_000;

    /** [01-Jan-2000 .. 01-Jan-2100] UTC: sanity floor/ceiling for log time data. */
    private static final long MIN_VALID_TIME = 946684800000L;
    private static final long MAX_VALID_TIME = 4102444800000L;

    /**
     * Slot count allocated by the constructors and by reset; growth then multiplies by
     * GROWTH_FACTOR, so 256 becomes 384 unless a larger index is needed.
     */
    private static final int INITIAL_CAPACITY = 256;

    private static final float GROWTH_FACTOR = 1.5f;

    private static final double FRAGMENTATION_THRESHOLD = 0.4;

    // ── Concurrency ───────────────────────────────────────────────────────
    private final StampedLock lock = new StampedLock();

    // ── Resilient storage ─────────────────────────────────────────────────
    private int[] positions;
    /**
     * Slot i of positions, startTimes, endTimes and states describes blockId minBlockId + i. Empty
     * slots before a newly written slot hold copies of the previous entry's start time, which
     * keeps the binary searches meaningful.
     */
    private long[] startTimes;
    private long[] endTimes;
    private byte[] states;
    /**
     * The only record of which slots are real; the other arrays hold zeros or fill values in empty
     * slots, so every read checks this bit first. BitSet grows on its own, so it is never resized
     * with the arrays.
     */
    private BitSet presence;
    /**
     * Current length of the core arrays; the detailed arrays, when present, are grown, trimmed and
     * rebased to the same length.
     */
    private int capacity;
    /**
     * Number of set presence bits, i.e. unique block ids; it only increases for a new id, never
     * for a duplicate overwrite.
     */
    private int size;

    // Detailed parallel arrays — allocated lazily on first detailed insert
    private int[] dataSizes;
    /**
     * All four stay null until the first DetailedFileBlockInfo insert, and are allocated, shifted
     * and dropped together. A slot whose dataSizes and readTimes values are 0 is read back as a
     * plain FileBlockInfo.
     */
    private int[] dataCounts;
    private int[] dataCounts2;
    private long[] readTimes;

    // ── Diagnostics ───────────────────────────────────────────────────────
    private int corruptEntriesSkipped = 0;
    /**
     * Incremented for every duplicate id, whether the existing entry is kept or overwritten.
     * corruptEntriesSkipped counts span rejections, rebase overflows and invalid loaded records.
     * Only reset clears both.
     */
    private int duplicatesResolved = 0;

    // ── Constructors ──────────────────────────────────────────────────────

    public ResilientFileBlocksInfo() {
        // The configuration property is read per instance, so a changed setting affects only
        // instances created afterwards, including the snapshots that save builds.
        super();
        this.snapshotAsLegacy = Configuration.getInstance().getPropertiesManager()
                .getPropertyAsBoolean("data.store.resilientFileBlocksInfo.snapshotAsLegacy", false);
        // The arrays must exist before any insert, because addInternal indexes into them without a
        // null check.
        initArrays(INITIAL_CAPACITY);
        // Null out the parent's map reference — this class stores its blocks in arrays.
        this.map = null;
    }

    /**
     * The version passed to the parent decides the record width load expects (24 bytes for version
     * 1, 44 otherwise) and is copied into snapshots and clones.
     */
    public ResilientFileBlocksInfo(byte version) {
        super(version);
        this.snapshotAsLegacy = Configuration.getInstance().getPropertiesManager()
                .getPropertyAsBoolean("data.store.resilientFileBlocksInfo.snapshotAsLegacy", false);
        initArrays(INITIAL_CAPACITY);
        this.map = null;
    }

    /**
     * Convenience: copy state from an existing {@link FileBlocksInfo}. Every block from {@code src.map}
     * is added via {@link #addFileBlockInfo} (so the dedup and span guard apply on the way in).
     */
    public static ResilientFileBlocksInfo from(FileBlocksInfo src) {
        // The bounds are copied before any block is added, so each add is checked against src's
        // span and offsets count from src.minBlockId, not from the first block added. baseTime can
        // then only be lowered by the adds.
        ResilientFileBlocksInfo r = new ResilientFileBlocksInfo(src.getVersion());
        r.baseTime                   = src.baseTime;
        r.minBlockId                 = src.minBlockId;
        r.maxBlockId                 = src.maxBlockId;
        r.numberOfDeletedBlocks      = src.numberOfDeletedBlocks;
        r.maxSavedBlockId            = src.maxSavedBlockId;
        r.endPosition                = src.endPosition;
        r.storeFileInfoEndPosition   = src.storeFileInfoEndPosition;
        if (src.map != null) {
            src.map.values().forEach(fbi -> r.addFileBlockInfo(fbi.getBlockId(), fbi));
        }
        return r;
    }

    /**
     * Resets only the core arrays, presence and size; the detailed arrays, bounds and counters are
     * left to the caller.
     */
    private void initArrays(int cap) {
        this.capacity  = cap;
        this.positions = new int[cap];
        this.startTimes = new long[cap];
        this.endTimes   = new long[cap];
        this.states     = new byte[cap];
        this.presence   = new BitSet(cap);
        this.size       = 0;
    }

    // ── Insertion ─────────────────────────────────────────────────────────

    @Override
    public FileBlockInfo addFileBlockInfo(long blockId, FileBlockInfo fbi) {
        // A null entry is dropped without taking the lock. Note that null is also returned for a
        // fresh insert and for a rejected one.
        if (fbi == null) {
            return null;
        }
        // One write lock covers the whole multi-array update, so an optimistic reader whose stamp
        // spans it fails validation and retries under a read lock.
        long stamp = lock.writeLock();
        try {
            return addInternal(blockId, fbi);
        } finally {
            lock.unlockWrite(stamp);
        }
    }

    /** Caller holds the writeLock. */
    private FileBlockInfo addInternal(long blockId, FileBlockInfo fbi) {
        // Span guard — probe the prospective range before allocating backing arrays.
        if (minBlockId != -1) {
            // Example: with minBlockId 100 and maxBlockId 200, blockId 10_000_150 gives span
            // 10_000_050, which is above 10_000_000, so it is rejected. On an empty instance
            // (minBlockId -1) the first id is always accepted.
            long newMin = Math.min(blockId, minBlockId);
            long newMax = Math.max(blockId, maxBlockId);
            long span   = newMax - newMin;
            if (span > MAX_ALLOWED_SPAN) {
                log.warn("Rejected blockId=" + blockId + ": span=" + span
                        + " exceeds MAX_ALLOWED_SPAN=" + MAX_ALLOWED_SPAN
                        + " (minBlockId=" + minBlockId + ", maxBlockId=" + maxBlockId + ")");
                corruptEntriesSkipped++;
                return null;
            }
        }

        // Rebase if the new blockId sits below the current floor.
        if (minBlockId != -1 && blockId < minBlockId) {
            long shift = minBlockId - blockId;
            if (shift > Integer.MAX_VALUE) {
                log.error("Rejected blockId=" + blockId + ": rebase shift=" + shift + " overflows int");
                corruptEntriesSkipped++;
                return null;
            }
            // rebaseInternal moves every slot up by the shift and sets minBlockId to blockId, so
            // this id then lands at offset 0. Example: min 100 and new id 95 give a shift of 5,
            // and the old slot 0 moves to slot 5.
            rebaseInternal(blockId);
        }

        // The first accepted id becomes the floor; lower ids were handled by the rebase above, so
        // only the ceiling needs raising here.
        if (minBlockId == -1) {
            minBlockId = blockId;
        }
        if (blockId > maxBlockId) {
            maxBlockId = blockId;
        }

        // baseTime: running minimum of the positive start times recorded.
        long st = fbi.getStartTime();
        long et = fbi.getEndTime();
        // baseTime keeps the smallest positive start time seen, with 0 meaning unset. It is
        // updated before the duplicate check, so it also takes start times from entries that are
        // then discarded.
        if (st > 0 && (baseTime == 0 || st < baseTime)) {
            baseTime = st;
        }

        // Example: with capacity 256 and idx 300, the arrays grow to max(301, 384) = 384 slots.
        int idx = offset(blockId);
        ensureCapacityInternal(idx + 1);

        FileBlockInfo prev = null;

        // Returns a view of the entry already at this slot. Example: the existing entry spans
        // 60_000 ms, both ends in the valid window, and the new one spans 30_000 ms, so the
        // existing entry is kept and returned. An existing entry with an invalid end is always
        // overwritten.
        if (presence.get(idx)) {
            // Duplicate — keep whichever entry has the wider/valid time range.
            prev = buildView(blockId, idx);
            long existingSt = startTimes[idx];
            long existingEt = endTimes[idx];
            boolean existingBetter = isValidTime(existingSt) && isValidTime(existingEt)
                    && (!isValidTime(st) || !isValidTime(et)
                        || (existingEt - existingSt) >= (et - st));
            if (existingBetter) {
                log.debug("Keeping existing block " + blockId + " over duplicate (wider time range)");
                duplicatesResolved++;
                return prev;
            }
            // Overwrite path: prev holds a view of the replaced entry, and size stays the same
            // because the slot was already counted.
            duplicatesResolved++;
            // No size++ — slot is overwritten.
        } else {
            size++;
        }

        // A non-detailed entry leaves any detailed values already in this slot untouched.
        positions[idx]  = fbi.getPosition();
        startTimes[idx] = st;
        endTimes[idx]   = et;
        states[idx]     = fbi.getState();
        presence.set(idx);

        // Contiguity fill: empty slots take the times of the populated slot before them, keeping
        // the time arrays ordered for the binary searches.
        int prevPopulated = presence.previousSetBit(idx - 1);
        // previousSetBit(idx - 1) is -1 when idx is 0 or nothing lies below. In that case the fill
        // starts at slot 0 and uses this entry's own times. Example: with slot 2 spanning T..T2,
        // inserting slot 5 sets the start of slots 3 and 4 to T and their end to T2.
        long fillStart = prevPopulated >= 0 ? startTimes[prevPopulated] : st;
        long fillEnd = prevPopulated >= 0 ? endTimes[prevPopulated] : et;
        for (int i = prevPopulated + 1; i < idx; i++) {
            if (!presence.get(i)) {
                startTimes[i] = fillStart;
                endTimes[i]   = fillEnd;
            }
        }
        // Empty slots up to the next populated one (after a rebase, or an insert into a gap) take
        // this entry's times.
        int nextPopulated = presence.nextSetBit(idx + 1);
        for (int i = idx + 1; i < nextPopulated; i++) {
            startTimes[i] = st;
            endTimes[i]   = et;
        }

        // Detailed metrics — allocate the parallel slots lazily on first detailed insert.
        if (fbi instanceof DetailedFileBlockInfo dfbi) {
            // Detailed arrays are created on demand sized to at least capacity. Storing a dataSize
            // and read time of 0 makes buildView return this slot as a plain FileBlockInfo.
            ensureDetailedArraysInternal(idx + 1);
            dataSizes[idx]   = dfbi.getDataSize();
            dataCounts[idx]  = dfbi.getDataCount();
            dataCounts2[idx] = dfbi.getDataCount2();
            readTimes[idx]   = dfbi.getReadTime();
        }

        // Null for a new slot; otherwise a view of the entry that was present before this call.
        return prev;
    }

    // ── Lookup ────────────────────────────────────────────────────────────

    @Override
    public FileBlockInfo getFileBlockInfo(long blockId) {
        // The first lookup runs with no lock. If any write happened meanwhile, validate fails,
        // that result is discarded and the lookup repeats under a shared read lock.
        long stamp = lock.tryOptimisticRead();
        FileBlockInfo result;
        try { result = getInternal(blockId); }
        catch (RuntimeException e) { result = null; stamp = 0L; }
        if (!lock.validate(stamp)) {
            stamp = lock.readLock();
            try { result = getInternal(blockId); }
            finally { lock.unlockRead(stamp); }
        }
        return result;
    }

    private FileBlockInfo getInternal(long blockId) {
        // The span check comes before offset so the int cast only sees ids inside the current
        // range. The capacity check covers a trimmed or not yet grown array.
        if (minBlockId == -1 || blockId < minBlockId || blockId > maxBlockId) return null;
        int idx = offset(blockId);
        if (idx >= capacity || !presence.get(idx)) return null;
        return buildView(blockId, idx);
    }

    @Override
    public boolean blockIdExists(long blockId) {
        // Same optimistic-then-read-lock pattern as getFileBlockInfo.
        long stamp = lock.tryOptimisticRead();
        boolean r;
        try { r = blockIdExistsInternal(blockId); }
        catch (RuntimeException e) { r = false; stamp = 0L; }
        if (!lock.validate(stamp)) {
            stamp = lock.readLock();
            try { r = blockIdExistsInternal(blockId); }
            finally { lock.unlockRead(stamp); }
        }
        return r;
    }

    private boolean blockIdExistsInternal(long blockId) {
        if (minBlockId == -1 || blockId < minBlockId || blockId > maxBlockId) return false;
        int idx = offset(blockId);
        return idx < capacity && presence.get(idx);
    }

    @Override
    public int getSize() {
        // Read without the lock; it counts unique ids, so re-adding an existing id does not change
        // it.
        return size;
    }

    @Override
    public int getNumberOfBlocks() {
        // Returns the same unique-id count as getSize; numberOfDeletedBlocks is not applied here.
        return size;
    }

    // ── Time-range queries ────────────────────────────────────────────────

    @Override
    public List<FileBlockInfo> getFileBlockInfosByTime(long minTime, long maxTime) {
        // Defaults to returning every matching block rather than only the two extremes.
        return getFileBlockInfosByTime(minTime, maxTime, true);
    }

    @Override
    public List<FileBlockInfo> getFileBlockInfosByTime(long minTime, long maxTime, boolean retrieveAll) {
        // A full read lock rather than an optimistic read, because the scan builds views into a
        // list that cannot be redone cheaply.
        long stamp = lock.readLock();
        try {
            return getByTimeInternal(minTime, maxTime, retrieveAll);
        } finally {
            lock.unlockRead(stamp);
        }
    }

    private List<FileBlockInfo> getByTimeInternal(long minTime, long maxTime, boolean retrieveAll) {
        // With no entries the shared immutable empty list is returned, so callers must not add to
        // it.
        if (minBlockId == -1 || size == 0) return Collections.emptyList();

        // The binary searches narrow the slot range; -1 leaves that side open. Fill slots and
        // out-of-order times can leave non-matching slots inside [lo, hi], so each slot is still
        // checked with presence and inRange.
        int span = offset(maxBlockId) + 1;
        int lo = (minTime == -1) ? 0        : lowerBound(span, minTime);
        int hi = (maxTime == -1) ? span - 1 : upperBound(span, maxTime);
        // lo above hi means no slot can overlap the requested window.
        if (lo > hi) return Collections.emptyList();

        List<FileBlockInfo> list = new ArrayList<>();
        // Only the lowest and highest matching block ids are returned. When just one block
        // matches, it appears twice, so the list always has 0 or 2 elements.
        if (!retrieveAll) {
            FileBlockInfo minFbi = null, maxFbi = null;
            for (int i = lo; i <= hi; i++) {
                if (presence.get(i) && inRange(i, minTime, maxTime)) {
                    FileBlockInfo fbi = buildView(minBlockId + i, i);
                    if (minFbi == null || fbi.getBlockId() < minFbi.getBlockId()) minFbi = fbi;
                    if (maxFbi == null || fbi.getBlockId() > maxFbi.getBlockId()) maxFbi = fbi;
                }
            }
            if (minFbi != null) {
                list.add(minFbi);
                list.add(maxFbi != null ? maxFbi : minFbi);
            }
            return list;
        }

        FileBlockInfo prev = null;
        for (int i = lo; i <= hi; i++) {
            if (!presence.get(i) || !inRange(i, minTime, maxTime)) continue;
            FileBlockInfo fbi = buildView(minBlockId + i, i);
            if (prev != null) {
                if (prev instanceof FileBlockInfoRange fbir) {
                    if (fbir.getToFileBlockInfo().getBlockId() == fbi.getBlockId() - 1) {
                        fbir.setToFileBlockInfo(fbi);
                    } else {
                        list.add(fbi);
                    }
                } else if (prev.getBlockId() == fbi.getBlockId() - 1) {
                    FileBlockInfoRange fbir = new FileBlockInfoRange(prev, fbi);
                    list.remove(list.size() - 1);
                    list.add(fbir);
                } else {
                    list.add(fbi);
                }
            } else {
                list.add(fbi);
            }
            prev = list.get(list.size() - 1);
        }
        return list;
    }

    /** Lightweight existence probe — avoids materialising a list when only "is anything in range" matters. */
    public boolean hasDataInRange(long minTime, long maxTime) {
        // Same narrowing as getByTimeInternal, but it returns at the first present, overlapping
        // slot without building any views.
        long stamp = lock.readLock();
        try {
            if (minBlockId == -1 || size == 0) return false;
            int span = offset(maxBlockId) + 1;
            int lo = (minTime == -1) ? 0        : lowerBound(span, minTime);
            int hi = (maxTime == -1) ? span - 1 : upperBound(span, maxTime);
            for (int i = lo; i <= hi; i++) {
                if (presence.get(i) && inRange(i, minTime, maxTime)) return true;
            }
            return false;
        } finally {
            lock.unlockRead(stamp);
        }
    }

    // ── Sorted iteration ──────────────────────────────────────────────────

    @Override
    public List<FileBlockInfo> getSortedBlockInfosList() {
        // Uses the parent's fileBlockInfosComp.
        return getSortedBlockInfosList(fileBlockInfosComp);
    }

    @Override
    public List<FileBlockInfo> getSortedBlockInfosList(Comparator<FileBlockInfo> comparator) {
        // Views are collected in slot order and then sorted. They are new objects, so changing
        // them does not change the stored arrays.
        long stamp = lock.readLock();
        try {
            List<FileBlockInfo> list = new ArrayList<>(size);
            if (minBlockId == -1) return list;
            int span = offset(maxBlockId) + 1;
            for (int i = 0; i < span; i++) {
                if (presence.get(i)) list.add(buildView(minBlockId + i, i));
            }
            list.sort(comparator);
            return list;
        } finally {
            lock.unlockRead(stamp);
        }
    }

    // ── Persistence ───────────────────────────────────────────────────────

    /**
     * Appends the not yet saved detailed block infos to the file, starting at {@code endPosition}.
     */
    @Override
    public StoreFileInfo.StoreFileInfoSaveResponse save(File file) {
        // With no entries an empty response is returned and the file is not touched.
        StoreFileInfo.StoreFileInfoSaveResponse response = new StoreFileInfo.StoreFileInfoSaveResponse();
        // The write lock is needed because saving raises maxSavedBlockId, advances endPosition and
        // re-inserts each written entry.
        long stamp = lock.writeLock();
        try {
            if (size == 0) return response;
            return saveInternal(file, response);
        } finally {
            lock.unlockWrite(stamp);
        }
    }

    /** Caller holds the writeLock. */
    private StoreFileInfo.StoreFileInfoSaveResponse saveInternal(File file,
            StoreFileInfo.StoreFileInfoSaveResponse response) {
        // Uses the unlocked variant because StampedLock is not reentrant: taking the read lock
        // while this thread holds the write lock would block forever.
        List<FileBlockInfo> sortedList = getSortedListUnsafe();
        int listSize = sortedList.size();
        if (listSize == 0) {
            return response;
        }

        long firstBlockId = sortedList.get(0).getBlockId();
        long lastBlockId  = sortedList.get(listSize - 1).getBlockId();

        // This estimate treats the sorted ids as consecutive. Example: ids 100..109 (10 entries)
        // with maxSavedBlockId 105 give start 10 - 4 = 6, which is id 106. A value equal to the
        // first id gives 1, and a smaller value gives 0.
        int start = maxSavedBlockId > firstBlockId
                ? (int) (listSize - (lastBlockId - maxSavedBlockId))
                : maxSavedBlockId == firstBlockId ? 1 : 0;
        // Clamping keeps the estimate usable as an index when gaps in the ids push it below 0 or
        // past the end.
        start = Math.max(0, Math.min(start, listSize));

        // Everything is already saved and the file exists, so nothing is written and the stored
        // endPosition is reported.
        if (maxSavedBlockId == lastBlockId && file.exists()) {
            response.setEndPosition(endPosition);
            return response;
        }

        // Verify the start position: move it to just after the entry of maxSavedBlockId when found.
        if (start > 0) {
            // Corrects the estimate when ids have gaps. Example: ids 100, 101, 102, 104, 105 with
            // maxSavedBlockId 101 give estimate 5 - 4 = 1; index 0 holds 100, which is below 101,
            // so the forward scan finds 101 at index 1 and start becomes 2. If maxSavedBlockId is
            // not in the list, start stays as estimated.
            FileBlockInfo fi = sortedList.get(start - 1);
            if (fi.getBlockId() < maxSavedBlockId) {
                for (int s = start; s < listSize; s++) {
                    fi = sortedList.get(s);
                    if (fi.getBlockId() == maxSavedBlockId) {
                        start = s + 1;
                        break;
                    }
                }
            } else if (fi.getBlockId() > maxSavedBlockId) {
                for (int s = start - 2; s >= 0; s--) {
                    fi = sortedList.get(s);
                    if (fi.getBlockId() == maxSavedBlockId) {
                        start = s + 1;
                        break;
                    }
                }
            }
        }

        // In-memory snapshot of what is written. When {@code snapshotAsLegacy=true} it is a plain
        // {@code FileBlocksInfo}, otherwise a new {@code ResilientFileBlocksInfo}.
        FileBlocksInfo snapshot = snapshotAsLegacy
                ? new FileBlocksInfo(version)
                : new ResilientFileBlocksInfo(version);
        // The snapshot receives the current bounds plus only the entries written by this call, and
        // it is handed back in the response.
        snapshot.minBlockId = minBlockId;
        snapshot.maxBlockId = maxBlockId;
        snapshot.numberOfDeletedBlocks = numberOfDeletedBlocks;

        RandomAccessFile out = null;
        try {
            // Mode "rw" creates the file if it does not exist.
            out = new RandomAccessFile(file, "rw");
            FileChannel channel = out.getChannel();

            long pos = endPosition;
            // Offsets are stored relative to the header's block id, read here before the
            // position moves to the append point.
            long fileMinBlockId = pos == 0 ? minBlockId : out.readLong();
            // A mismatch is only logged; the write still starts at endPosition, not at the file's
            // current end.
            if (writeErrorByEndPositionMismatch && pos != channel.size()) {
                log.error("End position mismatch: ep=" + pos + " fs=" + channel.size());
            }
            channel.position(pos);

            // All records are buffered first, so one channel write happens and endPosition
            // advances by exactly the bytes produced.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            long savedUpTo = maxSavedBlockId;
            DataOutputStream dos = new DataOutputStream(bos);
            try {
                // An empty file starts with an 8-byte header holding minBlockId; load adds each
                // record's stored offset to this header value.
                if (pos == 0) {
                    dos.writeLong(minBlockId);
                }
                for (int i = start; i < listSize; i++) {
                    FileBlockInfo fbi = sortedList.get(i);
                    if (!(fbi instanceof DetailedFileBlockInfo dfbi)) {
                        continue; // only detailed entries are written
                    }
                    long blockId = dfbi.getBlockId();
                    // Saved entries stay detailed in memory, so they are skipped here.
                    if (blockId <= maxSavedBlockId) {
                        continue;
                    }
                    // Record layout is 4 + 4 + 8 + 8 + 4 + 4 + 4 + 8 = 44 bytes, matching the
                    // entry width load uses for files of version 2 and later.
                    dos.writeInt((int) (blockId - fileMinBlockId));
                    dos.writeInt(dfbi.getPosition());
                    dos.writeLong(dfbi.getStartTime());
                    dos.writeLong(dfbi.getEndTime());
                    dos.writeInt(dfbi.getDataSize());
                    dos.writeInt(dfbi.getDataCount());
                    dos.writeInt(dfbi.getDataCount2());
                    dos.writeLong(dfbi.getReadTime());
                    // Entries that are not detailed never raise maxSavedBlockId, because they are
                    // skipped before this point.
                    if (blockId > savedUpTo) {
                        savedUpTo = blockId;
                    }

                    // The written entry is also passed back through addInternal as a simple entry.
                    // Its id is already present, so the duplicate rule applies and
                    // duplicatesResolved rises once per saved record.
                    snapshot.addFileBlockInfo(blockId, dfbi);
                    // Track in the resilient base too, using the simple view.
                    addInternal(blockId, dfbi.createSimpleFileBlockInfo());
                }
                snapshot.setMaxSavedBlockId(savedUpTo);
                response.setFileBlocksInfo(snapshot);
            } finally {
                dos.close();
            }

            // Example: a first save of 3 detailed entries writes 8 + 3 * 44 = 140 bytes, moving
            // endPosition from 0 to 140.
            byte[] bytes = bos.toByteArray();
            channel.write(ByteBuffer.wrap(bytes));
            endPosition += bytes.length;
            maxSavedBlockId = savedUpTo;
            response.setNumberOfBytesWritten(bytes.length);
            response.setEndPosition(endPosition);

        } catch (Exception e) {
            // endPosition and the byte count are only set after a successful write; on failure the
            // response carries an error message instead.
            log.error("Failed to save file blocks info to " + file, e);
            response.addErrorMessage("Failed to save: " + e.getMessage());
        } finally {
            if (out != null) {
                try { out.close(); } catch (IOException ignored) {}
            }
        }

        return response;
    }

    /**
     * Load from file. Skips any entry with invalid fields (counted in {@link #corruptEntriesSkipped})
     * but does not abort the load.
     */
    @Override
    public boolean load(File file) {
        // Defaults to building plain FileBlockInfo entries.
        return load(file, false);
    }

    /**
     * Load from file with optional retrieval of detailed vs. simple block info.
     */
    @Override
    public boolean load(File file, boolean detailed) {
        // Loading writes through addInternal, so it needs the same exclusive lock as an insert.
        long stamp = lock.writeLock();
        try {
            return loadInternal(file, detailed);
        } finally {
            lock.unlockWrite(stamp);
        }
    }

    /**
     * Byte-stream reader with two properties:
     * <ul>
     *   <li>Invalid entries are skipped and insertion is routed through
     *       {@link #addInternal(long, FileBlockInfo)} (dedup and span guard applied on the way in).</li>
     *   <li>If {@code detailed=true}, real {@link DetailedFileBlockInfo} instances are built and,
     *       for version 2+ files, the 4 detailed metrics fields are populated.</li>
     * </ul>
     */
    private boolean loadInternal(File file, boolean detailed) {
        RandomAccessFile in = null;
        // When true, reading stops at the first record whose position reaches
        // storeFileInfoEndPosition, and endPosition is rebuilt from the bytes consumed.
        boolean verifyMainPosition = false;
        try {
            in = new RandomAccessFile(file, "r");
            FileChannel channel = in.getChannel();
            long fileSize = channel.size();

            // An empty file loads nothing and reports failure.
            if (fileSize == 0) return false;

            long size;
            // A stored endPosition inside the file limits how far is read. Otherwise the whole
            // file is read, and the position check is turned on only if storeFileInfoEndPosition
            // is known.
            if (endPosition > 0 && endPosition <= fileSize) {
                size = endPosition;
            } else {
                size = fileSize;
                verifyMainPosition = storeFileInfoEndPosition > 0;
            }

            // A version-1 record has offset, position, start and end: 4 + 4 + 8 + 8 = 24 bytes.
            // Later versions add the four metrics, giving 44 bytes.
            int entryLen = version == 1 ? 24 : 44;
            // The buffer holds whole records plus the 8-byte header. Example: if BUFFER_SIZE were
            // 1000 with 44-byte records, 22 * 44 + 8 = 976.
            int bufLen = BUFFER_SIZE / entryLen * entryLen + 8;
            byte[] buf = new byte[bufLen];

            DataInputStream dis = null;
            long bytesRead = 0;
            long maxBlockIdRead = 0;
            try {
                // The first read covers the header and as many whole records as fit; a file with
                // no readable bytes fails the load.
                int len = in.read(buf);
                if (len <= 0) return false;

                dis = new DataInputStream(new ByteArrayInputStream(buf, 0, len));
                long fileMinBlockId = dis.readLong();
                bytesRead += 8;
                // pos counts bytes consumed in the current buffer and is compared with bufLen to
                // know when to refill.
                int pos = 8;

                boolean shrunkBuffer = false;
                while (bytesRead < size) {
                    // Later buffers carry no header, so the first refill drops the extra 8 bytes.
                    // That way a buffer always holds whole records and pos meets bufLen exactly at
                    // a record boundary.
                    if (pos == bufLen) {
                        if (!shrunkBuffer) {
                            bufLen -= 8;
                            buf = new byte[bufLen];
                            shrunkBuffer = true;
                        }
                        in.read(buf);
                        pos = 0;
                        if (dis != null) {
                            try { dis.close(); } catch (IOException ignored) {}
                        }
                        dis = new DataInputStream(new ByteArrayInputStream(buf));
                    }

                    int blockOffset    = dis.readInt();
                    int position       = dis.readInt();
                    long startTime     = dis.readLong();
                    long endTime       = dis.readLong();

                    // Stored offsets are relative to the header's block id, not to this instance's
                    // minBlockId.
                    long blockId = fileMinBlockId + blockOffset;

                    int dataSize = 0, dataCount = 0, dataCount2 = 0;
                    long readTime = 0L;
                    int readBytes;
                    if (version <= 1) {
                        readBytes = 24;
                    } else {
                        dataSize   = dis.readInt();
                        dataCount  = dis.readInt();
                        dataCount2 = dis.readInt();
                        readTime   = dis.readLong();
                        readBytes = 44;
                    }
                    // The record counts toward bytesRead even if it is skipped below, so the loop
                    // still stops at the size limit.
                    bytesRead += readBytes;
                    pos += readBytes;

                    // Skip corrupt entries instead of breaking — protects against partial / torn writes.
                    if (!validateEntry(blockId, position, startTime, endTime)) {
                        // The span part of the check uses this instance's current minBlockId, so
                        // it depends on the blocks already loaded.
                        corruptEntriesSkipped++;
                        log.warn("Skipping corrupt entry: blockId=" + blockId
                                + " pos=" + position + " st=" + startTime + " et=" + endTime
                                + " in file " + file);
                        continue;
                    }

                    // Only a record that passed validation can end the read this way.
                    if (verifyMainPosition && position >= storeFileInfoEndPosition) {
                        break;
                    }

                    // Build the appropriate sub-class — honours the detailed flag and populates
                    // detailed metrics when requested.
                    FileBlockInfo fbi;
                    // A version-1 record has no metrics, so a DetailedFileBlockInfo built here
                    // carries zeros and buildView will later return it as a plain FileBlockInfo.
                    if (version <= 1) {
                        fbi = detailed
                                ? new DetailedFileBlockInfo(blockId, position, startTime, endTime, (byte) 2)
                                : new FileBlockInfo(blockId, position, startTime, endTime, (byte) 2);
                    } else if (detailed) {
                        DetailedFileBlockInfo dfbi = new DetailedFileBlockInfo(blockId, position, startTime, endTime, (byte) 2);
                        dfbi.setDataSize(dataSize);
                        dfbi.setDataCount(dataCount);
                        dfbi.setDataCount2(dataCount2);
                        dfbi.setReadTime(readTime);
                        fbi = dfbi;
                    } else {
                        fbi = new FileBlockInfo(blockId, position, startTime, endTime, (byte) 2);
                    }

                    // The result is ignored; rejected ids and duplicates only show up in the
                    // diagnostic counters.
                    addInternal(blockId, fbi);

                    if (blockId > maxBlockIdRead) {
                        maxBlockIdRead = blockId;
                    }
                    // Includes the 8-byte header, since bytesRead started at 8.
                    if (verifyMainPosition) {
                        endPosition = bytesRead;
                    }
                    // Updated per record so the value is current if an exception ends the loop;
                    // after the loop it is set again. With no accepted records it becomes 0.
                    maxSavedBlockId = maxBlockIdRead;
                }

                maxSavedBlockId = maxBlockIdRead;

                if (corruptEntriesSkipped > 0) {
                    log.warn("Load complete for " + file + ": " + corruptEntriesSkipped
                            + " corrupt entries skipped, " + duplicatesResolved + " duplicates resolved");
                }
                // A load that skipped corrupt records still reports success.
                return true;

            } catch (Exception e) {
                log.error("Failed loading " + file, e);
                // Records added before the failure stay in memory either way. In verify mode with
                // some progress, the load still counts as a success.
                if (verifyMainPosition && endPosition > 0) {
                    return true;
                }
                return false;
            } finally {
                if (dis != null) {
                    try { dis.close(); } catch (IOException ignored) {}
                }
            }
        } catch (Exception e) {
            // Opening or sizing the file failed, so nothing was read.
            log.error("Failed to open " + file, e);
            return false;
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException ignored) {}
            }
        }
    }

    // ── Merging ───────────────────────────────────────────────────────────

    @Override
    public void merge(FileBlocksInfo other) {
        // This instance's write lock is taken before the other instance's read lock, and both are
        // held until its blocks and bounds are merged.
        if (other == null) return;
        long stamp = lock.writeLock();
        try {
            if (other instanceof ResilientFileBlocksInfo r) {
                long rStamp = r.lock.readLock();
                try {
                    mergeFromResilient(r);
                } finally {
                    r.lock.unlockRead(rStamp);
                }
            } else if (other.map != null) {
                // A map-backed source is added block by block, so the span guard and duplicate
                // rule apply to each entry.
                other.map.values().forEach(fbi -> addInternal(fbi.getBlockId(), fbi));
            }
            // The bounds are merged after the blocks. They can only widen: min drops and max and
            // maxSavedBlockId rise, and -1 values in the other instance are ignored.
            mergeMetadata(other);
        } finally {
            lock.unlockWrite(stamp);
        }
    }

    private void mergeFromResilient(ResilientFileBlocksInfo r) {
        // An empty resilient source contributes no blocks.
        if (r.minBlockId == -1) return;
        int span = r.offset(r.maxBlockId) + 1;
        for (int i = 0; i < span; i++) {
            if (r.presence.get(i)) {
                // Each present slot of the source is rebuilt as a view and re-added, so detailed
                // metrics carry over only where the source's slot is detailed.
                addInternal(r.minBlockId + i, r.buildView(r.minBlockId + i, i));
            }
        }
    }

    private void mergeMetadata(FileBlocksInfo other) {
        if (other.minBlockId != -1 && (minBlockId == -1 || other.minBlockId < minBlockId)) {
            if (minBlockId == -1) {
                minBlockId = other.minBlockId;
            } else {
                rebaseInternal(other.minBlockId);
            }
        }
        if (other.maxBlockId != -1 && other.maxBlockId > maxBlockId) {
            maxBlockId = other.maxBlockId;
            ensureCapacityInternal(offset(maxBlockId) + 1);
        }
        if (other.maxSavedBlockId != -1 && other.maxSavedBlockId > maxSavedBlockId) {
            maxSavedBlockId = other.maxSavedBlockId;
        }
    }

    // ── Memory helpers ────────────────────────────────────────────────────

    @Override
    public void replaceDetailedFileBlockInfos() {
        // After this, buildView returns a plain FileBlockInfo for every slot, and the next
        // detailed insert allocates new zeroed arrays.
        long stamp = lock.writeLock();
        try {
            dataCounts2 = null;
            dataCounts  = null;
            dataSizes   = null;
            readTimes   = null;
        } finally {
            lock.unlockWrite(stamp);
        }
    }

    @Override
    public void reset() {
        long stamp = lock.writeLock();
        try {
            // The diagnostic counters are cleared too, unlike the copy made by clone, which starts
            // them at 0 on its own.
            super.reset();
            this.initArrays(INITIAL_CAPACITY);
            this.dataCounts2 = null;
            this.dataCounts  = null;
            this.dataSizes   = null;
            this.readTimes   = null;
            this.corruptEntriesSkipped = 0;
            this.duplicatesResolved    = 0;
        } finally {
            lock.unlockWrite(stamp);
        }
    }

    @Override
    public Object clone() {
        // A new instance is built instead of using super.clone, so the copy has its own lock and
        // its own arrays, copied up to capacity. Its counters start at 0.
        long stamp = lock.readLock();
        try {
            ResilientFileBlocksInfo copy = new ResilientFileBlocksInfo(this.version);
            copy.baseTime              = this.baseTime;
            copy.minBlockId            = this.minBlockId;
            copy.maxBlockId            = this.maxBlockId;
            copy.numberOfDeletedBlocks = this.numberOfDeletedBlocks;
            copy.maxSavedBlockId       = this.maxSavedBlockId;
            copy.endPosition           = this.endPosition;
            copy.storeFileInfoEndPosition = this.storeFileInfoEndPosition;
            copy.capacity  = this.capacity;
            copy.size      = this.size;
            copy.positions = Arrays.copyOf(this.positions, this.capacity);
            copy.startTimes = Arrays.copyOf(this.startTimes, this.capacity);
            copy.endTimes   = Arrays.copyOf(this.endTimes,   this.capacity);
            copy.states     = Arrays.copyOf(this.states,     this.capacity);
            copy.presence   = (BitSet) this.presence.clone();
            if (this.dataSizes  != null) copy.dataSizes  = Arrays.copyOf(this.dataSizes,  this.capacity);
            if (this.dataCounts != null) copy.dataCounts = Arrays.copyOf(this.dataCounts, this.capacity);
            if (this.dataCounts2 != null) copy.dataCounts2 = Arrays.copyOf(this.dataCounts2, this.capacity);
            if (this.readTimes  != null) copy.readTimes  = Arrays.copyOf(this.readTimes,  this.capacity);
            return copy;
        } finally {
            lock.unlockRead(stamp);
        }
    }

    // ── Optimization helpers ──────────────────────────────────────────────

    /** Shrinks backing arrays to exactly fit {@code maxBlockId - minBlockId + 1}. */
    public void trim() {
        long stamp = lock.writeLock();
        try {
            if (minBlockId == -1) return;
            // exact is the number of slots from minBlockId to maxBlockId. Example: ids 100..149
            // with capacity 384 shrink every array to 50 slots. The method never grows the arrays.
            int exact = offset(maxBlockId) + 1;
            if (exact >= capacity) return;
            positions   = Arrays.copyOf(positions, exact);
            startTimes  = Arrays.copyOf(startTimes, exact);
            endTimes    = Arrays.copyOf(endTimes,   exact);
            states      = Arrays.copyOf(states,     exact);
            if (dataSizes  != null) dataSizes  = Arrays.copyOf(dataSizes,  exact);
            if (dataCounts != null) dataCounts = Arrays.copyOf(dataCounts, exact);
            if (dataCounts2 != null) dataCounts2 = Arrays.copyOf(dataCounts2, exact);
            if (readTimes  != null) readTimes  = Arrays.copyOf(readTimes,  exact);
            capacity = exact;
        } finally {
            lock.unlockWrite(stamp);
        }
    }

    public double fragmentationRatio() {
        // Read without the lock. Example: 50 entries in 384 slots give 1 - 50/384, about 0.87.
        if (capacity == 0) return 0.0;
        return 1.0 - ((double) size / capacity);
    }

    public long estimatedMemoryBytes() {
        long stamp = lock.readLock();
        try {
            // Estimate of 21 bytes per slot for the core arrays, plus one bit per slot for
            // presence and a fixed 200 for scalars.
            long bytes = capacity * 21L;          // 4+8+8+1 per slot
            bytes += capacity / 8;                 // BitSet presence
            if (dataSizes  != null) bytes += capacity * 4L;
            if (dataCounts != null) bytes += capacity * 4L;
            if (dataCounts2 != null) bytes += capacity * 4L;
            if (readTimes  != null) bytes += capacity * 8L;
            bytes += 200L;                          // object header + scalar fields
            return bytes;
        } finally {
            lock.unlockRead(stamp);
        }
    }

    /**
     * Both are read without the lock.
     */
    public int getCorruptEntriesSkipped() { return corruptEntriesSkipped; }
    public int getDuplicatesResolved()    { return duplicatesResolved; }

    /** Returns contiguous missing-run intervals as {@code [from, to]} pairs in ascending order. */
    public List<long[]> findGaps() {
        long stamp = lock.readLock();
        try {
            List<long[]> gaps = new ArrayList<>();
            if (minBlockId == -1) return gaps;
            int span = offset(maxBlockId) + 1;
            // gapStart is the offset where the current run of empty slots began, or -1 outside a
            // run. Example: minBlockId 100 with offsets 0, 1 and 4 present yields the gap [102,
            // 103].
            int gapStart = -1;
            for (int i = 0; i < span; i++) {
                if (!presence.get(i)) {
                    if (gapStart < 0) gapStart = i;
                } else if (gapStart >= 0) {
                    gaps.add(new long[]{minBlockId + gapStart, minBlockId + i - 1});
                    gapStart = -1;
                }
            }
            // Closes a run of empty slots that reaches maxBlockId.
            if (gapStart >= 0) {
                gaps.add(new long[]{minBlockId + gapStart, maxBlockId});
            }
            return gaps;
        } finally {
            lock.unlockRead(stamp);
        }
    }

    public String diagnostics() {
        long stamp = lock.readLock();
        try {
            // Holds the read lock while calling estimatedMemoryBytes, which takes a read lock
            // again; StampedLock read locks are shared.
            return String.format(
                    "ResilientFileBlocksInfo{size=%d, capacity=%d, frag=%.1f%%, blockRange=[%d..%d], corrupt=%d, dups=%d, mem=~%dKB}",
                    size, capacity, fragmentationRatio() * 100,
                    minBlockId, maxBlockId,
                    corruptEntriesSkipped, duplicatesResolved,
                    estimatedMemoryBytes() / 1024);
        } finally {
            lock.unlockRead(stamp);
        }
    }

    // ── Legacy / compatibility helpers ────────────────────────────────────

    /**
     * Returns whether this instance is configured to snapshot itself as a legacy {@link FileBlocksInfo}.
     * Read once from {@code Configuration} at construction.
     */
    public boolean isSnapshotAsLegacy() {
        return snapshotAsLegacy;
    }

    /**
     * When {@code snapshotAsLegacy=true} the resilient state is copied into an equivalent legacy
     * {@link FileBlocksInfo}; when {@code false}, {@code this} is returned.
     */
    @Override
    public IFileBlocksInfo toCompatibleSnapshot() {
        // When legacy snapshots are off, this returns this instance itself, so the caller sees
        // later changes.
        return snapshotAsLegacy ? toLegacySnapshot() : this;
    }

    /** Eager copy of the current resilient state into a fresh map-backed {@link FileBlocksInfo}. */
    public FileBlocksInfo toLegacySnapshot() {
        long stamp = lock.readLock();
        try {
            // Each present slot is copied as a fresh view through the parent's addFileBlockInfo,
            // so the legacy copy shares no objects with the arrays.
            FileBlocksInfo legacy = new FileBlocksInfo(version);
            legacy.minBlockId            = minBlockId;
            legacy.maxBlockId            = maxBlockId;
            legacy.numberOfDeletedBlocks = numberOfDeletedBlocks;
            legacy.maxSavedBlockId       = maxSavedBlockId;
            legacy.endPosition           = endPosition;
            legacy.storeFileInfoEndPosition = storeFileInfoEndPosition;
            legacy.baseTime              = baseTime;
            if (minBlockId != -1) {
                int span = offset(maxBlockId) + 1;
                for (int i = 0; i < span; i++) {
                    if (presence.get(i)) {
                        legacy.addFileBlockInfo(minBlockId + i, buildView(minBlockId + i, i));
                    }
                }
            }
            return legacy;
        } finally {
            lock.unlockRead(stamp);
        }
    }

    // ── Private helpers ───────────────────────────────────────────────────

    /** Linear offset for a {@code blockId} — caller holds at least the readLock. */
    private int offset(long blockId) {
        // The int cast is only meaningful for ids inside the current span, which the span guard
        // keeps at or below 10_000_000.
        return (int) (blockId - minBlockId);
    }

    /** Caller holds the writeLock. */
    private void ensureCapacityInternal(int needed) {
        if (needed <= capacity) return;
        // Example: capacity 256 needing 300 grows to 384, while needing 1000 grows straight to
        // 1000. The detailed arrays are resized together so every array keeps the same length.
        int newCap = Math.max(needed, (int) (capacity * GROWTH_FACTOR));
        positions   = Arrays.copyOf(positions,   newCap);
        startTimes  = Arrays.copyOf(startTimes,  newCap);
        endTimes    = Arrays.copyOf(endTimes,    newCap);
        states      = Arrays.copyOf(states,      newCap);
        if (dataSizes  != null) dataSizes  = Arrays.copyOf(dataSizes,  newCap);
        if (dataCounts != null) dataCounts = Arrays.copyOf(dataCounts, newCap);
        if (dataCounts2 != null) dataCounts2 = Arrays.copyOf(dataCounts2, newCap);
        if (readTimes  != null) readTimes  = Arrays.copyOf(readTimes,  newCap);
        capacity = newCap;
    }

    /** Caller holds the writeLock — lazy-allocates detailed slots if needed. */
    private void ensureDetailedArraysInternal(int needed) {
        // New detailed arrays are sized to at least capacity so they line up with the core arrays;
        // ensureCapacityInternal then grows everything if needed is larger.
        int cap = Math.max(needed, capacity);
        if (dataSizes  == null) dataSizes  = new int [cap];
        if (dataCounts == null) dataCounts = new int [cap];
        if (dataCounts2 == null) dataCounts2 = new int [cap];
        if (readTimes  == null) readTimes  = new long[cap];
        ensureCapacityInternal(needed);
    }

    /** Caller holds the writeLock — shift arrays right by enough to make room for {@code newMin}. */
    private void rebaseInternal(long newMin) {
        // Example: with capacity 256, a span of 101 and a shift of 5, the 106 slots fit and newCap
        // stays 256. Old slot i moves to slot i + shift, and the new low slots start empty and zeroed.
        int shift = (int) (minBlockId - newMin);   // > 0
        int span  = offset(maxBlockId) + 1;
        int newCap = span + shift <= capacity ? capacity
                : Math.max(span + shift, (int) (capacity * GROWTH_FACTOR));

        int[] newPos = new int[newCap];
        long[]  newSt = new long[newCap];
        long[]  newEt = new long[newCap];
        byte[]  newSta = new byte[newCap];
        BitSet newPres = new BitSet(newCap);

        System.arraycopy(positions,  0, newPos, shift, span);
        System.arraycopy(startTimes, 0, newSt,  shift, span);
        System.arraycopy(endTimes,   0, newEt,  shift, span);
        System.arraycopy(states,     0, newSta, shift, span);
        // Each presence bit is moved up by the same shift as the arrays.
        for (int i = presence.nextSetBit(0); i >= 0; i = presence.nextSetBit(i + 1)) {
            newPres.set(i + shift);
        }

        positions  = newPos;
        startTimes = newSt;
        endTimes   = newEt;
        states     = newSta;
        presence   = newPres;
        capacity   = newCap;

        // The four detailed arrays are always allocated and dropped together, so checking
        // dataSizes alone is enough.
        if (dataSizes != null) {
            int[] ns = new int[newCap];
            System.arraycopy(dataSizes, 0, ns, shift, span);
            dataSizes = ns;

            int[] nc = new int[newCap];
            System.arraycopy(dataCounts, 0, nc, shift, span);
            dataCounts = nc;

            int[] nc2 = new int[newCap];
            System.arraycopy(dataCounts2, 0, nc2, shift, span);
            dataCounts2 = nc2;

            long[] rt = new long[newCap];
            System.arraycopy(readTimes, 0, rt, shift, span);
            readTimes = rt;
        }

        // minBlockId changes last because offset(maxBlockId) above has to use the old floor.
        minBlockId = newMin;
    }

    /** Smallest offset {@code i} with {@code endTimes[i] >= minTime}. */
    private int lowerBound(int span, long minTime) {
        // Assumes endTimes does not decrease across the span. Example: endTimes 10, 20, 30 with
        // minTime 25 gives offset 2. If no slot qualifies, the last offset is returned and inRange
        // filters it out.
        int lo = 0, hi = span - 1;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (endTimes[mid] < minTime) lo = mid + 1;
            else hi = mid;
        }
        return lo;
    }

    /** Largest offset {@code i} with {@code startTimes[i] <= maxTime}. */
    private int upperBound(int span, long maxTime) {
        // mid rounds up so that lo always advances when lo = hi - 1. If every start time is above
        // maxTime, 0 is returned and inRange rejects that slot.
        int lo = 0, hi = span - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (startTimes[mid] > maxTime) hi = mid - 1;
            else lo = mid;
        }
        return lo;
    }

    private boolean inRange(int idx, long minTime, long maxTime) {
        // An overlap test: a -1 bound leaves that side open, and a block counts if any part of its
        // range falls within the window.
        return (minTime == -1 || endTimes[idx]   >= minTime)
            && (maxTime == -1 || startTimes[idx] <= maxTime);
    }

    private boolean isValidTime(long t) {
        return t >= MIN_VALID_TIME && t <= MAX_VALID_TIME;
    }

    private boolean validateEntry(long blockId, int position, long startTime, long endTime) {
        // Rejects a negative position, a time outside the valid window, or an end before the
        // start. The span test is skipped until the first entry sets minBlockId.
        if (position < 0) return false;
        if (!isValidTime(startTime) || !isValidTime(endTime)) return false;
        if (endTime < startTime) return false;
        if (minBlockId != -1) {
            long span = Math.abs(blockId - minBlockId);
            if (span > MAX_ALLOWED_SPAN) return false;
        }
        return true;
    }

    /** Build a {@link FileBlockInfo} view (or {@link DetailedFileBlockInfo} when detailed data is present). */
    private FileBlockInfo buildView(long blockId, int idx) {
        // A non-zero data size or read time marks a slot as detailed. Each call returns a new
        // object built from the arrays.
        if (dataSizes != null && idx < dataSizes.length && (dataSizes[idx] != 0 || readTimes[idx] != 0)) {
            DetailedFileBlockInfo dfbi = new DetailedFileBlockInfo(blockId, positions[idx], startTimes[idx], endTimes[idx], states[idx]);
            dfbi.setDataSize(dataSizes[idx]);
            dfbi.setDataCount(dataCounts[idx]);
            dfbi.setDataCount2(dataCounts2[idx]);
            dfbi.setReadTime(readTimes[idx]);
            return dfbi;
        }
        return new FileBlockInfo(blockId, positions[idx], startTimes[idx], endTimes[idx], states[idx]);
    }

    /** Caller holds the writeLock. Reuses the parent comparator for ordering. */
    private List<FileBlockInfo> getSortedListUnsafe() {
        // The same collection as getSortedBlockInfosList but without locking, for callers that
        // already hold the write lock.
        List<FileBlockInfo> list = new ArrayList<>(size);
        if (minBlockId == -1) return list;
        int span = offset(maxBlockId) + 1;
        for (int i = 0; i < span; i++) {
            if (presence.get(i)) list.add(buildView(minBlockId + i, i));
        }
        list.sort(fileBlockInfosComp);
        return list;
    }

}
