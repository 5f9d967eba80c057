/*
 * Stores time-bucketed event counts and data volumes as three parallel primitive arrays that share
 * one size field, and exposes them through the TimePreparedDataWrapper contract. Slots enter in
 * ascending time order, either by plain append or by accumulating into the tail. merge combines
 * another wrapper's sorted slots by choosing between a straight copy, a single-slot tail update
 * and a full two-run merge. Every count entering storage passes through toSafeInt, and capacity
 * grows through ensureCapacity in fixed steps. Readers see the data through a lazy list view that
 * builds one result object per access and supports removals that shift the arrays in place.
 */
package zalmerio.eye.data.common.prepared.types;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;

import zalmerio.eye.data.common.prepared.TimePreparedDataWrapper;

/**
 * An implementation of {@link TimePreparedDataWrapper} that stores time-series
 * data in parallel primitive columns (time, count, volume) instead of a
 * {@code List<SimpleLogDataStreamResult>}.
 *
 * <p>This class IS-A {@link TimePreparedDataWrapper}, so it can be used anywhere
 * {@code TimePreparedDataWrapper} is expected.</p>
 *
 * <ul>
 *   <li>Per-slot footprint is 20 bytes (8+4+8).</li>
 *   <li>{@link #merge(TimePreparedDataWrapper)} merges two time-sorted runs in a
 *       single pass, with O(1) shortcuts for an empty target and for a single
 *       incoming slot at or after our tail.</li>
 *   <li>{@link #getPreparedDataResults()} returns a lazy view that boxes one
 *       {@link SimpleLogDataStreamResult} per {@code get(i)}.</li>
 *   <li>{@link #addOrMergeDataResult(SimpleLogDataStreamResult)} merges into the
 *       last slot when the time matches, otherwise appends.</li>
 *   <li>{@link #addPreparedDataResult(SimpleLogDataStreamResult)} blindly appends;
 *       the caller is responsible for ascending time order.</li>
 *   <li>Event counts are stored as {@code int}; values above the overflow
 *       threshold are clamped to {@link Integer#MAX_VALUE} and a one-time
 *       warning is emitted. Negative counts are stored as 0.</li>
 * </ul>
 *
 * <p><b>Thread-safety:</b> not thread-safe. Callers must synchronize externally.</p>
 */
public final class ColumnarTimePreparedDataWrapper extends TimePreparedDataWrapper<SimpleLogDataStreamResult> {

    private static final long serialVersionUID = 2L;

    /** Max array capacity. */
    private static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;

    /** Growth increment applied when capacity runs out. */
    private static final int GROWTH_INCREMENT = 64;

    /**
     * Count values above this threshold are clamped to {@link Integer#MAX_VALUE}
     * to prevent silent wraparound.
     */
    private static final long COUNT_OVERFLOW_THRESHOLD = Integer.MAX_VALUE - 1L;

    /** One-time warning flag for count-overflow. Reset per JVM. */
    private static volatile boolean countOverflowWarned = false;

    // --- columnar state ------------------------------------------------------

    private long[] times;    // time column
    private int[]  counts;   // count column (int saves 4 bytes/slot vs long)
    private long[] volumes;  // dataVolume column
    /**
     * Number of used slots. Entries at index size and beyond are spare capacity or stale values
     * left by removals, and every reader ignores them.
     */
    private int    size;

    // --- ctors ---------------------------------------------------------------

    public ColumnarTimePreparedDataWrapper() {
        this(32);
    }

    public ColumnarTimePreparedDataWrapper(int expectedSlots) {
        // Non-positive sizes fall back to 32, and capacity always adds 64 spare slots, up to
        // MAX_ARRAY_SIZE. For example, 10 expected slots give arrays of 74, and the default
        // constructor gives 96.
        if (expectedSlots < 1) {
            expectedSlots = 32;
        }
        final int cap = expectedSlots > MAX_ARRAY_SIZE - GROWTH_INCREMENT
                ? MAX_ARRAY_SIZE
                : expectedSlots + GROWTH_INCREMENT;
        this.times   = new long[cap];
        this.counts  = new int[cap];
        this.volumes = new long[cap];
        this.size    = 0;
    }

    // --- core add/merge ------------------------------------------------------

    @Override
    public void addPreparedDataResult(SimpleLogDataStreamResult result) {
        if (result == null) {
            throw new NullPointerException("result must not be null");
        }
        // O(1) amortized append — caller is responsible for ordering.
        ensureCapacity(size + 1);
        // The count is clamped through toSafeInt. No order check is made, so an out-of-order time
        // breaks the ascending order that merge and addOrMergeDataResult rely on.
        times[size]   = result.getTime();
        counts[size]  = toSafeInt(result.getCount(), result.getTime());
        volumes[size] = result.getDataVolume();
        size++;
    }

    /**
     * Accumulates {@code dataResult} into this wrapper's columnar storage.
     *
     * <ul>
     *   <li>If the last slot has the same {@code time} as {@code dataResult},
     *       counts and volumes are merged in place (O(1)).</li>
     *   <li>Otherwise the result is appended as a new slot (O(1) amortized).</li>
     * </ul>
     */
    public void addOrMergeDataResult(SimpleLogDataStreamResult dataResult) {
        if (dataResult == null) {
            throw new NullPointerException("dataResult must not be null");
        }
        final long t = dataResult.getTime();

        // Only the tail is compared, so an earlier slot with the same time is not found and a new
        // slot is appended. For example, times [10, 20] plus 10 give [10, 20, 10].
        if (size > 0 && times[size - 1] == t) {
            // Same bucket — accumulate.
            final long newCount = counts[size - 1] + dataResult.getCount();
            counts[size - 1]  = toSafeInt(newCount, t);
            volumes[size - 1] += dataResult.getDataVolume();
            return;
        }

        // New bucket — append at end.
        ensureCapacity(size + 1);
        times[size]   = t;
        counts[size]  = toSafeInt(dataResult.getCount(), t);
        volumes[size] = dataResult.getDataVolume();
        size++;
    }

    @Override
    public void setPreparedDataResults(List<SimpleLogDataStreamResult> list) {
        // The columnar wrappers do not store a List. A caller that has one must
        // iterate & append explicitly.
        throw new UnsupportedOperationException(
            "ColumnarTimePreparedDataWrapper does not support setPreparedDataResults. "
                + "Use addPreparedDataResult() or addOrMergeDataResult().");
    }

    @Override
    public SimpleLogDataStreamResult getPreparedLastDataResult() {
        if (size == 0) {
            return null;
        }
        final int last = size - 1;
        // A fresh object is built from the tail slot, so changing it does not alter the stored
        // columns.
        final SimpleLogDataStreamResult r = new SimpleLogDataStreamResult();
        r.setTime(times[last]);
        r.setCount(counts[last]);
        r.setDataVolume(volumes[last]);
        return r;
    }

    /**
     * The view reads the wrapper's fields on every call, so later additions and merges are visible
     * through an already returned view.
     */
    @Override
    public List<SimpleLogDataStreamResult> getPreparedDataResults() {
        // Returns a lazy view over the columnar slots — O(1).
        // Consumers iterate exactly like a normal List; each get(i) materializes one
        // SimpleLogDataStreamResult on demand.
        return new ColumnarListView();
    }

    /**
     * Returns {@code true} when the wrapper holds no data slots.
     */
    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Returns the number of data slots currently stored in the wrapper.
     */
    public int slotCount() {
        return size;
    }

    // --- merge ---------------------------------------------------------------

    /**
     * Merges {@code incoming}'s data into this wrapper, aligning buckets by time.
     *
     * <ul>
     *   <li>An empty target takes a straight copy of the incoming slots.</li>
     *   <li>When {@code incoming} contains exactly one bucket equal to or strictly
     *       after our tail, it is accumulated or appended in O(1).</li>
     *   <li>Otherwise both sorted runs are combined in a single pass.</li>
     * </ul>
     */
    @Override
    public void merge(TimePreparedDataWrapper<SimpleLogDataStreamResult> incoming) {
        if (incoming == null) {
            return;
        }
        // Merging with itself is ignored, so no slot is counted twice.
        if (incoming == (Object) this) {
            return;
        }

        // Columnar → columnar fast path.
        if (incoming instanceof ColumnarTimePreparedDataWrapper col) {
            if (col.size == 0) {
                return;
            }
            if (size == 0) {
                // Empty target: straight copy.
                ensureCapacity(col.size);
                System.arraycopy(col.times,   0, times,   0, col.size);
                System.arraycopy(col.counts,  0, counts,  0, col.size);
                System.arraycopy(col.volumes, 0, volumes, 0, col.size);
                size = col.size;
                return;
            }
            // Tail-optimized path: one incoming slot at or past our tail
            if (col.size == 1) {
                final long inT = col.times[0];
                if (times[size - 1] == inT) {
                    // Same bucket — accumulate in place.
                    final long newCount = (long) counts[size - 1] + col.counts[0];
                    counts[size - 1]  = toSafeInt(newCount, inT);
                    volumes[size - 1] += col.volumes[0];
                    return;
                }
                if (times[size - 1] < inT) {
                    // Strictly after our tail — O(1) append.
                    ensureCapacity(size + 1);
                    times[size]   = col.times[0];
                    // Counts from another columnar wrapper were already clamped when they were
                    // stored, so they are copied without toSafeInt.
                    counts[size]  = col.counts[0];
                    volumes[size] = col.volumes[0];
                    size++;
                    return;
                }
            }
            mergeColumnar(col.times, col.counts, col.volumes, col.size);
            return;
        }

        // Other wrapper types are read through their list, whose entries must be ascending by
        // time, as mergeColumnar requires.
        final List<SimpleLogDataStreamResult> src = incoming.getPreparedDataResults();
        if (src == null || src.isEmpty()) {
            return;
        }

        // Source → columnar: we stage the source into local arrays, then merge.
        if (size == 0) {
            // Empty target: straight copy, skipping null entries
            ensureCapacity(src.size());
            for (SimpleLogDataStreamResult r : src) {
                if (r == null) {
                    continue;
                }
                times[size]   = r.getTime();
                counts[size]  = toSafeInt(r.getCount(), r.getTime());
                volumes[size] = r.getDataVolume();
                size++;
            }
            return;
        }

        // Single-slot source tail-optimized path
        if (src.size() == 1) {
            final SimpleLogDataStreamResult inR = src.get(0);
            if (inR == null) {
                return;
            }
            final long inT = inR.getTime();
            if (times[size - 1] == inT) {
                final long newCount = counts[size - 1] + inR.getCount();
                counts[size - 1]  = toSafeInt(newCount, inT);
                volumes[size - 1] += inR.getDataVolume();
                return;
            }
            if (times[size - 1] < inT) {
                ensureCapacity(size + 1);
                times[size]   = inT;
                counts[size]  = toSafeInt(inR.getCount(), inT);
                volumes[size] = inR.getDataVolume();
                size++;
                return;
            }
        }

        // Generic path
        final int n = src.size();
        final long[] inTimes   = new long[n];
        final int[]  inCounts  = new int[n];
        final long[] inVolumes = new long[n];
        int ni = 0;
        for (SimpleLogDataStreamResult r : src) {
            if (r == null) {
                continue;
            }
            inTimes[ni]   = r.getTime();
            inCounts[ni]  = toSafeInt(r.getCount(), r.getTime());
            inVolumes[ni] = r.getDataVolume();
            ni++;
        }
        if (ni == 0) {
            return;
        }
        mergeColumnar(inTimes, inCounts, inVolumes, ni);
    }

    // --- clone ---------------------------------------------------------------

    @Override
    public ColumnarTimePreparedDataWrapper clone() throws CloneNotSupportedException {
        // super.clone copies field references, so each column is replaced with its own copy
        // trimmed to size. The inherited preparedDataResults reference is cleared so the clone
        // does not share it.
        final ColumnarTimePreparedDataWrapper c = (ColumnarTimePreparedDataWrapper) super.clone();
        c.times   = Arrays.copyOf(this.times,   this.size);
        c.counts  = Arrays.copyOf(this.counts,  this.size);
        c.volumes = Arrays.copyOf(this.volumes, this.size);
        c.size    = this.size;
        c.preparedDataResults = null;
        return c;
    }

    // --- memory management ---------------------------------------------------

    /**
     * Shrinks internal arrays to exactly match the current size.
     * Useful after building via many {@code addOrMergeDataResult()} calls.
     */
    public void trimToSize() {
        // After trimming, the next append goes through ensureCapacity, which adds 64 spare slots
        // again. With size 0 the arrays become empty.
        if (times.length > size) {
            times   = Arrays.copyOf(times,   size);
            counts  = Arrays.copyOf(counts,  size);
            volumes = Arrays.copyOf(volumes, size);
        }
    }

    /**
     * Memory accounting for this columnar wrapper.
     */
    @Override
    public long getMemorySize() {
        // Counts only used slots at 20 bytes each (8-byte time, 4-byte count, 8-byte volume), not
        // spare capacity. For example, 100 slots give 72 + 16 + 4 + 2000 = 2092.
        final long sizeOfRefs = 72L;
        final int  sizeOfInt  = 4;
        return sizeOfRefs
            + 16
            + sizeOfInt                  // field 'size'
            + size * 20L;                // 3 primitive long[]/int[] columns
    }

    // --- internals -----------------------------------------------------------

    private void ensureCapacity(int needed) {
        // Growth is additive, not doubling: with length 96, a request for 97 gives 161. Requests
        // past MAX_ARRAY_SIZE throw OutOfMemoryError before anything is allocated.
        if (needed <= times.length) {
            return;
        }
        if (needed > MAX_ARRAY_SIZE) {
            throw new OutOfMemoryError(
                "ColumnarTimePreparedDataWrapper: requested capacity " + needed
                    + " exceeds maximum " + MAX_ARRAY_SIZE);
        }
        int newCap = (needed > MAX_ARRAY_SIZE - GROWTH_INCREMENT)
            ? MAX_ARRAY_SIZE
            : needed + GROWTH_INCREMENT;
        times   = Arrays.copyOf(times,   newCap);
        counts  = Arrays.copyOf(counts,  newCap);
        volumes = Arrays.copyOf(volumes, newCap);
    }

    private static int toSafeInt(long count, long bucketTime) {
        // A count of Integer.MAX_VALUE - 1 passes through, and anything larger returns
        // Integer.MAX_VALUE. The warning prints only on the first clamp in the JVM, since nothing
        // resets the static flag.
        if (count > COUNT_OVERFLOW_THRESHOLD) {
            if (!countOverflowWarned) {
                countOverflowWarned = true;
                System.err.println("[ColumnarTimePreparedDataWrapper] WARNING: event count "
                    + count + " exceeds int capacity at bucket time " + bucketTime
                    + ". Clamping to Integer.MAX_VALUE. Consider switching counts[] back"
                    + " to long[] for this deployment.");
            }
            return Integer.MAX_VALUE;
        }
        // Negative counts, such as -5, are stored as 0.
        if (count < 0) {
            return 0;
        }
        return (int) count;
    }

    /**
     * Single-pass combined merge of two already-sorted runs; buckets with the
     * same time are accumulated into one slot.
     */
    private void mergeColumnar(long[] inTimes, int[] inCounts, long[] inVolumes, int n) {
        // The arrays are sized for the case where the runs share no times. Each equal-time pair
        // saves one slot, and the result is trimmed to k. Example: [10, 20] merged with [20, 30]
        // fills 3 of 4 slots as [10, 20, 30], with the counts and volumes at 20 summed.
        final int merged = size + n;
        final long[] mT = new long[merged];
        final int[]  mC = new int[merged];
        final long[] mV = new long[merged];
        int i = 0, j = 0, k = 0;
        while (i < size && j < n) {
            final long lt = times[i];
            final long rt = inTimes[j];
            // Each equal time combines only one slot from each run, so a time repeated within a
            // single run stays as separate slots.
            if (lt == rt) {
                mT[k] = lt;
                final long newCount = (long) counts[i] + inCounts[j];
                mC[k] = toSafeInt(newCount, lt);
                mV[k] = volumes[i] + inVolumes[j];
                i++; j++;
            } else if (lt < rt) {
                mT[k] = lt;
                mC[k] = counts[i];
                mV[k] = volumes[i];
                i++;
            } else {
                mT[k] = rt;
                mC[k] = inCounts[j];
                mV[k] = inVolumes[j];
                j++;
            }
            k++;
        }
        // At most one of these tails is non-empty. It is copied unchanged because it is already in
        // order.
        while (i < size) {
            mT[k] = times[i];    mC[k] = counts[i];    mV[k] = volumes[i];
            i++; k++;
        }
        while (j < n) {
            mT[k] = inTimes[j];  mC[k] = inCounts[j];  mV[k] = inVolumes[j];
            j++; k++;
        }
        // The new arrays replace the old ones with no spare capacity, so the next append grows
        // them.
        this.times   = (k == merged) ? mT : Arrays.copyOf(mT, k);
        this.counts  = (k == merged) ? mC : Arrays.copyOf(mC, k);
        this.volumes = (k == merged) ? mV : Arrays.copyOf(mV, k);
        this.size    = k;
    }

    /**
     * Lazy {@link AbstractList} view over the columnar slots. {@code get(i)}
     * boxes one {@link SimpleLogDataStreamResult} on demand; {@code size()} is O(1).
     * Implements the read contract plus remove/removeRange. Add/set are
     * unsupported; callers should use
     * {@link ColumnarTimePreparedDataWrapper#addPreparedDataResult} /
     * {@link ColumnarTimePreparedDataWrapper#addOrMergeDataResult}.
     */
    private final class ColumnarListView extends AbstractList<SimpleLogDataStreamResult> {

        @Override
        public SimpleLogDataStreamResult get(int index) {
            checkIndex(index);
            // Each call builds a new object, so repeated calls for one index return distinct
            // instances, and edits to them are not stored.
            SimpleLogDataStreamResult r = new SimpleLogDataStreamResult();
            r.setTime(times[index]);
            r.setCount(counts[index]);
            r.setDataVolume(volumes[index]);
            return r;
        }

        @Override
        public int size() {
            return ColumnarTimePreparedDataWrapper.this.size;
        }

        @Override
        public SimpleLogDataStreamResult remove(int index) {
            checkIndex(index);
            SimpleLogDataStreamResult removed = get(index);
            // Shifts every slot after index one place left. The old last slot stays in the arrays
            // beyond size.
            shiftLeft(index + 1, index, ColumnarTimePreparedDataWrapper.this.size - index - 1);
            ColumnarTimePreparedDataWrapper.this.size--;
            // Bumps AbstractList's modCount so that open iterators over this view detect the
            // change.
            this.modCount++;
            return removed;
        }

        @Override
        protected void removeRange(int fromIndex, int toIndex) {
            // AbstractList.clear calls removeRange(0, size()), so clearing the view empties the
            // wrapper.
            if (fromIndex < 0 || toIndex > ColumnarTimePreparedDataWrapper.this.size
                || fromIndex > toIndex) {
                throw new IndexOutOfBoundsException(
                    "removeRange: fromIndex=" + fromIndex + " toIndex=" + toIndex
                        + " size=" + ColumnarTimePreparedDataWrapper.this.size);
            }
            if (fromIndex == toIndex) {
                return;
            }
            // moved is the number of slots from toIndex onward. For example, size 10 with range
            // [2, 5) moves 5 slots from index 5 to index 2 and leaves size 7.
            final int moved = ColumnarTimePreparedDataWrapper.this.size - toIndex;
            if (moved > 0) {
                shiftLeft(toIndex, fromIndex, moved);
            }
            ColumnarTimePreparedDataWrapper.this.size -= (toIndex - fromIndex);
            this.modCount++;
        }

        private void checkIndex(int index) {
            if (index < 0 || index >= ColumnarTimePreparedDataWrapper.this.size) {
                throw new IndexOutOfBoundsException(
                    "index=" + index + " size=" + ColumnarTimePreparedDataWrapper.this.size);
            }
        }

        /**
         * System.arraycopy copies as if through a temporary array, so the overlapping source and
         * destination within one column shift correctly.
         */
        private void shiftLeft(int srcPos, int destPos, int length) {
            if (length <= 0) {
                return;
            }
            System.arraycopy(ColumnarTimePreparedDataWrapper.this.times,   srcPos,
                ColumnarTimePreparedDataWrapper.this.times,   destPos, length);
            System.arraycopy(ColumnarTimePreparedDataWrapper.this.counts,  srcPos,
                ColumnarTimePreparedDataWrapper.this.counts,  destPos, length);
            System.arraycopy(ColumnarTimePreparedDataWrapper.this.volumes, srcPos,
                ColumnarTimePreparedDataWrapper.this.volumes, destPos, length);
        }
    }
}
