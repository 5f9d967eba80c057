/*
 * Exercises LogSearchQuery in one test. A date-range term sets the start and end times, and a
 * per-log query replaces the base term for that log only. Per-log minimum references fall back to
 * a shared one. The test then checks which fields clone and equals carry and compare.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.util.search.SearchTerm;

class LogSearchQueryTest {

	@Test
	void queryIsBuiltPerLogCopiedAndCompared() throws Exception {
		SearchTerm base = new SearchTerm("error");
		LogSearchQuery lsq = new LogSearchQuery(new String[] {"log1", "log2"}, "error", base, true, true, false);
		SearchTerm date = new SearchTerm("[20240101000000 TO 20240102000000]", SearchTerm.TERM_TYPE_SEARCH_ENGINE, SearchTerm.STRING_TYPE_DATE);
		// The range's two bounds become epoch milliseconds; the expected values differ by
		// 86,400,000, which is one day.
		lsq.setDateSearch(date);
		assertEquals(1704067200000L, lsq.getStartTime());
		assertEquals(1704153600000L, lsq.getEndTime());
		assertNotNull(lsq.getTimeZoneId());

		HashMap queries = new HashMap();
		queries.put("log2", "level:WARN \"disk full\"");
		lsq.setSourcesToQueries(queries);
		RecordMask mask = new RecordMask(new String[] {"time", "level", "message"}, 0);
		// log1 has no entry in the per-log query table, so the base term object itself is
		// returned, not a copy.
		assertSame(base, lsq.getSearchTerm("log1", mask));
		SearchTerm log2 = lsq.getSearchTerm("log2", mask);
		// The date range and the parts of log2's query are joined with AND into a single term of
		// type 3.
		assertEquals(3, log2.getTermType());
		assertEquals("([20240101000000 TO 20240102000000] AND WARN AND disk full)", log2.toString());
		// In the mask, time, level and message are columns 0, 1 and 2, so the level:WARN part, the
		// second child, is bound to column 1.
		assertArrayEquals(new int[] {1}, log2.getChildren()[1].getColumns());

		lsq.setMinRef(new StoreFileDataReference("s1@0"));
		HashMap refs = new HashMap();
		refs.put("log2", new StoreFileDataReference("s2@40"));
		lsq.setLogIdToMinDataRefMap(refs);
		// log1 has no entry in the reference table and falls back to the reference given to
		// setMinRef.
		assertEquals("s1@0", lsq.getMinRefByLog("log1").getKey());
		assertEquals("s2@40", lsq.getMinRefByLog("log2").getKey());

		HashMap<String, XplgNode> nodes = new HashMap<String, XplgNode>();
		XplgNode node = new XplgNode();
		node.setId("n1");
		nodes.put("n1", node);
		lsq.setXplgNodes(nodes);

		LogSearchQuery copy = (LogSearchQuery) lsq.clone();
		assertEquals(lsq, copy);
		// the copy is shallow: it shares the nodes and per-log tables of the original
		assertSame(node, copy.getXplgNodes().get("n1"));
		assertEquals("s2@40", copy.getMinRefByLog("log2").getKey());
		// groupByLogs is not part of equals, so the copy still matches after it changes.
		copy.setGroupByLogs(false);
		assertEquals(lsq, copy);
		// The same ids in a different order make the queries unequal, so equals compares the id
		// array in order.
		copy.setLbmsIds(new String[] {"log2", "log1"});
		assertNotEquals(lsq, copy);
		copy.setLbmsIds(new String[] {"log1", "log2"});
		copy.setAscend(false);
		assertNotEquals(lsq, copy);
		assertNotEquals(lsq, new LogSearchQuery(new String[] {"log1", "log2"}, "warn"));
	}
}
