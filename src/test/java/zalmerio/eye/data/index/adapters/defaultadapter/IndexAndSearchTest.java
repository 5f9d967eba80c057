/*
 * Writes log files into a temporary folder and defines logs over them through LogsManager. It then
 * indexes them with the default index adapter, either directly or through a queued indexing job,
 * and searches them with DefaultSearcher or LogsSearcher. Results are compared as record counts
 * keyed by the start reference of each result block, a file name and offset such as app1.log@0.
 * All tests share one temporary folder and the process-wide index.directory setting, which is
 * switched before the first test and restored after the last, so each test uses its own log ids.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.util.search.SearchTerm;

/**
 * Logs of files the test writes, indexed by the default index adapter and searched by the default
 * searcher, as the start creates them (SearchEngineManager).
 */
class IndexAndSearchTest {
	/**
	 * Matches the timestamps of the records and the dateFormat of each log definition, and turns
	 * expected times into milliseconds.
	 */
	static final SimpleDateFormat DF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Four dated records plus one undated continuation line, five lines in all. The indexing job
	 * reports 5 records for this text, and the negated searches below count the continuation line
	 * as a record of its own.
	 */
	static final String RECORDS = "2024-01-01 10:00:00 error disk full\n"
			+ "2024-01-01 10:00:10 all ok\n"
			+ "  at a continuation line\n"
			+ "2024-01-01 10:05:00 error timeout on disk\n"
			+ "2024-01-01 11:30:00 warning disk slow\n";
	/**
	 * It is static, so one folder serves the whole class and the log folders and indexes of all
	 * tests sit side by side.
	 */
	@TempDir
	static Path dir;
	static String indexDir;

	@BeforeAll
	static void useTempIndexDir() {
		PropertyManager props = Configuration.getInstance().getPropertiesManager();
		// Saved so that restoreIndexDir can put the setting back.
		indexDir = props.getProperty("index.directory", "data/index/");
		props.setProperty("index.directory", dir.resolve("index").toString());
	}

	@AfterAll
	static void restoreIndexDir() {
		Configuration.getInstance().getPropertiesManager().setProperty("index.directory", indexDir);
	}

	/** Defines a log of the files app*.log of a new folder holding the given files and texts. */
	static Path defineLog(String id, String... filesAndTexts) throws Exception {
		// The folder is named after the log id, so two logs with the same id would share files.
		Path logDir = Files.createDirectories(dir.resolve(id));
		// The arguments come in name and text pairs; an odd count makes filesAndTexts[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < filesAndTexts.length; i += 2) {
			Files.writeString(logDir.resolve(filesAndTexts[i]), filesAndTexts[i + 1]);
		}
		// The pattern app.*\.log is a regular expression, so a file such as other.txt is written
		// but is not part of the log; the id and the path go into the XML unescaped.
		String xml = "<Log id='" + id + "' name='Log " + id + "'><DataBuilder><Files dir='" + logDir + "' pattern='app.*\\.log' dateFormat='yyyy-MM-dd HH:mm:ss'/></DataBuilder></Log>";
		// Registers the log in the shared LogsManager singleton, where it stays for the tests that
		// run later.
		LogsManager.getInstance().addLog(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes())).getDocumentElement());
		return logDir;
	}

	static IndexAdapter indexer() {
		return SearchEngineManager.getInstance().getDefaultIndexAdapter();
	}

	/** Queues the log's indexing job (as a commit of the log's data does) and waits for the started jobs manager to run it. */
	static String runIndexingJob(String id) throws Exception {
		ZalmeRioJobsManager.getInstance().start();
		// The test then looks the job up under the name indexing_ followed by the log id.
		DefaultIndexingHelper.addIndexingJob(null, id, null, 0, 0, -2);
		// Polls every 50 ms, up to 200 times or about 10 seconds, and returns the response message
		// of the finished job.
		for (int i = 0; i < 200; i++) {
			ZalmeRioQueueJob job = ZalmeRioJobsManager.getInstance().getJob("indexing_" + id);
			if (job != null && job.isFinished()) {
				return job.getResponse().getMessage();
			}
			Thread.sleep(50);
		}
		throw new AssertionError("indexing job of " + id + " did not finish");
	}

	@Test
	void indexingJobRecordsWhatWasIndexedAndASecondRunIndexesOnlyWhatWasAdded() throws Exception {
		Path logDir = defineLog("indexLog", "app1.log", RECORDS, "other.txt", "2024-01-01 10:00:00 not a file of the log\n");
		// other.txt does not match the pattern, so only the five lines of app1.log are indexed.
		assertEquals("Indexed 5 records of log indexLog", runIndexingJob("indexLog"));
		assertEquals(1, DefaultIndexingHelper.getSegmentDirectories("indexLog").size());
		// The stored maximum reference is the file name and the offset where the last record
		// starts; RECORDS is ASCII, so its character index equals the byte offset.
		assertEquals("app1.log@" + RECORDS.indexOf("2024-01-01 11:30"), DefaultIndexingHelper.getIndexMaxRef("indexLog").getProperty("maxRefKey"));
		// Nothing has changed, so a second run indexes no records.
		assertEquals("Indexed 0 records of log indexLog", runIndexingJob("indexLog"));

		// The appended text ends in a line without its line end, so of the new data only the
		// 12:00:00 record and the record of app2.log are indexed, 2 in all, and this run adds a
		// second segment directory.
		Files.writeString(logDir.resolve("app1.log"), "2024-01-01 12:00:00 error again\n2024-01-01 12:00:01 half a line", StandardOpenOption.APPEND);
		Files.writeString(logDir.resolve("app2.log"), "2024-01-02 08:00:00 error in the second file\n");
		assertEquals("Indexed 2 records of log indexLog", runIndexingJob("indexLog"));
		assertEquals(2, DefaultIndexingHelper.getSegmentDirectories("indexLog").size());
		assertEquals("app2.log@0", DefaultIndexingHelper.getIndexMaxRef("indexLog").getProperty("maxRefKey"));
		// error occurs in the 10:00:00 and 10:05:00 records, the 12:00:00 record and the app2.log
		// record, 4 in all.
		assertEquals(4, count(search("indexLog", "error")));
		// the file that sorts first grows after the second was indexed
		Files.writeString(logDir.resolve("app1.log"), "\n2024-01-02 09:00:00 error in the first file again\n", StandardOpenOption.APPEND);
		// The leading line end completes the half line, which is now indexed along with the new
		// record, 2 records. Only the new record holds error, so the count goes from 4 to 5.
		assertEquals("Indexed 2 records of log indexLog", runIndexingJob("indexLog"));
		assertEquals(5, count(search("indexLog", "error")));

		// A log id that was never defined makes the job finish with a failure message.
		assertEquals("Failed to index log noSuchLog", runIndexingJob("noSuchLog"));
	}

	@Test
	void searchFindsAndCountsTheMatchingRecords() throws Exception {
		defineLog("searchLog", "app1.log", RECORDS);
		// Indexes directly, without queuing a job.
		indexer().index("searchLog");
		// block 1: the records of 10:00-10:05, block 2: the one of 11:30
		String block1 = "app1.log@0", block2 = "app1.log@" + RECORDS.indexOf("2024-01-01 11:30");
		assertEquals(Map.of(block1, 2L), counts(search("searchLog", "error")));
		assertEquals(Map.of(block1, 2L, block2, 1L), counts(search("searchLog", "disk")));
		// A leading + makes a word required, quotes ask for the words as a phrase, * and ? are
		// wildcards, and - excludes a word.
		assertEquals(Map.of(block1, 2L), counts(search("searchLog", "+error +disk")));
		assertEquals(Map.of(block1, 1L), counts(search("searchLog", "\"disk full\"")));
		assertEquals(Map.of(block1, 2L, block2, 1L), counts(search("searchLog", "dis*")));
		assertEquals(Map.of(block1, 1L), counts(search("searchLog", "t?meout")));
		assertEquals(Map.of(block1, 1L), counts(search("searchLog", "error -timeout")));
		// a term of several parts: records holding both words, either word, one but not the other,
		// neither of two
		assertEquals(Map.of(block1, 1L), counts(search("searchLog", tree(SearchTerm.AND, term("timeout"), term("disk")))));
		assertEquals(Map.of(block1, 2L, block2, 1L), counts(search("searchLog", tree(SearchTerm.OR, term("timeout"), term("disk")))));
		assertEquals(Map.of(block1, 1L), counts(search("searchLog", tree(SearchTerm.AND, term("error"), not("timeout")))));
		// Only the 10:00:10 all ok record and the continuation line hold neither word, and both
		// are in block 1.
		assertEquals(Map.of(block1, 2L), counts(search("searchLog", tree(SearchTerm.AND, not("error"), not("slow")))));
		// These are the same two records, the only ones without disk.
		assertEquals(Map.of(block1, 2L), counts(search("searchLog", not("disk"))));

		// Within 10:01:00 to 12:00:00 the disk records are 10:05:00 in block 1 and 11:30:00 in
		// block 2; the 10:00:00 record falls before the range.
		assertEquals(Map.of(block1, 1L, block2, 1L), counts(search("searchLog", "disk", "2024-01-01 10:01:00", "2024-01-01 12:00:00")));
		assertEquals(Map.of(block1, 1L), counts(search("searchLog", "disk", "2024-01-01 10:04:00", "2024-01-01 10:06:00")));
		// No record lies on that day, so the result list is empty.
		assertTrue(search("searchLog", "disk", "2024-01-02 00:00:00", "2024-01-03 00:00:00").getAllResults().isEmpty());
		// A negated term combined with a date range: of the dated records in the range, 10:05:00
		// and 11:30:00 lack ok.
		assertEquals(Map.of(block1, 1L, block2, 1L), counts(search("searchLog", not("ok"), "2024-01-01 10:01:00", "2024-01-01 12:00:00")));

		// Grouped by logs, the three disk records come back as one result for the log, with
		// frequency 3.
		LogSearchResults grouped = search("searchLog", "disk", true);
		assertEquals(1, grouped.getAllResults().size());
		assertEquals("searchLog", grouped.getAllResults().get(0).getLogId());
		assertEquals(3, grouped.getAllResults().get(0).getSearchTermFrequency());

		// An unparsable query sets the error flag and returns no results, instead of throwing.
		LogSearchResults bad = search("searchLog", "(((");
		assertTrue(bad.isError());
		assertTrue(bad.getAllResults().isEmpty());

		// more words than Lucene's default limit of 1024 clauses
		StringBuilder many = new StringBuilder("timeout");
		for (int i = 0; i < 1100; i++) {
			many.append(" w").append(i);
		}
		// Only timeout occurs in the log, so the single 10:05:00 record is found.
		assertEquals(Map.of(block1, 1L), counts(search("searchLog", many.toString())));
	}

	@Test
	void searchCountsTheMatchingRecordsPerTimeStep() throws Exception {
		// two files: the references of one time step span both of them
		defineLog("stepLog", "app1.log", "2024-01-01 10:00:00 error a\n2024-01-01 10:20:00 error b\n2024-01-01 12:10:00 error c\n2024-01-02 09:00:00 error d\n",
				"app2.log", "2024-01-01 10:30:00 error e\n2024-01-01 10:40:00 ok\n2024-01-01 12:30:00 error f\n");
		indexer().index("stepLog");
		// results over time of a search engine query over three days, which come in one-hour steps
		SearchTerm date = dateTerm("2024-01-01 00:00:00", "2024-01-04 00:00:00");
		SearchTerm st = tree(SearchTerm.AND, date, term("error"));
		st.setTermType(SearchTerm.TERM_TYPE_SEARCH_ENGINE);
		LogSearchQuery lsq = query(new String[] {"stepLog"}, st, false);
		lsq.setDateSearch(date);
		// Asks for results per time step; each result is expected to span 3600000 ms, one hour.
		lsq.setGetOverTimeResults(true);
		Map<String, Long> perStep = new HashMap<String, Long>();
		// Each step is keyed by its start formatted with DF, so a second result with the same
		// start would overwrite the first.
		for (LogSearchResult r : ((LogSearchResults) new DefaultSearcher().search(lsq)).getAllResults()) {
			assertEquals(3600000, r.getEndTime() - r.getStartTime());
			perStep.put(DF.format(new Date(r.getStartTime())), r.getSearchTermFrequency());
		}
		// The error records at 10:00, 10:20 and 10:30 fall in the 10:00 step, those at 12:10 and
		// 12:30 in the 12:00 step, and the next day's 09:00 record in a step of its own. The ok
		// record at 10:40 does not count, and steps without hits have no entry.
		assertEquals(Map.of("2024-01-01 10:00:00", 3L, "2024-01-01 12:00:00", 2L, "2024-01-02 09:00:00", 1L), perStep);
	}

	@Test
	void cancelStopsBeforeTheNextLog() throws Exception {
		defineLog("cancelLog1", "app1.log", RECORDS);
		defineLog("cancelLog2", "app1.log", RECORDS);
		indexer().index("cancelLog1");
		indexer().index("cancelLog2");
		DefaultSearcher searcher = new DefaultSearcher();
		LogSearchQuery lsq = query(new String[] {"cancelLog1", "cancelLog2"}, term("error"), false);
		List<String> updated = new ArrayList<String>();
		// The updater cancels the searcher on its first update, which the test expects to come
		// after cancelLog1 is searched and before cancelLog2 is.
		lsq.setUpdater(new LogsSearchResultsUpdater() {
			public void update(LogSearchResults results) {
				updated.add("update");
				searcher.cancel();
			}

			public void updateFailure(String lbmId) {
			}
		});
		LogSearchResults results = (LogSearchResults) searcher.search(lsq);
		assertFalse(updated.isEmpty());
		assertNotNull(results.getLogsToSearchResults().get("cancelLog1"));
		// cancelLog2 was never searched, so it has no entry.
		assertNull(results.getLogsToSearchResults().get("cancelLog2"));
	}

	@Test
	void indexQuestionsAnswerFromTheIndex() throws Exception {
		defineLog("questionLog", "app1.log", RECORDS);
		DefaultSearcher searcher = (DefaultSearcher) SearchEngineManager.getInstance().getDefaultSearchAdapter();
		// Before indexing, the searcher reports the log as not indexed, without date search, and
		// with an end time of -1.
		assertFalse(searcher.isIndexed(new IndexedObject("questionLog")));
		assertFalse(searcher.dateSearchSupported("questionLog"));
		assertEquals(-1, searcher.getEndTime("questionLog"));
		indexer().index("questionLog");

		assertTrue(searcher.isIndexed(new IndexedObject("questionLog")));
		assertTrue(searcher.dateSearchSupported("questionLog"));
		// The end time is that of the last dated record, 11:30:00.
		assertEquals(DF.parse("2024-01-01 11:30:00").getTime(), searcher.getEndTime("questionLog"));
		String last = "app1.log@" + RECORDS.indexOf("2024-01-01 11:30");
		// Both returned references point at the start of the last record.
		DataReference[] max = searcher.getMaxDataRefFromFile("questionLog");
		assertEquals(last, max[0].getKey());
		assertEquals(last, max[1].getKey());
		// The window from 10:30 to 11:00 holds no record; the expected references are the start of
		// block 1 and the 11:30:00 record.
		DataReference[] minMax = searcher.getMinMaxRefsByTime("questionLog", DF.parse("2024-01-01 10:30:00"), DF.parse("2024-01-01 11:00:00"), true);
		assertEquals("app1.log@0", minMax[0].getKey());
		assertEquals(last, minMax[1].getKey());
		// When the window runs to 12:00:00, past the last record, the second reference is expected
		// to be null.
		assertNull(searcher.getMinMaxRefsByTime("questionLog", DF.parse("2024-01-01 10:30:00"), DF.parse("2024-01-01 12:00:00"), true)[1]);
	}

	@Test
	void logsSearcherSearchesSeveralLogsAndReportsToTheConsumer() throws Exception {
		defineLog("multiLog1", "app1.log", RECORDS);
		defineLog("multiLog2", "app1.log", "2024-01-01 09:00:00 error elsewhere\n");
		indexer().index("multiLog1");
		indexer().index("multiLog2");
		LogSearchQuery lsq = query(new String[] {"multiLog1", "multiLog2"}, term("error"), false);
		lsq.setStatus(new zalmerio.eye.common.JobStatus());
		LogsSearcher logsSearcher = new LogsSearcher();
		logsSearcher.setSearchQuery(lsq);
		Map<String, Object> accepted = new HashMap<String, Object>();
		List<String> statuses = new ArrayList<String>();
		// The consumer receives a map from log id to that log's results. A single status entry
		// means it ran once, with both logs, at 100%.
		logsSearcher.setSearchInfoConsumer(map -> {
			accepted.putAll(map);
			statuses.add(logsSearcher.getCurrentStatus());
		});
		LogSearchResults results = (LogSearchResults) logsSearcher.search();
		// multiLog1 has two error records and multiLog2 has one.
		assertEquals(3, count(results));
		assertEquals(2, count((LogSearchResults) accepted.get("multiLog1")));
		assertEquals(1, count((LogSearchResults) accepted.get("multiLog2")));
		assertEquals(List.of("Search in progress (100%)"), statuses);
		// each log of a DefaultSearcher search gets its own results
		Map<String, LogSearchResults> perLog = ((LogSearchResults) new DefaultSearcher().search(lsq)).getLogsToSearchResults();
		assertEquals(2, count(perLog.get("multiLog1")));
		assertEquals(1, count(perLog.get("multiLog2")));
		assertEquals("multiLog2", perLog.get("multiLog2").getAllResults().get(0).getLogId());
		// Only multiLog1 holds disk, so the per-log map has no entry for multiLog2.
		perLog = ((LogSearchResults) new DefaultSearcher().search(query(new String[] {"multiLog2", "multiLog1"}, term("disk"), false))).getLogsToSearchResults();
		assertEquals(Set.of("multiLog1"), perLog.keySet());
		assertEquals(3, count(perLog.get("multiLog1")));
	}

	/**
	 * A formatted text term for a single word or query string.
	 */
	static SearchTerm term(String text) {
		return new SearchTerm(text, SearchTerm.TERM_TYPE_FORMATTED, SearchTerm.STRING_TYPE_TEXT);
	}

	/**
	 * The same term with its not flag set, so it matches records that lack the text.
	 */
	static SearchTerm not(String text) {
		SearchTerm not = term(text);
		not.setNot(true);
		return not;
	}

	/**
	 * Adds every child to a new empty term with the same operator, so a tree built here is all AND
	 * or all OR.
	 */
	static SearchTerm tree(int op, SearchTerm... children) {
		SearchTerm tree = new SearchTerm();
		for (SearchTerm child : children) {
			tree.addSearchTerm(child, op);
		}
		return tree;
	}

	/**
	 * Uses the term's own text as the query string.
	 */
	static LogSearchQuery query(String[] ids, SearchTerm term, boolean groupByLogs) {
		return new LogSearchQuery(ids, term.getTerm(), term, true, groupByLogs, false);
	}

	/**
	 * Builds a date term over the range [from TO to], with both ends written by ZalmerioDateTools
	 * at ZalmerioDocument.RESOLUTION.
	 */
	static SearchTerm dateTerm(String from, String to) throws Exception {
		return new SearchTerm("[" + ZalmerioDateTools.dateToString(DF.parse(from), ZalmerioDocument.RESOLUTION) + " TO "
				+ ZalmerioDateTools.dateToString(DF.parse(to), ZalmerioDocument.RESOLUTION) + "]", SearchTerm.TERM_TYPE_FORMATTED, SearchTerm.STRING_TYPE_DATE);
	}

	static LogSearchResults search(String id, Object term, String from, String to) throws Exception {
		SearchTerm date = dateTerm(from, to);
		// ANDs the date range with the word term, and also passes the range to setDateSearch.
		SearchTerm and = new SearchTerm();
		and.addSearchTerm(date, SearchTerm.AND);
		and.addSearchTerm(term instanceof SearchTerm ? (SearchTerm) term : term((String) term), SearchTerm.AND);
		LogSearchQuery lsq = query(new String[] {id}, and, false);
		lsq.setDateSearch(date);
		return (LogSearchResults) new DefaultSearcher().search(lsq);
	}

	static LogSearchResults search(String id, Object term) {
		return search(id, term, false);
	}

	static LogSearchResults search(String id, Object term, boolean groupByLogs) {
		// A String is wrapped into a text term; an argument that is neither a String nor a
		// SearchTerm throws ClassCastException.
		SearchTerm st = term instanceof SearchTerm ? (SearchTerm) term : term((String) term);
		return (LogSearchResults) new DefaultSearcher().search(query(new String[] {id}, st, groupByLogs));
	}

	/** Matched records by the start reference of their block. */
	static Map<String, Long> counts(LogSearchResults results) {
		Map<String, Long> counts = new HashMap<String, Long>();
		for (LogSearchResult r : results.getAllResults()) {
			// merge adds frequencies, so several results with the same start reference sum into
			// one entry.
			counts.merge(r.getStartRef().getKey(), r.getSearchTermFrequency(), Long::sum);
		}
		return counts;
	}

	/**
	 * The total of all frequencies, so the results of every block count.
	 */
	static long count(LogSearchResults results) {
		long count = 0;
		for (long c : counts(results).values()) {
			count += c;
		}
		return count;
	}
}
