/*
 * Checks how DateSearchResults folds added document numbers into sorted ranges, splits them into
 * buckets, and regroups them around the ranges flagged as minimum and maximum references. The
 * ranges helper writes each range as [min..max] so that whole results compare as one string.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DateSearchResultsTest {

	@Test
	void hitsAreCountedIntoRangesSplitAndRegrouped() {
		DateSearchResults results = new DateSearchResults();
		// The input is unordered and repeats 6: the hits fold into four ranges, and the repeat
		// still counts toward the total of 9.
		for (int doc : new int[] {5, 6, 7, 20, 21, 10, 9, 30, 6}) {
			results.addResultDocument(doc, 0);
		}
		assertEquals("[5..7] [9..10] [20..21] [30..30]", ranges(results));
		assertEquals(9, results.totalNumberOfDocs);
		// 8 lies in no range, yet plain contains is expected to be true while contains(8, false)
		// is false.
		assertTrue(results.contains(8));
		assertFalse(results.contains(8, false));
		assertEquals(5, results.getMinDateSearchResultDoc());
		assertEquals(30, results.getMaxDateSearchResultDoc());

		DateSearchResults[] split = DateSearchResults.splitDateSearchResults(results, 2, 1);
		assertEquals(2, split.length);
		assertEquals("[5..7] [9..9]", ranges(split[0]));
		assertEquals("[10..10] [20..21] [30..30]", ranges(split[1]));

		((DateSearchResult) results.results.get(0)).setMinRefResult(true);
		((DateSearchResult) results.results.get(3)).setMaxRefResult(true);
		// With range 0 marked as minimum and range 3 as maximum, the regrouping gives three
		// groups: the minimum range, the ranges between, and the maximum range.
		DateSearchResults[] byRef = results.getDateSearchResultsForSplitSearch();
		assertEquals("[5..7]", ranges(byRef[0]));
		assertEquals("[9..10] [20..21]", ranges(byRef[1]));
		assertEquals("[30..30]", ranges(byRef[2]));
	}

	@Test
	void aRangeThatFillsABucketExactlyIsNotCut() {
		DateSearchResults results = new DateSearchResults();
		for (int doc : new int[] {0, 1, 2, 3, 10, 11, 12, 13}) {
			results.addResultDocument(doc, 0);
		}
		DateSearchResults[] split = DateSearchResults.splitDateSearchResults(results, 2, 1);
		assertEquals(2, split.length);
		assertEquals("[0..3]", ranges(split[0]));
		assertEquals("[10..13]", ranges(split[1]));
	}

	private static String ranges(DateSearchResults results) {
		StringBuilder sb = new StringBuilder();
		for (Object o : results.results) {
			DateSearchResult dsr = (DateSearchResult) o;
			sb.append('[').append(dsr.getMinDocument()).append("..").append(dsr.getMaxDocument()).append("] ");
		}
		return sb.toString().trim();
	}
}
