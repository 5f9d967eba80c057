package zalmerio.eye.data.index.adapters.defaultadapter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.MultiSegmentIndexSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.SegmentIndexSearcher;
import zalmerio.eye.data.log.store.StoreDataSource;
import zalmerio.eye.data.source.LinearDataBuilder;
import zalmerio.eye.util.search.SearchTerm;

class DefaultSearcherTest {

	/**
	 * A log's index of three blocks (one segment): a word search gives the blocks holding it, in
	 * reference order.
	 */
	@Test
	void searchFindsBlocksOfTheIndex(@TempDir Path dir) throws Exception {
		File segment = new File(dir.toFile(), "searcherTestLog/seg1");
		IndexWriter w = new IndexWriter(FSDirectory.open(segment), new IndexWriterConfig(Version.LUCENE_40, new WhitespaceAnalyzer(Version.LUCENE_40)));
		addBlock(w, "error disk full", "store1@0", "store1@10", 1704067200000L);
		addBlock(w, "all ok", "store1@11", "store1@20", 1704067300000L);
		addBlock(w, "another error", "store1@21", "store1@30", 1704067400000L);
		w.close();
		LogBrowsingManager lbm = new LogBrowsingManager("searcherTestLog", "Test log", "log", new LinearDataBuilder(new StoreDataSource("searcherTestLog")));
		lbm.setRecordMask(new RecordMask(new String[] {"time", "message"}, 0));
		LogsManager.getInstance().addLog(new ModuleMember("searcherTestLog", "Test log", "log"), lbm, null);
		PropertyManager props = Configuration.getInstance().getPropertiesManager();
		String indexDir = props.getProperty("index.directory", "data/index/");
		props.setProperty("index.directory", dir.toFile().getAbsolutePath());
		try {
			assertEquals(List.of("store1@0", "store1@21"), search(new SearchTerm("error")));
			assertEquals(List.of("store1@11"), search(new SearchTerm("ok")));
		} finally {
			props.setProperty("index.directory", indexDir);
		}
	}

	private static List<String> search(SearchTerm term) {
		LogSearchQuery lsq = new LogSearchQuery(new String[] {"searcherTestLog"}, term.getTerm(), term, true, false, false);
		LogSearchResults results = (LogSearchResults) new DefaultSearcher().search(lsq);
		List<String> refs = new ArrayList<String>();
		for (LogSearchResult result : results.getAllResults()) {
			refs.add(result.getStartRef().getKey());
		}
		return refs;
	}

	private static void addBlock(IndexWriter w, String contents, String startRef, String lastRef, long time) throws Exception {
		Document d = new Document();
		d.add(new TextField("contents", contents, Field.Store.NO));
		for (String[] f : new String[][] {{"path", "store1"}, {"fileName", "store1"}, {"startRefKey", startRef}, {"lastRefKey", lastRef},
				{"startTimeLong", "" + time}, {"steps", "1000"}, {"numRecords", "1"}, {"startDate", DateTools.dateToString(new Date(time), DateTools.Resolution.SECOND)},
				{"endDate", DateTools.dateToString(new Date(time + 1000), DateTools.Resolution.SECOND)}}) {
			d.add(new StringField(f[0], f[1], Field.Store.YES));
		}
		w.addDocument(d);
	}

	/**
	 * The border-block (marginal) flag of a multi-segment collector is its own: setting it leaves
	 * the date-collection mode as it was (the search switches marginal on while in date mode).
	 */
	@Test
	void marginalFlagOfMultiSegmentCollectorKeepsDateMode() {
		DefaultSearcher searcher = new DefaultSearcher();
		DefaultSearcher.MultiSegmentDefaultHitCollector collector = searcher.new MultiSegmentDefaultHitCollector(new HashSet(),
				new MultiSegmentIndexSearcher(new SegmentIndexSearcher[0]), null, null, false, null, 4, "*", false);
		collector.setUpdateDocIdsSet(true);

		collector.setUpdateMarginalDocIdsSet(true);
		assertTrue(collector.updateMarginalDocIdsSet);
		assertTrue(collector.updateDocIdsSet);

		collector.setUpdateMarginalDocIdsSet(false);
		assertFalse(collector.updateMarginalDocIdsSet);
		assertTrue(collector.updateDocIdsSet);
	}
}
