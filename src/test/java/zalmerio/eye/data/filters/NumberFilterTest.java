/*
 * Checks how NumberFilter accepts values and records: listed numbers, ranges, a negated match, a
 * strict greater-than, and date values matched on their digits. It also checks the search terms
 * the filter builds and the round trip of its XML configuration. The terms helper turns a
 * SearchTerm tree into text so the tests can compare it.
 */
package zalmerio.eye.data.filters;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.util.search.SearchTerm;

class NumberFilterTest {

	/**
	 * Renders a tree recursively. A negated term gets a NOT prefix. A node with children joins
	 * their renderings with spaces. A leaf becomes term#opType@firstColumn, so 1#7@1 means value
	 * 1, op type 7, column 1.
	 */
	private static String terms(SearchTerm st) {
		StringBuilder sb = new StringBuilder(st.isNot() ? "NOT " : "");
		if (st.hasChildren()) {
			for (SearchTerm child : st.getChildren()) {
				sb.append(terms(child)).append(' ');
			}
			return sb.toString().trim();
		}
		return sb.append(st.getTerm()).append('#').append(st.getOpType()).append('@').append(st.getColumns()[0]).toString();
	}

	@Test
	void listOfValuesAndRanges() {
		// The third argument is the column index, which shows up as @1 in the terms. 6.5 is
		// accepted because it falls inside the range 5-7, while 3 lies in the gap.
		NumberFilter filter = new NumberFilter("1,2,5-7", 0, 1);
		assertTrue(filter.isNumberAccepted(2));
		assertTrue(filter.isNumberAccepted(6.5));
		assertFalse(filter.isNumberAccepted(3));
		assertTrue(filter.isRecordAccepted(new Record(new Object[] {"x", "7"})));
		assertFalse(filter.isRecordAccepted(new Record(new Object[] {"x", "abc"})));
		String terms = terms(filter.getFilterEntriesAsSearchTerm());
		// Single values keep their text. The range is rendered as 5.0-7.0 and carries op type 12,
		// not 7.
		assertTrue(terms.contains("1#7@1") && terms.contains("2#7@1") && terms.contains("5.0-7.0#12@1"), terms);
	}

	@Test
	void notEqualsAndOrderedComparisons() {
		// With 6 as the second argument the match is negated: 5 is refused, 4 is accepted, and the
		// term gets the NOT prefix.
		NumberFilter notEquals = new NumberFilter("5", 6, 0);
		assertFalse(notEquals.isNumberAccepted(5));
		assertTrue(notEquals.isNumberAccepted(4));
		assertEquals("NOT 5#7@0", terms(notEquals.getFilterEntriesAsSearchTerm()));

		NumberFilter greater = new NumberFilter("10", 3, 2);
		// Only column 2 is read, so the nulls in the other columns do not matter. 10 is refused,
		// so the comparison is strict.
		assertTrue(greater.isRecordAccepted(new Record(new Object[] {null, null, 11})));
		assertFalse(greater.isNumberAccepted(10));
		assertEquals("10#" + SearchTerm.OP_GREATER + "@2", terms(greater.getFilterEntriesAsSearchTerm()));
	}

	@Test
	void listedDatesMatchOnTheDigitsEachValueGives() {
		NumberFilter filter = new NumberFilter("20240101,20240105", 0, 0);
		filter.setIndexing(new RecordMask(new String[] {"time", "size"}, 0, "yyyyMMddHHmmss"));
		// The date renders as 20240105093000 in the mask's format and begins with the listed
		// 20240105; the 3 January date matches neither listed value.
		assertTrue(filter.isRecordAccepted(new Record(new Object[] {new GregorianCalendar(2024, Calendar.JANUARY, 5, 9, 30).getTime(), "1"})));
		assertFalse(filter.isRecordAccepted(new Record(new Object[] {new GregorianCalendar(2024, Calendar.JANUARY, 3, 9, 30).getTime(), "1"})));
	}

	@Test
	void configurationRoundTrip() throws Exception {
		// The text holds the value 3 and the range from -5 to -2; -3 falls inside the range, while
		// 0 is in neither.
		NumberFilter filter = new NumberFilter("3,-5--2", 5, 1);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element elem = filter.getConfiguration(doc);
		NumberFilter read = new NumberFilter();
		RecordMask mask = new RecordMask(new String[] {"time", "size"}, 0);
		read.setConfiguration(elem, mask, new FilterManager());
		assertEquals(filter, read);
		assertTrue(read.isNumberAccepted(-3));
		assertFalse(read.isNumberAccepted(0));
		// The display text names the column from the mask, where index 1 is size.
		assertEquals("size between 3,-5--2", read.toDisplayString());
		assertTrue(filter.matchByColumnAttributes(new RecordMask(new String[] {"a", "size"}, -1), read, mask));
	}
}
