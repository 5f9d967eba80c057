/*
 * The index document of the default adapter: one block of consecutive records of a log file, with
 * stored fields (path, fileName, startRefKey, lastRefKey, length, startTimeLong, steps,
 * fileNameVersion, startDate, endDate, uid, numRecords), the searchable "contents" and the
 * "_startTime_dv" doc values. Its date fields use RESOLUTION.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import org.apache.lucene.document.DateTools;

public class ZalmerioDocument {
	public static final DateTools.Resolution RESOLUTION = DateTools.Resolution.SECOND;
}
