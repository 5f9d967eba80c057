/*
 * One segment of a log's index: a Lucene index in its own directory, holding the blocks of one
 * part of the log (a time range and a range of store references), described by the segment's
 * "segmentInfo" properties (startTime, endTime, minRefKey, maxRefKey, storedTimeZone,
 * lbmTimeZone, splitIpTokens, optimizeNullSearch).
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.Directory;

import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.IndexSearcherWrapper;
import zalmerio.eye.data.log.store.StoreFileDataReference;

public class SegmentIndexSearcher extends IndexSearcherWrapper {
	private static final Logger log = Logger.getLogger(SegmentIndexSearcher.class);

	public static final String SEGMENT_INFO_FILE = "segmentInfo";

	protected String segmentId;
	protected Directory directory;
	protected DirectoryReader reader;
	protected IndexSearcher indexSearcher;
	protected Properties info = new Properties();

	public SegmentIndexSearcher(String segmentId, File dir) throws IOException {
		this.segmentId = segmentId;
		this.directory = DefaultIndexingHelper.open(dir, DefaultIndexingHelper.getLockFactory());
		boolean opened = false;
		try {
			this.reader = DirectoryReader.open(directory);
			this.indexSearcher = new IndexSearcher(reader);
			File infoFile = new File(dir, SEGMENT_INFO_FILE);
			if (infoFile.exists()) {
				InputStream in = new FileInputStream(infoFile);
				try {
					info.load(in);
				} finally {
					in.close();
				}
			}
			opened = true;
		} finally {
			if (!opened) {
				closeAfterFailedOpen();
			}
		}
	}

	private void closeAfterFailedOpen() {
		try {
			if (reader != null) {
				reader.close();
			}
		} catch (IOException e) {
			log.warn("Could not close reader of segment " + segmentId, e);
		}
		try {
			directory.close();
		} catch (IOException e) {
			log.warn("Could not close directory of segment " + segmentId, e);
		}
	}

	public String getSegmentId() {
		return segmentId;
	}

	public IndexReader getIndexReader() {
		return reader;
	}

	public void search(Query query, DefaultSearcher.DefaultHitCollector collector, boolean updateResults) throws IOException {
		collector.setMaxDoc(reader.maxDoc());
		indexSearcher.search(query, collector);
		if (updateResults) {
			collector.updateResults();
		}
	}

	/** Time zone the dates of the segment were stored in; null when not recorded. */
	public TimeZone getStoredTimeZone() {
		String id = info.getProperty("storedTimeZone");
		return id == null ? null : TimeZone.getTimeZone(id);
	}

	/** Time zone of the log when the segment was written; null when not recorded. */
	public TimeZone getLbmTimeZone() {
		String id = info.getProperty("lbmTimeZone");
		return id == null ? null : TimeZone.getTimeZone(id);
	}

	/** First record time of the segment (ms), -1 when unknown. */
	public long getStartTime() {
		return getLong("startTime");
	}

	/** Last record time of the segment (ms), -1 when unknown. */
	public long getEndTime() {
		return getLong("endTime");
	}

	public StoreFileDataReference getMinRef() {
		String key = info.getProperty("minRefKey");
		return key == null ? null : new StoreFileDataReference(key);
	}

	public StoreFileDataReference getMaxRef() {
		String key = info.getProperty("maxRefKey");
		return key == null ? null : new StoreFileDataReference(key);
	}

	public boolean isSplitIpTokens() {
		return Boolean.parseBoolean(info.getProperty("splitIpTokens", "false"));
	}

	public boolean isOptimizeNullSearch() {
		return Boolean.parseBoolean(info.getProperty("optimizeNullSearch", "false"));
	}

	protected long getLong(String key) {
		String value = info.getProperty(key);
		try {
			return value == null ? -1 : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			log.error("Bad " + key + " in segment " + segmentId + ": " + value);
			return -1;
		}
	}

	public void close() throws IOException {
		reader.close();
		directory.close();
	}
}
