/*
 * Tests the handler that writes transaction segments into .db files under a base directory and
 * reads them back. Each test segment holds a transactions string and data formed by adding -data
 * to it, so contents prints a segment as transactions/data, a dash when deleted and a question
 * mark when its content was not read. Every write and read uses a new handler, so all that carries
 * over between calls is on disk. The tests cover appending, finding the newest file by name,
 * rewriting a list of segments, a segment that can't be written, clearing, and cutting a broken
 * tail.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalmerio.config.Configuration;

class SimpleTransactionsRepositoryFileHandlerTest {

	/**
	 * JUnit gives each test an empty directory of its own.
	 */
	@TempDir
	File dir;

	private static SimpleTransactionsSegment segment(String transactions) {
		SimpleTransactionsSegment seg = new SimpleTransactionsSegment();
		SimpleSegementTransactionsWrapper wrapper = seg.createSegmentTransactionsWrapper();
		wrapper.setTransactions(transactions);
		wrapper.setData(transactions + "-data");
		seg.setTransactionsWrapper(wrapper);
		return seg;
	}

	private void append(String... transactions) throws Exception {
		append(dir, transactions);
	}

	private static void append(File base, String... transactions) throws Exception {
		// A plain write request appends the listed segments in order.
		SimpleTransactionsRepositoryWriteRequest request = new SimpleTransactionsRepositoryWriteRequest(base.getPath());
		for (String t : transactions) {
			request.getSegmentsList().add(segment(t));
		}
		new SimpleTransactionsRepositoryFileHandler().writeTransactions(request);
	}

	/** A repository file of the given name (creation millis) holding one segment. */
	private void fileNamed(String name) throws Exception {
		// The single file written into the empty tmp directory is renamed so that the test chooses
		// its name, and with it the file's place in the order.
		File tmp = new File(dir, "tmp");
		append(tmp, name);
		tmp.listFiles()[0].renameTo(new File(dir, name + ".db"));
		tmp.delete();
	}

	/** A new handler (as after a restart) reading every segment with its content. */
	private List<SimpleTransactionsSegment> readAll() throws Exception {
		SimpleTransactionsRepositoryReadRequest request = new SimpleTransactionsRepositoryReadRequest();
		request.setBaseDirectory(dir.getPath());
		request.setMaxSegments(-1);
		request.setMaxSegmentsTransactionsData(-1);
		return new SimpleTransactionsRepositoryFileHandler().readTransactions(request).getSegmentsList();
	}

	private static String contents(List<SimpleTransactionsSegment> segments) {
		StringBuilder sb = new StringBuilder();
		for (SimpleTransactionsSegment seg : segments) {
			SimpleSegementTransactionsWrapper w = seg.getTransactionsWrapper();
			// Deletion is checked first, so a deleted segment prints a dash even when its content
			// was read.
			sb.append(seg.isDeleted() ? "-" : w == null ? "?" : w.getTransactions() + "/" + w.getData()).append(' ');
		}
		return sb.toString().trim();
	}

	private File[] dbFiles() {
		// Only names ending in .db are counted, so a .db.del file is left out.
		return dir.listFiles((d, n) -> n.endsWith(".db"));
	}

	@Test
	void appendedSegmentsAreReadBackAfterRestart() throws Exception {
		append("a");
		// The pause gives the next write a later time, yet the append still goes into the existing
		// file and no second file appears.
		Thread.sleep(2);
		append("b", "c");
		assertEquals(1, dbFiles().length);
		assertEquals("a/a-data b/b-data c/c-data", contents(readAll()));
	}

	@Test
	void appendGoesToTheNewestFileAndKeepsTheOthers() throws Exception {
		// All names have the same length, so text order equals numeric order, and 1765000100000 is
		// the largest although it is not listed last.
		String[] names = {"1765000001000", "1765000000123", "1765000100000", "1765000000000", "1765000009999"};
		for (String name : names) {
			fileNamed(name);
			// older than the one day after which unused files are deleted
			new File(dir, name + ".db").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		}
		append("new");
		// The append adds no file and deletes none of the old ones.
		assertEquals(names.length, dbFiles().length);
		SimpleTransactionsRepositoryReadRequest request = new SimpleTransactionsRepositoryReadRequest();
		request.setBaseDirectory(dir.getPath());
		List<SimpleTransactionsSegment> segments = new SimpleTransactionsRepositoryFileHandler().readTransactions(request).getSegmentsList();
		SimpleTransactionsSegment last = segments.get(segments.size() - 1);
		// The segment read last lives in the largest-named file, which is where the append went.
		assertTrue(last.getFilePath().endsWith("1765000100000.db"), last.getFilePath());
		// headers only by default; the content of one segment is read on request
		assertNull(last.getTransactionsWrapper());
		request.getSpecifiedSegments().add(last);
		SimpleTransactionsSegment filled = new SimpleTransactionsRepositoryFileHandler().readTransactions(request).getSegmentsList().get(0);
		assertEquals("new", filled.getTransactionsWrapper().getTransactions());
		// The filled segment is a new object that links back to the header segment it was asked
		// for.
		assertSame(last, filled.getOrigSegment());
	}

	@Test
	void multiWritePatchesDeletedStateAndRewritesFromTheChange() throws Exception {
		append("a", "b", "c", "d", "e", "f");
		SimpleTransactionsRepositoryReadRequest readRequest = new SimpleTransactionsRepositoryReadRequest();
		readRequest.setBaseDirectory(dir.getPath());
		readRequest.setMaxSegments(1);
		List<SimpleTransactionsSegment> segments = new ArrayList<>(new SimpleTransactionsRepositoryFileHandler().readTransactions(readRequest).getSegmentsList());
		assertEquals(6, segments.size());
		segments.get(1).setDeleted();
		SimpleTransactionsSegment last = segments.get(5);
		// The new transactions text is longer than f, so that segment can't be kept at its old
		// size.
		last.getTransactionsWrapper().setTransactions("f2 is longer now");
		last.setChanged(true);
		segments.add(segment("g"));

		SimpleTransactionsRepositoryWriteRequest request = new SimpleTransactionsRepositoryWriteRequest(dir.getPath());
		request.setMultiSegments(new SimpleTransactionsMultiSegment());
		request.getMultiSegments().setSegmentsList(segments);
		new SimpleTransactionsRepositoryFileHandler().writeTransactions(request);

		assertEquals(1, dbFiles().length);
		// Still one file: b is kept as a deleted segment, f holds its new text with its old data,
		// and g follows at the end.
		assertEquals("a/a-data - c/c-data d/d-data e/e-data f2 is longer now/f-data g/g-data", contents(readAll()));
	}

	@Test
	void unchangedSegmentsMovedToANewFileKeepTheirContent() throws Exception {
		append("a", "b", "c", "d", "e");
		SimpleTransactionsRepositoryReadRequest readRequest = new SimpleTransactionsRepositoryReadRequest();
		readRequest.setBaseDirectory(dir.getPath());
		readRequest.setMaxSegments(1);
		List<SimpleTransactionsSegment> segments = new SimpleTransactionsRepositoryFileHandler().readTransactions(readRequest).getSegmentsList();
		// two of five deleted starts a new file, which takes the segments from the changed one on
		segments.get(0).setDeleted();
		segments.get(1).setDeleted();
		segments.get(2).setChanged(true);

		SimpleTransactionsRepositoryWriteRequest request = new SimpleTransactionsRepositoryWriteRequest(dir.getPath());
		request.setMultiSegments(new SimpleTransactionsMultiSegment());
		request.getMultiSegments().setSegmentsList(segments);
		// A later time gives the new file a name that differs from the first file's name.
		Thread.sleep(2);
		new SimpleTransactionsRepositoryFileHandler().writeTransactions(request);

		assertEquals(2, dbFiles().length);
		// The deleted segments still read back as dashes, and c to e keep their content after the
		// move.
		assertEquals("- - c/c-data d/d-data e/e-data", contents(readAll()));
	}

	@Test
	void aSegmentThatCanNotBeWrittenFailsTheWrite() throws Exception {
		append("a");
		SimpleTransactionsSegment unwritable = segment("b");
		// A bare Object can't be serialized, so the whole write fails with Java serialization's
		// NotSerializableException.
		unwritable.getTransactionsWrapper().setData(new Object());
		SimpleTransactionsRepositoryWriteRequest request = new SimpleTransactionsRepositoryWriteRequest(dir.getPath());
		request.getSegmentsList().add(unwritable);
		assertThrows(java.io.NotSerializableException.class, () -> new SimpleTransactionsRepositoryFileHandler().writeTransactions(request));
	}

	@Test
	void clearedRepositoryKeepsOnlyTheNewestFileAsDeleted() throws Exception {
		for (String name : new String[] {"1765000001000", "1765000100000", "1765000000000", "1765000009999"}) {
			fileNamed(name);
		}
		new SimpleTransactionsRepositoryFileHandler().clearRepository(new SimpleTransactionsRepositoryWriteRequest(dir.getPath()));
		// After clearing, the smallest name also exists as a .db.del file and four .db files are
		// still counted.
		assertTrue(new File(dir, "1765000000000.db.del").exists());
		assertEquals(4, dbFiles().length);
		List<SimpleTransactionsSegment> segments = readAll();
		assertEquals(1, segments.size());
		assertTrue(segments.get(0).isDeleted());
		// Reading gives one deleted segment, held in the largest-named file.
		assertTrue(segments.get(0).getFilePath().endsWith("1765000100000.db"));
	}

	@Test
	void brokenTailIsCutAfterTheLastGoodRecord() throws Exception {
		append("a", "b");
		File file = dbFiles()[0];
		long goodLength = file.length();
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			out.seek(goodLength);
			// Sixteen extra bytes after the last good record form the broken tail.
			out.write(ByteBuffer.allocate(16).putInt(4).putInt(4).putInt(0).putInt(12345).array());
		}
		String key = "complexQuery.computation.search.transaction.repository.simple.fixTransactionsErrorFile";
		// With this property on, reading cuts the file back to its last good record; the finally
		// block turns it off again so other tests read without it.
		Configuration.getInstance().getPropertiesManager().setProperty(key, "true");
		try {
			assertEquals("a/a-data b/b-data", contents(readAll()));
		} finally {
			Configuration.getInstance().getPropertiesManager().setProperty(key, "false");
		}
		// The file has been cut back to its old length, so a later read with the property off
		// still returns both segments.
		assertEquals(goodLength, file.length());
		assertEquals("a/a-data b/b-data", contents(readAll()));
	}
}
