/*
 * Date terms of the default index: times written as all-digit strings (Lucene DateTools form, at
 * the index's resolution, UTC), so they sort and compare as text and parse as numbers.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.util.Date;

import org.apache.log4j.Logger;
import org.apache.lucene.document.DateTools;

public class ZalmerioDateTools {
	private static final Logger log = Logger.getLogger(ZalmerioDateTools.class);

	/**
	 * Milliseconds of a date term, or -1 when the text is not one.
	 */
	public static long stringToTime(String dateString) {
		try {
			return DateTools.stringToTime(dateString);
		} catch (Exception e) {
			log.debug("Not a date term: " + dateString);
			return -1;
		}
	}

	public static String dateToString(Date date, DateTools.Resolution resolution) {
		return DateTools.dateToString(date, resolution);
	}
}
