package zalmerio.eye.data.index.adapters.defaultadapter;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;

import org.junit.jupiter.api.Test;

import zalmerio.eye.data.index.adapters.defaultadapter.impl.MultiSegmentIndexSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.SegmentIndexSearcher;

class DefaultSearcherTest {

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
