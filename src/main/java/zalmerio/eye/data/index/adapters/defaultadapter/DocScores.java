/*
 * Holds one log's document scores, either as a List<DocScore> or as a column-form CompactDocScores
 * that is turned into the list on the first getDocScoresList() call, which then clears the compact
 * form. addDocScores and addDocScoresList append scores, moving compact data across without
 * building lists when both sides are still compact. mergeDocScoresList instead fuses entries of
 * the same segment that touch or overlap, using a TreeMap ordered by segment and start docId.
 * decreaseDocScoresList shrinks a list in place by joining nearby entries, widening the allowed
 * gap from a histogram of gaps. Custom serialization writes columns and reads them back into
 * compact form, so the list is built only when asked for.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import zalmerio.eye.data.source.DataReference;

public class DocScores implements Serializable 
{
	/**
	 * Kept fixed because readObject accepts both the legacy field layout and the column layout of
	 * this same class; a different value would make Java serialization reject existing streams
	 * with InvalidClassException.
	 */
	private static final long serialVersionUID = 2272227622988097169L;
	
	protected String logId;
	
	// Volatile: the lazy materialisation in getDocScoresList() publishes a
	// fully-constructed list under a lock; readers that observe a non-null
	// reference must also observe the post-construct content.
	protected volatile List<DocScore> docScoresList = null;
	
	// Scores held in compact (column) form while docScoresList stays null,
	// e.g. after deserialization. The first call to getDocScoresList()
	// materialises the List<DocScore> and clears this field. If nobody ever
	// asks for the list, the List<DocScore> is never constructed.
	protected transient CompactDocScores pendingCompact = null;
	
	/**
	 * Sort key for the merge index: segment first (a null segment sorts before any other), then
	 * start docId. Two entries with the same segment and fromDocId share one key, so a later put
	 * replaces the earlier entry.
	 */
	private record IntervalKey(String segmentId, int docId) implements Comparable< IntervalKey > {
		
		@Override
		public int compareTo( IntervalKey o ) {
			// Example: ("a",50) sorts before ("b",3) because segments decide first; ("a",3) sorts
			// before ("a",50) by docId.
			int sc = compareSegments( this.segmentId, o.segmentId );
			return sc != 0 ? sc :
				Integer.compare( this.docId, o.docId );
		}
		
		private static int compareSegments( String a, String b ) {
			// The reference check returns 0 when both are null or both are the same string, so the
			// null checks below only see one null side.
			if (a == b) return 0;
			if (a == null) return -1;
			if (b == null) return 1;
			return a.compareTo( b );
		}
	}
	
	public DocScores( String logId ) {
		this.logId = logId;
	}

	public DocScores( String logId, List<DocScore> docScoresList ) {
		this.logId = logId;
		this.docScoresList = docScoresList;
	}
	
	/**
	 * Scores stay as the given CompactDocScores, and docScoresList is
	 * materialised lazily on the first getDocScoresList() call.
	 */
	public DocScores( String logId, CompactDocScores compact )
	{
		this.logId = logId;
		this.pendingCompact = compact;
	}

	/**
	 * getDocScoresList() runs first so any pending compact form is materialised before appending;
	 * otherwise appended items would sit in a list while the compact scores stayed separate. When
	 * this side is empty, the caller's list reference is adopted as-is, and later additions change
	 * that same list, so it must accept addAll.
	 */
	public synchronized void addDocScoresList( List<DocScore> list )
	{
		if ( list != null ) {
			if ( getDocScoresList() == null ) {
				this.docScoresList = list;
			} else {
				this.docScoresList.addAll( list );
			}
		}
	}
	
	/**
	 * Appends the other object's scores without fusing intervals. The compact fast paths move the
	 * data out of the source and leave it empty, while the list path below leaves the source's
	 * list in place and shares its elements.
	 */
	public synchronized void addDocScores( DocScores docScores ) 
	{
		if ( docScores == null )
			return;
		
		// Fast path: the source is still in compact form. Merge compact
		// data without materialising List<DocScore> on either side.
		if ( docScores.pendingCompact != null && docScores.docScoresList == null )
		{
			if ((this.docScoresList == null) && (this.pendingCompact == null))
			{
				// This side has no list, no compact — adopt the source's
				// compact reference and null the source so subsequent calls
				// on docScores see it as empty.
				this.pendingCompact = docScores.pendingCompact;
				docScores.pendingCompact = null;
				return;
			}
			
			// Reached only when the source is compact and this side has compact data; if this side
			// already has a list, control falls through to the list path.
			if ( (this.pendingCompact != null) && (this.docScoresList == null) )
			{
				// Both compact: concat without per-DocScore allocation.
				this.pendingCompact.addAll( docScores.pendingCompact );
				docScores.pendingCompact = null;
				return;
			}
		}
		
		// At least one side has been materialised. Use the existing
		// List-based path (which materialises this side if needed).
		List<DocScore> list = docScores.getDocScoresList();
		addDocScoresList( list );		
	}
	
	/**
	 * The result is sorted by segment and start docId and stored as a new ArrayList. If the
	 * current list is null or empty, the incoming list reference is adopted unchanged, without
	 * sorting or fusing.
	 */
	public synchronized void mergeDocScoresList( List<DocScore> docScoresListToMerge ) 
	{
		// Synchronised: the method reads the list, builds a new ArrayList
		// and writes it back; the lock guards the whole read-modify-write.
		if (docScoresListToMerge == null || docScoresListToMerge.isEmpty())
			return;

		// Fuse (not just store) adjacent/overlapping DocScore entries that
		// share a segmentId.

		List<DocScore> list = getDocScoresList();
		if (list == null || list.isEmpty()) {
			this.docScoresList = docScoresListToMerge;
			return;
		}

		TreeMap<IntervalKey, DocScore> intervalMap = new TreeMap<>();

		for( DocScore ds: list )
			intervalMap.merge( intervalKey(ds), ds, this::fuseDocScores );

		for( DocScore incoming: docScoresListToMerge ) {
			mergeOneEntry( incoming, intervalMap );
		}

		this.docScoresList = new ArrayList<>( intervalMap.values() );
	}

	/**
	 * Example in segment A with entries 10–20 and 25–30 and incoming 21–24: the floor 10–20
	 * touches (20+1 ≥ 21) and becomes the target; the ceiling 25–30 also touches (25−1 ≤ 24), so
	 * it is removed and incoming is extended to 21–30; the floor is then fused into 10–30, and the
	 * loop keeps absorbing later entries that touch.
	 */
	private void mergeOneEntry( DocScore incoming, TreeMap<IntervalKey, DocScore> intervalMap ) {
		String incomingSeg = incoming.getSegmentId();
		int    inFrom      = incoming.getFromDocId();
		int    inTo        = incoming.getToDocId();
		IntervalKey inKey = intervalKey( incoming );

		DocScore mergeTarget = null;
		IntervalKey mergeKey = null;

		// Check the floor neighbour (greatest key <= incomingKey): does it touch
		// or overlap the incoming interval?
		IntervalKey floorKey = intervalMap.floorKey( inKey );

		if( floorKey!=null ) {
			DocScore c = intervalMap.get( floorKey );

			// The ±1 makes abutting intervals count as touching, so 10–20 followed by 21–24 fuses
			// even though they do not overlap.
			if( sameSegment(c,incomingSeg) && c.getToDocId()+1>=inFrom && c.getFromDocId()-1<=inTo ) {
				mergeTarget = c;
				mergeKey = floorKey;
			}
		}

		// Check the ceiling neighbour (smallest key >= incomingKey), unless it
		// is the entry already chosen as the merge target.
		IntervalKey ceilingKey = intervalMap.ceilingKey( inKey );

		// The ceiling equals the floor key when an existing entry starts at the same docId as
		// incoming; the equals check stops that one entry from being handled twice.
		if( ceilingKey!=null && !ceilingKey.equals(mergeKey) ) {
			DocScore c = intervalMap.get( ceilingKey );

			if( sameSegment(c,incomingSeg) && c.getFromDocId()-1<=inTo && c.getToDocId()+1>=inFrom ) {

				if( mergeTarget==null ) {
					// Floor didn't match — fuse with ceiling directly.
					mergeTarget = c;
					mergeKey = ceilingKey;
				} else {
					// Floor already matched. The ceiling is swallowed by the
					// fused interval — remove it from the index. Keep the
					// widest toDocId by extending the incoming side if needed.
					intervalMap.remove( ceilingKey );

					if( c.getToDocId()>inTo ) {
						incoming = extendRange( incoming, c );
					}
				}
			}
		}

		if( mergeTarget!=null ) {
			// Fuse target <- incoming. Then check the new fused interval
			// against the NEXT neighbour, so a long run of abutting hits
			// collapses left-to-right via chaining.
			intervalMap.remove( mergeKey );
			DocScore merged = fuseDocScores( mergeTarget, incoming );

			// Ends because each pass either breaks or removes one entry from the map; it stops at
			// a segment change or a gap of at least one docId.
			while( true ) {
				IntervalKey nextKey = intervalMap.ceilingKey( intervalKey(merged) );
				if( nextKey==null ) break;

				DocScore next = intervalMap.get( nextKey );
				if( !sameSegment( next, merged.getSegmentId() ) ) break;
				if( next.getFromDocId() > merged.getToDocId()+1 ) break;

				intervalMap.remove( nextKey );
				merged = fuseDocScores( merged, next );
			}

			intervalMap.put( intervalKey(merged), merged );
		}
		else {
			// Nothing of the same segment touches the incoming interval, so it is stored as a
			// separate entry.
			intervalMap.put( inKey, incoming );
		}
	}

	/**
	 * Takes the start from whichever entry begins earlier and the end from whichever ends later (a
	 * wins ties). Range endpoints are unwrapped to their leaf DocScores so ranges do not nest:
	 * fusing range(10..20) with 21–30 gives range(leaf 10, leaf 30).
	 */
	private DocScore fuseDocScores( DocScore a, DocScore b ) {
		DocScore from = a.getFromDocId()<=b.getFromDocId() ? a : b;
		DocScore to   = a.getToDocId()>=b.getToDocId()     ? a : b;

		DocScore fl = from instanceof DocScoreRange r && r.getFrom()!=null ? r.getFrom() : from;
		DocScore tl = to   instanceof DocScoreRange r && r.getTo()  !=null ? r.getTo()   : to;

		return new DocScoreRange( fl, tl );
	}

	/**
	 * Used when the ceiling neighbour reaches further than incoming, so the fused interval keeps
	 * the ceiling's end rather than the shorter incoming end.
	 */
	private DocScore extendRange( DocScore base, DocScore ext ) {
		// Build a fresh DocScoreRange spanning base.from -> ext.to.
		DocScore f = base instanceof DocScoreRange r ? r.getFrom() : base;
		DocScore t = ext  instanceof DocScoreRange r && r.getTo()!=null ? r.getTo() : ext;

		return new DocScoreRange( f, t );
	}

	private static IntervalKey intervalKey( DocScore ds ) {
		return new IntervalKey( ds.getSegmentId(), ds.getFromDocId() );
	}

	private static boolean sameSegment( DocScore ds, String seg ) {
		return Objects.equals( ds.getSegmentId(), seg );		
	}
	
	/**
	 * The list is compacted in place, and the field receives the returned list, which is the same
	 * object when any work was done.
	 */
	public void decreaseDocScoresList( int maxResults, int ignoreLastNum ) {
		docScoresList = decreaseDocScoresList(getDocScoresList(), maxResults, ignoreLastNum);
	}
	
	// joins nearby docscores, widening the allowed gap until the list holds at most maxResults entries
	public List< DocScore > decreaseDocScoresList( List< DocScore > list, int maxResults, int ignoreLastNum ) {

		if (list!=null && list.size()>maxResults ) {
			TreeMap< Integer, Integer > histogram = new TreeMap< Integer, Integer >();
			
			list = decreaseDocScoresList( list, 1, ignoreLastNum, histogram );
			
			if( list.size()>maxResults ) {
			
				int maxDiff = 1;							
				int len = list.size();
				
				for( Map.Entry< Integer, Integer > e: histogram.entrySet() ) {
					maxDiff = e.getKey();
					len = len-e.getValue();
					if (len<=maxResults)
						break;
				}
								
				// A maxDiff of 1 was already applied in the first pass, so a second pass would
				// change nothing.
				if (maxDiff>1)
					list = decreaseDocScoresList( list, maxDiff, ignoreLastNum, new TreeMap< Integer, Integer >() );

				return list;
			}

			return list;
		}
		
		return list;
	}
	
	// join only those docscores that have specified or less diff between them
	public List< DocScore > decreaseDocScoresList( List< DocScore > list, long maxDiff, int ignoreLastNum, Map< Integer, Integer > longMap ) 
	{
		if( list==null || list.isEmpty() )
			return list;

		int size = list.size();
		int limit = size-ignoreLastNum; // [limit;size) are the last docScores to be ignored
		int writeIdx = 0;

		DocScore prev = null;

		for( int ri=0; ri<size; ri++ ) 
		{
			DocScore doc = list.get(ri);

			if( ri>=limit ) {
				// Tail passthrough: flush any pending prev, then write current as-is.
				if( prev!=null ) {
					list.set(writeIdx++, prev);
					prev = null;
				}
				list.set(writeIdx++, doc);
				continue;
			}

			if (prev != null) 
			{
				if (Objects.equals(doc.getSegmentId(), prev.getSegmentId())) 
				{
					// Counts the docIds strictly between the two entries: prev ending at 20 and
					// doc starting at 22 gives 1, abutting gives 0, and overlap gives a negative
					// value, which always joins.
					int diff = doc.getFromDocId() - prev.getToDocId() - 1;

					boolean merge = (diff <= maxDiff);

					if (!merge)
						longMap.merge(diff, 1, Integer::sum);

					if (merge) {
						// A range already in the list is changed in place through setTo rather
						// than copied.
						if (doc.getToDocId() < prev.getToDocId())
							continue;
						if (prev instanceof DocScoreRange r) {
							r.setTo(doc instanceof DocScoreRange dr && dr.getTo()!=null ? dr.getTo() : doc);
						} else {
							DocScoreRange r = new DocScoreRange(prev, null);
							r.setTo(doc instanceof DocScoreRange dr && dr.getTo()!=null ? dr.getTo() : doc);
							prev = r;
						}
						continue;
					}
				}

				// The segment changed or the gap was too wide, so the pending entry is final and
				// gets written.
				list.set(writeIdx++, prev);
			}

			prev = doc;
		}

		if( prev!=null ) {
			list.set(writeIdx++, prev);
		}

		// Drop the (size - writeIdx) trailing slots left after compaction.
		if( writeIdx<size )
			list.subList( writeIdx, size ).clear();

		return list;
	}

	// Getters & Setters
	
	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	/**
	 * Returns the materialised list, building it from the compact form
	 * on first call and clearing {@code pendingCompact}.
	 *
	 * <p>Materialisation runs inside a lock so concurrent first-readers
	 * don't both build the list. The field is {@code volatile}, so
	 * fast-path reads observe the published state without additional
	 * synchronization.
	 */
	public List<DocScore> getDocScoresList()
	{
		if( docScoresList==null )
		{
			synchronized( this )
			{
				// Re-check inside the lock: another thread that was
				// waiting at the monitor entry may have materialised
				// the list while we were blocked.
				if( docScoresList==null && pendingCompact!=null )
				{
					// The list is published before the compact form is cleared, so
					// getDocScoresSize, which checks the list first, never sees both as absent
					// during materialisation.
					docScoresList = pendingCompact.toDocScoreList();
					pendingCompact = null;
				}
			}
		}
		return docScoresList;
	}
	
	/**
	 * Setter companion to {@link #getDocScoresList()}. Overrides any
	 * pending compact form with the supplied list.
	 */
	public void setDocScoresList(List<DocScore> list)
	{
		this.docScoresList = list;
		this.pendingCompact = null;
	}
	
	/**
	 * Cheap size accessor that does NOT materialise the compact form.
	 */
	public int getDocScoresSize()
	{
		// The list wins when both are set, matching getDocScoresList, which never rebuilds once a
		// list exists.
		if( docScoresList!=null )
			return docScoresList.size();
		if( pendingCompact!=null )
			return pendingCompact.size();
		return 0;
	}
	
	
	// ------------------------------------------------------------------
	// Custom Java serialization.
	//
	// On the wire:
	//   - #0  String logId
	//   - #1  Object  docScoresList  = null        (legacy shape)
	//   - #2  int     _v             = 2           (version marker)
	//   - #3+ int n, then compact arrays iff n > 0
	//
	// writeObject takes its snapshot of the list under a lock on `this`.
	// readObject builds the compact directly — no intermediate
	// ArrayList<DocScore>.
	// ------------------------------------------------------------------
	private int _v = 0;
	/**
	 * Written as the _v field so readObject can tell the column layout from legacy streams;
	 * streams that lack _v read it back as the default 0.
	 */
	private static final int SERIAL_V2 = 2;
	
	/**
	 * The snapshot is copied under the lock so concurrent appends cannot change the arrays while
	 * they are built. Writing materialises a pending compact form. docScoresList is always written
	 * as null, and the scores follow as parallel arrays.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		List<DocScore> snapshot;
		synchronized( this )
		{
			List<DocScore> live = getDocScoresList();
			snapshot = (live==null || live.isEmpty())
				? Collections.emptyList()
				: new ArrayList<>( live );
		}
		
		ObjectOutputStream.PutField pf = out.putFields();
		pf.put( "logId",         logId );
		pf.put( "docScoresList", null );
		pf.put( "_v",            SERIAL_V2 );
		out.writeFields();
		
		// An empty or null list writes only a zero count; reading that back leaves both forms
		// null, so getDocScoresList() returns null, not an empty list.
		int size = snapshot.size();
		out.writeInt( size );
		if( size==0 )
			return;
		
		int[] fromDocId = new int[size];
		int[] toDocId = new int[size];
		float[] score = new float[size];
		long[] frequency = new long[size];
		long[] startTime = new long[size];
		long[] endTime = new long[size];
		String[] segments = new String[size];
		DataReference[] startRefs = new DataReference[size];
		DataReference[] endRefs = new DataReference[size];
		
		for( int i=0; i<size; i++ )
		{
			DocScore ds = snapshot.get( i );
			fromDocId[i] = ds.getFromDocId();
			toDocId[i] = ds.getToDocId();
			score[i] = ds.getScore();
			frequency[i] = ds.getFrequency();
			startTime[i] = ds.getStartTime();
			endTime[i] = ds.getEndTime();
			segments[i] = ds.getSegmentId();
			startRefs[i] = ds.getStartRef();
			endRefs[i] = ds.getEndRef();
		}
		
		// This array order is the read order in readObject; the two must stay identical.
		out.writeObject( segments );
		out.writeObject( fromDocId );
		out.writeObject( toDocId );
		out.writeObject( score );
		out.writeObject( frequency );
		out.writeObject( startTime );
		out.writeObject( endTime );
		out.writeObject( startRefs );
		out.writeObject( endRefs );
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		ObjectInputStream.GetField gf = in.readFields();
		this.logId = (String)gf.get( "logId", null );
		
		int version = gf.get( "_v", 0 );
		
		// Strict-by-version dispatch: only the two known shapes are accepted;
		// anything else fails fast with an "upgrade required" error.
		
		// v0 (legacy): the list was written as a regular field.
		if( version==0 )
		{
			// Legacy streams carry the list itself as a field, so no compact form is created.
			this.docScoresList = (List<DocScore>)gf.get( "docScoresList", null );
			this.pendingCompact = null;
			this._v = SERIAL_V2;
			return;
		}
		
		if( version!=SERIAL_V2 )
		{
			throw new InvalidObjectException(
				"DocScores: unknown serial version " + version
					+ " — this build only understands 0 (legacy) and "
					+ SERIAL_V2 + " (compact). Upgrade required."
			);
		}
		
		// v2: keep scores in the compact form; lazy materialisation runs
		// on the first getDocScoresList() call.
		this.docScoresList = null;
		
		int size = in.readInt();
		if( size==0 )
		{
			this.pendingCompact = null;
			return;
		}
		// A negative count cannot come from writeObject, so the stream is rejected before any
		// arrays are read.
		if( size<0 )
			throw new StreamCorruptedException( "DocScores: negative compact size " + size );
		
		String[] segments = (String[])in.readObject();
		int[] fromDocId = (int[])in.readObject();
		int[] toDocId = (int[])in.readObject();
		float[] score = (float[])in.readObject();
		long[] frequency = (long[])in.readObject();
		long[] startTime = (long[])in.readObject();
		long[] endTime = (long[])in.readObject();
		DataReference[] startRefs = (DataReference[])in.readObject();
		DataReference[] endRefs = (DataReference[])in.readObject();
		
		// Every array must match the count before the loop below indexes them; a shorter array
		// would otherwise fail part-way through building the compact form.
		if( segments.length!=size
			|| fromDocId.length!=size
			|| toDocId.length!=size
			|| score.length!=size
			|| frequency.length!=size
			|| startTime.length!=size
			|| endTime.length!=size
			|| startRefs.length!=size
			|| endRefs.length!=size )
		{
			throw new StreamCorruptedException(
				"DocScores: compact array length mismatch, expected "
					+ size + ", got segments=" + segments.length
					+ " fromDocId=" + fromDocId.length
			);
		}
		
		// Sized to the known count up front, then filled through addRaw, so no DocScore objects
		// are created until the list is first requested.
		CompactDocScores compact = new CompactDocScores( size );
		for( int i=0; i<size; i++ )
		{
			compact.addRaw(
				segments[i],
				fromDocId[i], toDocId[i],
				score[i],
				frequency[i],
				startTime[i], endTime[i],
				startRefs[i], endRefs[i]
			);
		}
		
		// Leave pendingCompact populated; getDocScoresList() materialises.
		this.pendingCompact = compact;
	}
	
	/**
	 * Called by Java serialization when the stream holds no data for this class. Unlike an empty
	 * version-2 read, this starts with an empty mutable list rather than null.
	 */
	private void readObjectNoData() throws InvalidObjectException
	{
		// No data for this class in the stream: start out empty.
		this.logId = null;
		this.docScoresList = new ArrayList<>( 0 );
		this.pendingCompact = null;
		this._v = SERIAL_V2;
	}
}
