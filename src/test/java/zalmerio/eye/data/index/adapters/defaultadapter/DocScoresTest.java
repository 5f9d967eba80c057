/*
 * Checks CompactDocScores and DocScores: merging consecutive document ids of one segment into
 * runs, sorting by segment and document id, turning entries into DocScore and DocScoreRange
 * objects, merging and shrinking lists, and Java serialization. The spans helper prints each entry
 * as segment:from-to for comparison.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import zalmerio.eye.data.log.store.StoreFileDataReference;

class DocScoresTest {

	private static String spans(List<DocScore> list) {
		StringBuilder sb = new StringBuilder();
		for (DocScore ds : list) {
			sb.append(ds.getSegmentId()).append(':').append(ds.getFromDocId()).append('-').append(ds.getToDocId()).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	void compactScoresMergeRunsSortAndMaterialise() {
		CompactDocScores compact = new CompactDocScores(2);
		// Entry b goes in first, so the scores are unsorted until sortBySegmentAndDocId is called.
		compact.addOrMerge("b", 3, 1f, 1, 100, true, null, null);
		compact.addOrMerge("a", 7, 2f, 1, 200, true, new StoreFileDataReference("f@7"), null);
		// Documents 7, 8 and 9 of segment a are consecutive and merge into one run, while 11
		// starts a new entry because 10 is missing.
		compact.addOrMerge("a", 8, 3f, 1, 300, true, null, new StoreFileDataReference("f@8"));
		compact.addOrMerge("a", 9, 4f, 1, 400, true, null, new StoreFileDataReference("f@9"));
		// Changes the end time of the current run from 400 to 450, which the range later reports.
		compact.updateLastEndTime(450);
		compact.addOrMerge("a", 11, 5f, 1, 500, true, null, null);
		// This call passes false, and 12 stays a separate entry rather than joining 11, giving 4
		// entries in all.
		compact.addOrMerge("a", 12, 6f, 1, 600, false, null, null);
		assertEquals(4, compact.size());
		assertFalse(compact.isSortedBySegmentAndDocId());
		compact.sortBySegmentAndDocId();
		assertTrue(compact.isSortedBySegmentAndDocId());

		DocScores scores = new DocScores("log1", compact);
		assertEquals(4, scores.getDocScoresSize());
		List<DocScore> list = scores.getDocScoresList();
		assertEquals("a:7-9 a:11-11 a:12-12 b:3-3", spans(list));
		// The run keeps the start time and start reference of document 7, and takes its end
		// reference from the last non-null one given, that of 9.
		DocScoreRange run = (DocScoreRange) list.get(0);
		assertEquals(200, run.getStartTime());
		assertEquals(450, run.getEndTime());
		assertEquals("f@7", run.getStartRef().getKey());
		assertEquals("f@9", run.getEndRef().getKey());
	}

	@Test
	void addMergeAndDecreaseFuseTouchingIntervals() {
		DocScores scores = new DocScores("log1");
		CompactDocScores compact = new CompactDocScores(4);
		compact.addRaw("s", 10, 20, 1f, 1, 0, -1, null, null);
		compact.addRaw("s", 25, 30, 1f, 1, 0, -1, null, null);
		DocScores other = new DocScores("log1", compact);
		// addDocScores takes over the other's entries, leaving the other empty.
		scores.addDocScores(other);
		assertEquals(0, other.getDocScoresSize());
		assertEquals(2, scores.getDocScoresSize());

		List<DocScore> incoming = new ArrayList<>();
		// 21-24 fills the gap between 10-20 and 25-30 and fuses all three into 10-30; 40 stays
		// alone, and segment t sorts after s.
		incoming.add(new DocScoreRange(new DocScore("err", "s", 21, 1f, 1, 0), new DocScore("err", "s", 24, 1f, 1, 0)));
		incoming.add(new DocScore("err", "s", 40, 1f, 1, 0));
		incoming.add(new DocScore("err", "t", 31, 1f, 1, 0));
		scores.mergeDocScoresList(incoming);
		assertEquals("s:10-30 s:40-40 t:31-31", spans(scores.getDocScoresList()));

		List<DocScore> many = new ArrayList<>();
		for (int doc : new int[] {1, 3, 5, 20, 22, 60}) {
			many.add(new DocScore("err", "s", doc, 1f, 1, 0));
		}
		scores.setDocScoresList(many);
		// Asks for 3 entries: 1, 3 and 5 fuse, as do 20 and 22, whose gaps are 2, while 60, 38
		// away from 22, stays alone.
		scores.decreaseDocScoresList(3, 0);
		assertEquals("s:1-5 s:20-22 s:60-60", spans(scores.getDocScoresList()));
		// a range keeps the search string of its first document
		assertEquals("err", scores.getDocScoresList().get(0).getSearchString());
	}

	@Test
	void serializedScoresComeBackInCompactForm() throws Exception {
		List<DocScore> list = new ArrayList<>();
		list.add(new DocScore(null, "s", 4, 2f, 3, 100));
		list.add(new DocScoreRange(new DocScore(null, "s", 6, 1f, 1, 200), new DocScore(null, "s", 9, 1f, 1, 300)));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(new DocScores("log1", list));
		}
		DocScores read;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			read = (DocScores) in.readObject();
		}
		assertEquals("log1", read.getLogId());
		assertEquals(2, read.getDocScoresSize());
		// After reading, the entries wait in compact form; the first getDocScoresList call builds
		// the list and clears pendingCompact.
		assertNotNull(read.pendingCompact);
		assertEquals("s:4-4 s:6-9", spans(read.getDocScoresList()));
		assertNull(read.pendingCompact);
	}
}
