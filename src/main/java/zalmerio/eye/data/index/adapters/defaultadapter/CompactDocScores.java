package zalmerio.eye.data.index.adapters.defaultadapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import zalmerio.eye.data.source.DataReference;

/**
 * Column-oriented (SOA) container for {@link DocScore} entries.
 * <p>
 * Instead of storing individual {@link DocScore} objects, this class stores the 9 data fields
 * of every entry in parallel arrays.
 */
public final class CompactDocScores {

    /* ---------------------------------------------------------------------
     *  Column arrays  (one slot per DocScore / DocScoreRange)
     * --------------------------------------------------------------------- */
    private int[]    fromDocId;
    private int[]    toDocId;
    private float[]  score;
    private int[]    segIdx;      // index into segmentTable
    private long[]   frequency;
    private long[]   startTime;
    private long[]   endTime;
    private DataReference[] startRef;   // null = no ref
    private DataReference[] endRef;     // null = no ref

    /**
     * Number of used slots; all column arrays share one length, and only slots below size hold
     * valid entries.
     */
    private int size;

    /* ---------------------------------------------------------------------
     *  Segment-name interning
     * --------------------------------------------------------------------- */
    private String[] segmentTable;
    /**
     * Maps a segment id to its position in segmentTable; a null segment id is a valid key, since
     * HashMap accepts null.
     */
    private final HashMap<String, Integer> segmentIndex;
    /**
     * Number of filled slots in segmentTable, which grows by doubling independently of the column
     * arrays.
     */
    private int segmentCount;

    /* ---------------------------------------------------------------------
     *  Construction
     * --------------------------------------------------------------------- */

    public CompactDocScores(int initialCapacity) {
        // A floor of 4 ensures the doubling in grow never starts from zero capacity.
        int cap = Math.max(initialCapacity, 4);
        fromDocId  = new int[cap];
        toDocId    = new int[cap];
        score      = new float[cap];
        segIdx     = new int[cap];
        frequency  = new long[cap];
        startTime  = new long[cap];
        endTime    = new long[cap];
        startRef   = new DataReference[cap];
        endRef     = new DataReference[cap];
        segmentTable = new String[8]; // small initial
        segmentIndex = new HashMap<>();
        size = 0;
        segmentCount = 0;
    }

    /* ---------------------------------------------------------------------
     *  Appending
     * --------------------------------------------------------------------- */

    public void addOrMerge(String segmentId, int docId, float score,
                           long frequency, long startTime, boolean canMerge,
                           DataReference startRef, DataReference endRef) {
        // Merging only ever looks at the last entry, so runs must arrive in ascending document
        // order; e.g. docs 7, 8 and 9 in segment S with canMerge become one range 7 to 9, while 7
        // then 9 stay two entries.
        if (canMerge && size > 0) {
            int last = size - 1;
            String lastSeg = segmentTable[segIdx[last]];
            boolean sameSegment = (segmentId == null ? lastSeg == null : segmentId.equals(lastSeg));
            if (sameSegment && toDocId[last] == docId - 1) {
                // Extend the existing range
                toDocId[last] = docId;
                // On a merge, the score, frequency, start time and start reference of the first
                // document are kept; only the end reference is replaced, and only when a new one
                // is given.
                if (endRef != null) this.endRef[last] = endRef;
                return;
            }
        }

        ensureCapacity();
        int i = size++;
        fromDocId[i]  = docId;
        toDocId[i]    = docId;
        this.score[i] = score;
        segIdx[i]     = internSegment(segmentId);
        this.frequency[i] = frequency;
        this.startTime[i] = startTime;
        // A new entry has no end time yet (-1); updateLastEndTime can set it afterwards.
        this.endTime[i]   = -1L;
        this.startRef[i]  = startRef;
        this.endRef[i]    = endRef;
    }

    /**
     * Copies every field as it is, without merging, including the DocScore's own from and to ids,
     * so a range keeps its range.
     */
    public void add(DocScore docScore) {
        ensureCapacity();
        int i = size++;
        fromDocId[i]  = docScore.getFromDocId();
        toDocId[i]    = docScore.getToDocId();
        score[i]      = docScore.getScore();
        segIdx[i]     = internSegment(docScore.getSegmentId());
        frequency[i]  = docScore.getFrequency();
        startTime[i]  = docScore.getStartTime();
        endTime[i]    = docScore.getEndTime();
        startRef[i]   = docScore.getStartRef();
        endRef[i]     = docScore.getEndRef();
    }

    public void addAll(CompactDocScores other) {
        if (other == null || other.size == 0) return;
        ensureCapacity(other.size);
        for (int j = 0; j < other.size; j++) {
            int i = size++;
            fromDocId[i]  = other.fromDocId[j];
            toDocId[i]    = other.toDocId[j];
            score[i]      = other.score[j];
            // Segment indexes are local to each instance, so the other instance's index is turned
            // back into its name and re-interned here.
            segIdx[i]     = internSegment(other.segmentTable[other.segIdx[j]]);
            frequency[i]  = other.frequency[j];
            startTime[i]  = other.startTime[j];
            endTime[i]    = other.endTime[j];
            startRef[i]   = other.startRef[j];
            endRef[i]     = other.endRef[j];
        }
    }

    /* ---------------------------------------------------------------------
     *  Accessors
     * --------------------------------------------------------------------- */

    public int size() { return size; }

    /**
     * For a range entry this is the start of the range; isSingleDoc tells whether a range is
     * stored.
     */
    public int getDocId(int index) { return fromDocId[index]; }

    public float getScore(int index) { return score[index]; }

    public long getFrequency(int index) { return frequency[index]; }

    public long getStartTime(int index) { return startTime[index]; }

    public String getSegment(int index) { return segmentTable[segIdx[index]]; }

    public boolean isSingleDoc(int index) { return fromDocId[index] == toDocId[index]; }

    /* ---------------------------------------------------------------------
     *  Sorting — (segmentId ASC, fromDocId ASC)
     * --------------------------------------------------------------------- */

    /**
     * Check whether the arrays are already sorted by (segmentId, fromDocId).
     */
    public boolean isSortedBySegmentAndDocId() {
        // Comparing adjacent pairs is enough for a single pass to decide, with null segments
        // ordered first, as in compareSegmentNames.
        for (int i = 1; i < size; i++) {
            int sc = compareSegmentNames(segmentTable[segIdx[i - 1]], segmentTable[segIdx[i]]);
            if (sc > 0) return false;           // segment out of order
            if (sc == 0 && fromDocId[i] < fromDocId[i - 1]) return false; // docId out of order
        }
        return true;
    }

    /**
     * Sort all column arrays by (segmentId ASC, docId ASC).
     */
    public void sortBySegmentAndDocId() {
        if (size <= 1) return;

        // Build index array, sort it, then apply permutation in-place
        Integer[] perm = new Integer[size];
        // Starts as the identity permutation; after sorting, perm[i] is the old slot whose entry
        // belongs at slot i. Boxed Integer is needed because a comparator sort takes objects.
        for (int i = 0; i < size; i++) perm[i] = i;

        // Arrays.sort on objects is stable, so entries with equal segment and document id keep
        // their relative order.
        Arrays.sort(perm, (a, b) -> {
            int sc = compareSegmentNames(segmentTable[segIdx[a]], segmentTable[segIdx[b]]);
            return sc != 0 ? sc : Integer.compare(fromDocId[a], fromDocId[b]);
        });

        // Reorder all column arrays using the permutation.
        // Each new position reads from the source position specified by perm.
        // Use cycle-following from perm to avoid extra full-size temp arrays.

        boolean[] done = new boolean[size];
        // Worked cycle: perm = [2,0,1] means slot 0 takes old 2, slot 1 takes old 0 and slot 2
        // takes old 1; starting at 0, old 0 is saved, slot 0 gets slot 2, slot 2 gets slot 1, then
        // perm[1] is 0, so the saved old 0 lands in slot 1.
        for (int start = 0; start < size; start++) {
            // Skips slots already filled by an earlier cycle or already in their final position.
            if (done[start] || perm[start] == start) {
                done[start] = true;
                continue;
            }
            // Save the value that will be overwritten
            int sv_from  = fromDocId[start];
            int sv_to    = toDocId[start];
            float sv_score = score[start];
            int sv_seg   = segIdx[start];
            long sv_freq = frequency[start];
            long sv_st   = startTime[start];
            long sv_end  = endTime[start];
            DataReference sv_sRef = startRef[start];
            DataReference sv_eRef = endRef[start];

            int j = start;
            // Each step pulls the source slot into j and then moves on to that source, which is
            // now free to overwrite; the loop stops at the slot whose source is start, whose old
            // data sits in the saved variables.
            while (perm[j] != start) {
                int k = perm[j];
                fromDocId[j]  = fromDocId[k];
                toDocId[j]    = toDocId[k];
                score[j]      = score[k];
                segIdx[j]     = segIdx[k];
                frequency[j]  = frequency[k];
                startTime[j]  = startTime[k];
                endTime[j]    = endTime[k];
                startRef[j]   = startRef[k];
                endRef[j]     = endRef[k];
                done[j] = true;
                j = k;
            }
            // Place the saved value
            fromDocId[j]  = sv_from;
            toDocId[j]    = sv_to;
            score[j]      = sv_score;
            segIdx[j]     = sv_seg;
            frequency[j]  = sv_freq;
            startTime[j]  = sv_st;
            endTime[j]    = sv_end;
            startRef[j]   = sv_sRef;
            endRef[j]     = sv_eRef;
            done[j] = true;
        }
    }

    /* ---------------------------------------------------------------------
     *  Update-last
     * --------------------------------------------------------------------- */

    public void updateLastEndTime(long endTime) {
        // Affects only the most recently added entry, which is how an entry made by addOrMerge
        // gets its end time; does nothing when empty.
        if (size > 0) this.endTime[size - 1] = endTime;
    }

    private static int compareSegmentNames(String a, String b) {
        // Reference equality covers two nulls and the same string object; null sorts before any
        // name.
        if (a == b) return 0;
        if (a == null) return -1;
        if (b == null) return 1;
        return a.compareTo(b);
    }

    /* ---------------------------------------------------------------------
     *  Clear
     * --------------------------------------------------------------------- */

    public void clear() {
        // Primitive columns and capacity are kept and only size is reset, since slots at or past
        // size are never read; the used part of segmentTable is nulled after the index map is
        // cleared.
        int oldSegmentCount = segmentCount;
        // Null out obj ref arrays for GC, keep primitive arrays allocated
        Arrays.fill(startRef, 0, size, null);
        Arrays.fill(endRef, 0, size, null);
        size = 0;
        segmentCount = 0;
        segmentIndex.clear();
        // Clear only the used portion of segmentTable
        Arrays.fill(segmentTable, 0, Math.min(oldSegmentCount, segmentTable.length), null);
    }

    /* ---------------------------------------------------------------------
     *  Conversion to List<DocScore>
     * --------------------------------------------------------------------- */

    /**
     * Materialize all entries back into a list of {@link DocScore} / {@link DocScoreRange}.
     */
    public List<DocScore> toDocScoreList() {
        List<DocScore> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            String seg = segmentTable[segIdx[i]];
            DocScore ds;
            // Equal from and to ids mean a single document; otherwise the entry is rebuilt as a
            // range whose two endpoint DocScores share its score, frequency and start time, with
            // the end time on the to side.
            if (fromDocId[i] == toDocId[i]) {
                // Single document
                ds = new DocScore(null, seg, fromDocId[i], score[i], frequency[i], startTime[i]);
                ds.setEndTime(endTime[i]);
            } else {
                // Range — reconstruct as DocScoreRange
                DocScore from = new DocScore(null, seg, fromDocId[i], score[i], frequency[i], startTime[i]);
                DocScore to   = new DocScore(null, seg, toDocId[i], score[i], frequency[i], startTime[i]);
                to.setEndTime(endTime[i]);
                if (startRef[i] != null) from.setStartRef(startRef[i]);
                if (endRef[i] != null) to.setEndRef(endRef[i]);
                ds = new DocScoreRange(from, to);
            }
            // The references are also set on the returned object itself, for ranges as well as
            // single documents.
            if (startRef[i] != null) ds.setStartRef(startRef[i]);
            if (endRef[i] != null) ds.setEndRef(endRef[i]);
            list.add(ds);
        }
        return list;
    }

    /* ---------------------------------------------------------------------
     *  Internal helpers
     * --------------------------------------------------------------------- */

    private int internSegment(String segmentId) {
        // Returns the existing slot for a known id, or else appends the id, doubling segmentTable
        // when it is full; e.g. with 8 names stored, the ninth grows the table to 16.
        Integer existing = segmentIndex.get(segmentId);
        if (existing != null) return existing;
        if (segmentCount >= segmentTable.length) {
            segmentTable = Arrays.copyOf(segmentTable, segmentTable.length * 2);
        }
        int idx = segmentCount++;
        segmentTable[idx] = segmentId;
        segmentIndex.put(segmentId, idx);
        return idx;
    }

    private void ensureCapacity() {
        // Called before each single append; it doubles all columns only when every slot is in use.
        if (size < fromDocId.length) return;
        grow(fromDocId.length * 2);
    }

    private void ensureCapacity(int additionalCount) {
        int needed = size + additionalCount;
        if (needed <= fromDocId.length) return;
        // Doubles until the total fits; e.g. capacity 4 with size 3 and 10 more entries (13
        // needed) grows to 8 and then to 16.
        int newCap = fromDocId.length * 2;
        while (newCap < needed) newCap *= 2;
        grow(newCap);
    }

    private void grow(int newCap) {
        // All nine columns are regrown together so they keep the same length and slot i stays one
        // entry across them.
        fromDocId  = Arrays.copyOf(fromDocId, newCap);
        toDocId    = Arrays.copyOf(toDocId, newCap);
        score      = Arrays.copyOf(score, newCap);
        segIdx     = Arrays.copyOf(segIdx, newCap);
        frequency  = Arrays.copyOf(frequency, newCap);
        startTime  = Arrays.copyOf(startTime, newCap);
        endTime    = Arrays.copyOf(endTime, newCap);
        startRef   = Arrays.copyOf(startRef, newCap);
        endRef     = Arrays.copyOf(endRef, newCap);
    }

    /* ---------------------------------------------------------------------
     *  Utility
     * --------------------------------------------------------------------- */

    @Override
    public String toString() {
        return "CompactDocScores{size=" + size + ", capacity=" + fromDocId.length
                + ", segments=" + segmentCount + "}";
    }

    /**
     * Add raw fields directly.
     */
    public void addRaw(String segmentId, int fromDocId, int toDocId, float score,
                       long frequency, long startTime, long endTime,
                       DataReference sRef, DataReference eRef) {
        // Unlike addOrMerge, this never merges and stores the end time as given.
        ensureCapacity();
        int i = size++;
        this.fromDocId[i]  = fromDocId;
        this.toDocId[i]    = toDocId;
        this.score[i]      = score;
        this.segIdx[i]     = internSegment(segmentId);
        this.frequency[i]  = frequency;
        this.startTime[i]  = startTime;
        this.endTime[i]    = endTime;
        this.startRef[i]   = sRef;
        this.endRef[i]     = eRef;
    }
}
