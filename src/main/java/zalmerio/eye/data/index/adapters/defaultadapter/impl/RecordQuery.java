/*
 * A query over the records of the index blocks: the blocks are found with the block query (the
 * parsed query without its prohibited clauses, which may hold in some records of a block only),
 * then each record of a found block (a line of its stored "contents", with its time from
 * "recordTimes") is matched alone with the record query, and only records inside the time range of
 * the date search (when one ran) count. A DefaultHitCollector gets each block with its matched
 * records per record time; a block without matched records is no hit.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.memory.MemoryIndex;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.Version;

import zalmerio.eye.data.index.adapters.defaultadapter.DateSearchResults;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.util.date.ScorerTimeRangeFilter;

public class RecordQuery extends Query {
	protected static final Set<String> RECORD_FIELDS = new HashSet<String>(java.util.Arrays.asList("contents", "recordTimes"));

	protected Query blockQuery;
	protected Query recordQuery;
	protected ScorerTimeRangeFilter timeRangeFilter;

	/**
	 * The records matching query; with date search results (and their use in scorers on) only
	 * those inside its time range.
	 */
	public RecordQuery(Query query, DateSearchResults dateSearchResults) {
		this(createBlockQuery(query), createRecordQuery(query),
				dateSearchResults != null && DateSearchResults.USE_DATE_SEARCH_RESULTS_IN_SCORERS ? dateSearchResults.getScorerTimeRangeFilter() : null);
	}

	protected RecordQuery(Query blockQuery, Query recordQuery, ScorerTimeRangeFilter timeRangeFilter) {
		this.blockQuery = blockQuery;
		this.recordQuery = recordQuery;
		this.timeRangeFilter = timeRangeFilter;
	}

	/** The query without prohibited clauses; all blocks when nothing else is left. */
	protected static Query createBlockQuery(Query query) {
		if (!(query instanceof BooleanQuery)) {
			return query;
		}
		BooleanQuery result = new BooleanQuery();
		for (BooleanClause clause : ((BooleanQuery) query).getClauses()) {
			if (clause.getOccur() != BooleanClause.Occur.MUST_NOT) {
				result.add(createBlockQuery(clause.getQuery()), clause.getOccur());
			}
		}
		return result.clauses().isEmpty() ? new MatchAllDocsQuery() : result;
	}

	/** The query a single record must match: one made only of prohibited clauses matches every other record. */
	protected static Query createRecordQuery(Query query) {
		if (!(query instanceof BooleanQuery)) {
			return query;
		}
		for (BooleanClause clause : ((BooleanQuery) query).getClauses()) {
			if (clause.getOccur() != BooleanClause.Occur.MUST_NOT) {
				return query;
			}
		}
		BooleanQuery result = (BooleanQuery) query.clone();
		result.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
		return result;
	}

	public Query rewrite(IndexReader reader) throws IOException {
		Query rewritten = blockQuery.rewrite(reader);
		return rewritten == blockQuery ? this : new RecordQuery(rewritten, recordQuery, timeRangeFilter);
	}

	public Weight createWeight(IndexSearcher searcher) throws IOException {
		final Weight blockWeight = blockQuery.createWeight(searcher);
		return new Weight() {
			public Query getQuery() {
				return RecordQuery.this;
			}

			public float getValueForNormalization() throws IOException {
				return blockWeight.getValueForNormalization();
			}

			public void normalize(float norm, float topLevelBoost) {
				blockWeight.normalize(norm, topLevelBoost);
			}

			public Explanation explain(AtomicReaderContext context, int doc) throws IOException {
				return blockWeight.explain(context, doc);
			}

			public Scorer scorer(AtomicReaderContext context, boolean scoreDocsInOrder, boolean topScorer, Bits acceptDocs) throws IOException {
				Scorer blockScorer = blockWeight.scorer(context, true, false, acceptDocs);
				return blockScorer == null ? null : new RecordScorer(this, blockScorer, context.reader());
			}
		};
	}

	public String toString(String field) {
		return "records(" + recordQuery.toString(field) + ")";
	}

	public boolean equals(Object o) {
		return o instanceof RecordQuery && ((RecordQuery) o).blockQuery.equals(blockQuery) && ((RecordQuery) o).recordQuery.equals(recordQuery);
	}

	public int hashCode() {
		return blockQuery.hashCode() ^ recordQuery.hashCode();
	}

	/**
	 * Walks the blocks of the block query, stopping at those with matched records.
	 */
	protected class RecordScorer extends Scorer {
		protected Scorer blockScorer;
		protected AtomicReader reader;
		protected Analyzer analyzer = new WhitespaceAnalyzer(Version.LUCENE_40);
		protected MemoryIndex memoryIndex = new MemoryIndex();
		/** Matched record numbers by record time, of the current block. */
		protected HashMap<Long, HashSet<Integer>> matchedRecordsSlots;
		protected int matched;

		protected RecordScorer(Weight weight, Scorer blockScorer, AtomicReader reader) {
			super(weight);
			this.blockScorer = blockScorer;
			this.reader = reader;
		}

		public int docID() {
			return blockScorer.docID();
		}

		public int nextDoc() throws IOException {
			return skipToMatch(blockScorer.nextDoc());
		}

		public int advance(int target) throws IOException {
			return skipToMatch(blockScorer.advance(target));
		}

		protected int skipToMatch(int doc) throws IOException {
			while (doc != NO_MORE_DOCS && !matchRecords(doc)) {
				doc = blockScorer.nextDoc();
			}
			return doc;
		}

		protected boolean matchRecords(int doc) throws IOException {
			Document document = reader.document(doc, RECORD_FIELDS);
			String contents = document.get("contents");
			String[] records = contents == null ? new String[0] : contents.split("\n", -1);
			String times = document.get("recordTimes");
			String[] recordTimes = times == null ? new String[0] : times.split(" ");
			matchedRecordsSlots = new HashMap<Long, HashSet<Integer>>();
			matched = 0;
			for (int i = 0; i < records.length; i++) {
				long time = i < recordTimes.length ? Long.parseLong(recordTimes[i]) : -1;
				if (timeRangeFilter != null && time != -1 && !timeRangeFilter.accept(time)) {
					continue;
				}
				memoryIndex.reset();
				memoryIndex.addField("contents", records[i], analyzer);
				if (memoryIndex.search(recordQuery) > 0.0f) {
					HashSet<Integer> slot = matchedRecordsSlots.get(time);
					if (slot == null) {
						slot = new HashSet<Integer>();
						matchedRecordsSlots.put(time, slot);
					}
					slot.add(i);
					matched++;
				}
			}
			return matched > 0;
		}

		public float score() throws IOException {
			return blockScorer.score();
		}

		public int freq() throws IOException {
			return matched;
		}

		/**
		 * A DefaultHitCollector gets the matched records of each block; any other collector the
		 * blocks.
		 */
		public void score(Collector collector) throws IOException {
			collector.setScorer(this);
			int doc;
			while ((doc = nextDoc()) != NO_MORE_DOCS) {
				if (collector instanceof DefaultSearcher.DefaultHitCollector) {
					((DefaultSearcher.DefaultHitCollector) collector).collect(doc, matchedRecordsSlots);
				} else {
					collector.collect(doc);
				}
			}
		}
	}
}
