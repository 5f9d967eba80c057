/*
 * Builds small log stores by hand and walks them as the events of a SearchResultDataStoreModel.
 * store registers a log, writes one data file with a line per read time, and saves the block index
 * next to it. model wraps the chosen logs and a time range in a data result. next and prev move
 * the model and render the events passed as "log@time".
 */
package zalmerio.eye.search.data.impl.system.datastore;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.data.store.file.DetailedFileBlockInfo;
import zalmerio.eye.data.store.file.FileBlocksInfo;
import zalmerio.eye.media.AccountsTestHome;
import zalmerio.eye.search.SearchResultLogInfo;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.common.SearchIndexResults;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchResultDataModel;

/**
 * The blocks of logs' stores (data files with their block indices, as the store writes them) walked
 * as the events of a data-store search result.
 */
class SearchResultDataStoreModelTest {

	/** Store of a log: one data file, a block per read time (ms), named "<log>@<time>". */
	static void store(String logId, long... readTimes) throws Exception {
		// Registers the log under the name "Log <id>", which events later report through their
		// meta.
		LogsManager.getInstance().addLog(new ModuleMember(logId, "Log " + logId, "log"), new LogBrowsingManager(logId, "Log " + logId, "log", null), null);
		// The store folder comes from the data store manager for this log id, so it must match
		// what the model reads.
		File dir = ZalmerioDataStoreManager.getInstance().getLogStoreDirectory(logId);
		dir.mkdirs();
		FileBlocksInfo blocks = new FileBlocksInfo((byte) 2);
		try (RandomAccessFile out = new RandomAccessFile(new File(dir, "0001.dat"), "rw")) {
			for (int i = 0; i < readTimes.length; i++) {
				byte[] record = (logId + "@" + readTimes[i] + "\n").getBytes();
				// Each block starts at the current file length, so blocks follow one another. Its
				// time span runs from the read time to 10 ms later. For example, "dsA@1000\n" is 9
				// bytes, so dsA's second block starts at offset 9.
				DetailedFileBlockInfo block = new DetailedFileBlockInfo(i, (int) out.length(), readTimes[i], readTimes[i] + 10, (byte) 1);
				block.setDataSize(record.length);
				block.setReadTime(readTimes[i]);
				blocks.addFileBlockInfo(i, block);
				out.seek(out.length());
				out.write(record);
			}
		}
		// The block index is saved beside the data file with the .fbi suffix added to its name.
		blocks.save(new File(dir, "0001.dat.fbi"));
	}

	@BeforeAll
	static void setUp() throws Exception {
		AccountsTestHome.root();
		store("dsA", 1000, 2000, 3000);
		store("dsB", 4000, 5000);
		// dsEmpty gets a data file and an index with no blocks.
		store("dsEmpty");
	}

	static SearchResultDataStoreModel model(long start, long end, String... logIds) {
		SearchIndexResults indexResults = new SearchIndexResults();
		for (String logId : logIds) {
			indexResults.addLogInfo(logId, new SearchResultLogInfo());
		}
		SearchResultDataStoreModel model = new SearchResultDataStoreModel();
		// The repository is null; -1 for start and end gives no time limit, while other values
		// bound the event times.
		model.setDataResult(new SearchDataResult(new SearchDataRequest(null, true, start, end), indexResults));
		return model;
	}

	static String times(SearchDataModelEvent[] events) {
		StringBuilder sb = new StringBuilder();
		for (SearchDataModelEvent e : events) {
			SearchDataModelDataStoreEvent event = (SearchDataModelDataStoreEvent) e;
			sb.append(event.getMeta().getLogId()).append('@').append(event.getTime()).append(' ');
		}
		return sb.toString().trim();
	}

	static String next(SearchResultDataModel model, int n) {
		return times(model.next(new SearchDataModelOperationRequest(n)).getDataEvents());
	}

	static String prev(SearchResultDataModel model, int n) {
		return times(model.prev(new SearchDataModelOperationRequest(n)).getDataEvents());
	}

	@Test
	void oneLogForwardAndBackward() {
		// createModelBySource narrows to dsA alone, with its 3 events.
		SearchResultDataModel model = model(-1, -1, "dsA", "dsB").createModelBySource("dsA");
		assertEquals(3, model.eventsCount());
		model.goStart();
		// The event at a turn is returned again. next(2) ends on 2000, so prev starts from 2000
		// and gives 2000 and 1000. At the start, a further prev gives nothing.
		assertEquals("dsA@1000 dsA@2000", next(model, 2));
		assertEquals("dsA@2000 dsA@1000", prev(model, 5));
		assertEquals("", prev(model, 1));
		model.goEnd();
		// From the end, prev(2) gives 3000 and 2000, and next then starts again at 2000.
		assertEquals("dsA@3000 dsA@2000", prev(model, 2));
		assertEquals("dsA@2000 dsA@3000", next(model, 5));
	}

	@Test
	void severalLogsOneAfterTheOther() {
		SearchResultDataStoreModel model = model(-1, -1, "dsA", "dsEmpty", "dsB");
		assertArrayEquals(new String[] {"dsA", "dsEmpty", "dsB"}, model.getSources());
		// Five events: 3 from dsA, none from dsEmpty and 2 from dsB, walked in the order the
		// sources were added.
		assertEquals(5, model.eventsCount());
		model.goStart();
		SearchDataModelEvent[] events = model.next(new SearchDataModelOperationRequest(10)).getDataEvents();
		assertEquals("dsA@1000 dsA@2000 dsA@3000 dsB@4000 dsB@5000", times(events));
		assertEquals("Log dsB", ((SearchDataModelDataStoreEvent) events[3]).getMeta().getLogName());
		// dsB@5000 follows dsB@4000, so its time from the previous start is 5000 − 4000 = 1000.
		assertEquals(1000, ((SearchDataModelDataStoreEvent) events[4]).getTimeFromPreviousStart());
		model.goEnd();
		assertEquals("dsB@5000 dsB@4000 dsA@3000", prev(model, 3));

		// The range 1500..4500 drops dsA@1000 and dsB@5000. The sources are given as dsB then dsA,
		// and the walk follows that order, so dsB@4000 comes before dsA@2000.
		SearchResultDataModel inRange = model(1500, 4500, "dsA", "dsB").createModelBySources(new LinkedHashSet<>(List.of("dsB", "dsA")));
		inRange.goStart();
		assertEquals("dsB@4000 dsA@2000 dsA@3000", next(inRange, 10));
	}
}
