/*
 * A log's index made of segments (SegmentIndexSearcher, one Lucene index each). Searches run
 * segment by segment into the per-segment collectors of a MultiSegmentDefaultHitCollector, which
 * are merged back afterwards; the segments' time and reference ranges let a search skip segments
 * outside what it asks for. Its reader joins all segment readers in segment order.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.IndexSearcherWrapper;
import zalmerio.eye.data.index.adapters.defaultadapter.ZalmerioDateTools;
import zalmerio.eye.data.log.store.StoreDataSourceComparator;
import zalmerio.eye.data.log.store.StoreFileDataReference;

public class MultiSegmentIndexSearcher extends IndexSearcherWrapper {
	private static final Logger log = Logger.getLogger(MultiSegmentIndexSearcher.class);

	protected SegmentIndexSearcher[] searchers;
	protected MultiReader reader;

	public MultiSegmentIndexSearcher(SegmentIndexSearcher[] searchers) {
		this.searchers = searchers;
		IndexReader[] readers = new IndexReader[searchers.length];
		for (int i = 0; i < searchers.length; i++) {
			readers[i] = searchers[i].getIndexReader();
		}
		// the segment readers stay owned by their segment searchers
		reader = new MultiReader(readers, false);
	}

	public IndexReader getIndexReader() {
		return reader;
	}

	public SegmentIndexSearcher[] getIndexSearchers() {
		return searchers;
	}

	public SegmentIndexSearcher getIndexSearcher(String segmentId) {
		for (SegmentIndexSearcher searcher : searchers) {
			if (searcher.getSegmentId().equals(segmentId)) {
				return searcher;
			}
		}
		return null;
	}

	/**
	 * A multi-segment collector gets each segment (of its segments to use, all when null) searched
	 * into that segment's child collector; the children are merged into it and its search state
	 * names the segments left out by a cancel. Any other collector searches the joined reader.
	 */
	public void search(Query query, DefaultSearcher.DefaultHitCollector collector, boolean updateResults) throws IOException {
		if (!(collector instanceof DefaultSearcher.MultiSegmentDefaultHitCollector)) {
			collector.setMaxDoc(reader.maxDoc());
			new IndexSearcher(reader).search(query, collector);
			if (updateResults) {
				collector.updateResults();
			}
			return;
		}
		DefaultSearcher.MultiSegmentDefaultHitCollector multiCollector = (DefaultSearcher.MultiSegmentDefaultHitCollector) collector;
		HashSet segmentsToUse = multiCollector.getSegmentsToUse();
		MultiSegmentSearchState searchState = new MultiSegmentSearchState();
		List<DefaultSearcher.DefaultHitCollector> searched = new ArrayList<DefaultSearcher.DefaultHitCollector>();
		for (SegmentIndexSearcher searcher : searchers) {
			String segmentId = searcher.getSegmentId();
			if (segmentsToUse != null && !segmentsToUse.contains(segmentId)) {
				continue;
			}
			DefaultSearcher.DefaultHitCollector segmentCollector = multiCollector.getDefaultHitCollector(segmentId);
			if (segmentCollector == null) {
				continue;
			}
			if (multiCollector.isCanceled()) {
				searchState.getNonCompletedSegments().add(segmentId);
				continue;
			}
			searcher.search(query, segmentCollector, updateResults);
			searched.add(segmentCollector);
		}
		searchState.setCompleted(searchState.getNonCompletedSegments().isEmpty());
		multiCollector.setSearchState(searchState);
		multiCollector.merge(searched.toArray(new DefaultSearcher.DefaultHitCollector[searched.size()]));
	}

	/**
	 * Segments whose time range meets [startTime, endTime]; a segment with an unknown range is
	 * kept. Null (no restriction) when no segment knows its range.
	 */
	public HashSet getSegmentsToUseForDateSearch(long startTime, long endTime) {
		HashSet<String> result = new HashSet<String>();
		boolean anyRange = false;
		for (SegmentIndexSearcher searcher : searchers) {
			long segStart = searcher.getStartTime();
			long segEnd = searcher.getEndTime();
			if (segStart == -1 && segEnd == -1) {
				result.add(searcher.getSegmentId());
				continue;
			}
			anyRange = true;
			if ((endTime <= 0 || segStart == -1 || segStart <= endTime) && (startTime <= 0 || segEnd == -1 || segEnd >= startTime)) {
				result.add(searcher.getSegmentId());
			}
		}
		return anyRange ? result : null;
	}

	/**
	 * The same for a date query "[from TO to]" of date terms; null for any other text.
	 */
	public HashSet getSegmentsToUseForDateSearch(String dateQuery) {
		if (dateQuery == null) {
			return null;
		}
		Matcher m = DefaultSearcher.DATE_FILTER_PATTERN.matcher(dateQuery.trim());
		if (!m.matches()) {
			return null;
		}
		return getSegmentsToUseForDateSearch(ZalmerioDateTools.stringToTime(m.group(1)), ZalmerioDateTools.stringToTime(m.group(2)));
	}

	/**
	 * Segments whose reference range meets [minRef, maxRef] (a null bound is open); a segment with
	 * an unknown range is kept.
	 */
	public HashSet getSegmentsToUseByReference(StoreFileDataReference minRef, StoreFileDataReference maxRef) {
		HashSet<String> result = new HashSet<String>();
		StoreDataSourceComparator comp = StoreDataSourceComparator.DEFAULT_COMP;
		for (SegmentIndexSearcher searcher : searchers) {
			StoreFileDataReference segMin = searcher.getMinRef();
			StoreFileDataReference segMax = searcher.getMaxRef();
			boolean afterMin = minRef == null || segMax == null || comp.compare(segMax, minRef) >= 0;
			boolean beforeMax = maxRef == null || segMin == null || comp.compare(segMin, maxRef) <= 0;
			if (afterMin && beforeMax) {
				result.add(searcher.getSegmentId());
			}
		}
		return result;
	}

	public boolean hasSplitIpTokensSegments() {
		for (SegmentIndexSearcher searcher : searchers) {
			if (searcher.isSplitIpTokens()) {
				return true;
			}
		}
		return false;
	}

	public boolean hasNonOptimizedNullSearchSegments() {
		for (SegmentIndexSearcher searcher : searchers) {
			if (!searcher.isOptimizeNullSearch()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * {first start time, last end time} over the segments that know them; null when none does.
	 */
	public long[] getIndexTimeRange() {
		long start = -1;
		long end = -1;
		for (SegmentIndexSearcher searcher : searchers) {
			long segStart = searcher.getStartTime();
			long segEnd = searcher.getEndTime();
			if (segStart != -1 && (start == -1 || segStart < start)) {
				start = segStart;
			}
			if (segEnd != -1 && segEnd > end) {
				end = segEnd;
			}
		}
		return start == -1 && end == -1 ? null : new long[] {start, end};
	}

	public void close() throws IOException {
		reader.close();
		for (SegmentIndexSearcher searcher : searchers) {
			try {
				searcher.close();
			} catch (IOException e) {
				log.error("Failed to close segment " + searcher.getSegmentId(), e);
			}
		}
	}
}
