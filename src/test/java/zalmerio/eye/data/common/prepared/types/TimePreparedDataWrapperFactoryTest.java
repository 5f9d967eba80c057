/*
 * Checks the two wrappers the factory makes for time-bucketed count and volume results. The
 * columnar test adds, merges and clones results, then edits through the list view. The plain test
 * turns columnar off and restores the factory in finally, so other tests keep the default.
 */
package zalmerio.eye.data.common.prepared.types;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import zalmerio.eye.data.common.prepared.TimePreparedDataWrapper;

class TimePreparedDataWrapperFactoryTest {

	private static SimpleLogDataStreamResult result(long time, long count, long volume) {
		SimpleLogDataStreamResult r = new SimpleLogDataStreamResult();
		r.setTime(time);
		r.setCount(count);
		r.setDataVolume(volume);
		return r;
	}

	/**
	 * Renders each bucket as time:count/volume, separated by spaces, for compact assertions.
	 */
	private static String text(TimePreparedDataWrapper<SimpleLogDataStreamResult> w) {
		StringBuilder sb = new StringBuilder();
		for (SimpleLogDataStreamResult r : w.getPreparedDataResults()) {
			sb.append(r.getTime()).append(':').append(r.getCount()).append('/').append(r.getDataVolume()).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	void columnarWrapperKeepsBucketsByTimeAndColumn() throws Exception {
		TimePreparedDataWrapper<SimpleLogDataStreamResult> w = TimePreparedDataWrapperFactory.create("log1", "stream", 5L, 2);
		assertTrue(w instanceof ColumnarTimePreparedDataWrapper);
		w.addPreparedDataResult(result(10, 1, 100));
		w.addPreparedDataResult(result(20, 2, 200));
		((ColumnarTimePreparedDataWrapper) w).addOrMergeDataResult(result(20, 1, 50));

		TimePreparedDataWrapper<SimpleLogDataStreamResult> other = TimePreparedDataWrapperFactory.create();
		other.addPreparedDataResult(result(15, 4, 1));
		other.addPreparedDataResult(result(20, 3, 1));
		// A count above Integer.MAX_VALUE; the expected text shows it is stored capped at
		// Integer.MAX_VALUE.
		other.addPreparedDataResult(result(30, Integer.MAX_VALUE + 10L, 1));
		w.merge(other);
		// The merge adds new buckets at 15 and 30 and sums at 20: count 3+3=6, volume 250+1=251.
		// Buckets stay ordered by time.
		assertEquals("10:1/100 15:4/1 20:6/251 30:" + Integer.MAX_VALUE + "/1", text(w));
		assertEquals(30, w.getPreparedLastDataResult().getTime());
		// Four buckets: a base of 92 plus 20 for each bucket.
		assertEquals(92 + 4 * 20, w.getMemorySize());

		TimePreparedDataWrapper<SimpleLogDataStreamResult> copy = w.clone();
		List<SimpleLogDataStreamResult> view = w.getPreparedDataResults();
		// Removing through the view drops the time-15 bucket from the wrapper itself. The clone
		// made earlier keeps all four buckets, and adding through the view is refused.
		view.remove(1);
		assertEquals("10:1/100 20:6/251 30:" + Integer.MAX_VALUE + "/1", text(w));
		assertEquals(4, copy.getPreparedDataResults().size());
		assertThrows(UnsupportedOperationException.class, () -> view.add(result(40, 1, 1)));
	}

	@Test
	void plainWrapperWhenColumnarIsOff() {
		TimePreparedDataWrapperFactory.useColumnar(false);
		try {
			TimePreparedDataWrapper<SimpleLogDataStreamResult> w = TimePreparedDataWrapperFactory.create(8);
			assertFalse(w instanceof ColumnarTimePreparedDataWrapper);
			w.addPreparedDataResult(result(10, 1, 1));
			assertEquals("10:1/1", text(w));
		} finally {
			TimePreparedDataWrapperFactory.reset();
		}
	}
}
