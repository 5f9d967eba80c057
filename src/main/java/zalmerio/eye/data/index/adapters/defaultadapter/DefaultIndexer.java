/*
 * The indexing side of the default adapter: writes a log's index, which the DefaultSearcher reads,
 * with the analyzer the searcher must parse date queries with too. Each run indexes the records
 * added to each of the log's files since the last run (after the length of the file its
 * indexMaxRef properties record as indexed) into a new segment of the log's index directory. A record is one line (complete lines only) starting with its time in the log's
 * date format; a line without one takes the time of the record before it. One index document is a
 * block of consecutive records of one file inside one step of MAX_BLOCK_TIMESPAN, at most
 * MAX_BLOCK_RECORDS records.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.util.Version;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.SegmentIndexSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.io.ZalmerioSimpleCharStream;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;
import zalmerio.eye.util.DateUtil;

public class DefaultIndexer extends IndexAdapter {
	private static final Logger log = Logger.getLogger(DefaultIndexer.class);

	/** Records of one index document at most (setting index.adapters.defaultadapter.maxBlockRecords). */
	public static final int MAX_BLOCK_RECORDS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.maxBlockRecords", 1000);

	/** Key prefix, in the indexMaxRef properties, of the bytes of each file indexed. */
	public static final String INDEXED_LENGTH = "indexedLength.";

	/** Index fields (contents, dates) are split on white space only and keep their case. */
	protected Analyzer analyzer = new WhitespaceAnalyzer(Version.LUCENE_40);

	public Analyzer getAnalyzer() {
		return analyzer;
	}

	/**
	 * Indexes what was added to the log since the last run; the number of records indexed, -1
	 * when the log is unknown, is not a log of files or can't be indexed. The log's pooled
	 * searcher is reopened when records were added.
	 */
	public int index(String lbmId) {
		LinearBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId, true);
		LinearDataSource lds = lbm == null ? null : lbm.getLinearDataBuilder().getLinearDataSource();
		if (!(lds instanceof MultiFilesDataSource)) {
			log.error("Log " + lbmId + " is not a log of files and is not indexed");
			return -1;
		}
		synchronized (lbmId.intern()) {
			try {
				int count = index(lbm, (MultiFilesDataSource) lds);
				if (count > 0) {
					SearchEngineManager.getInstance().updateDefaultSearcher(lbmId);
				}
				return count;
			} catch (Exception e) {
				log.error("Failed to index log " + lbmId, e);
				return -1;
			}
		}
	}

	protected int index(LinearBrowsingManager lbm, MultiFilesDataSource ds) throws Exception {
		ds.update();
		File indexDir = new File(DefaultIndexingHelper.getIndexDirectory(lbm.getId()));
		Properties maxRef = DefaultIndexingHelper.getIndexMaxRef(lbm.getId());
		RecordMask mask = lbm.getRecordMask();
		SimpleDateFormat dateFormat = mask == null || mask.getDatePattern() == null ? null : new SimpleDateFormat(mask.getDatePattern());
		Calendar cal = Calendar.getInstance();

		File segmentDir = null;
		IndexWriter writer = null;
		Block lastBlock = null;
		int count = 0;
		long minTime = -1;
		long maxTime = -1;
		Exception failure = null;
		try {
			LinearMultiDataSourceManager files = ds.getDataSourceManager();
			for (int i = 0; i < files.getDataSourceCount(); i++) {
				File file = ((FileDataSource) files.getDataSourceAt(i)).getFile();
				long from = Long.parseLong(maxRef.getProperty(INDEXED_LENGTH + file.getName(), "0"));
				if (file.length() <= from) {
					continue;
				}
				List<Block> blocks = readBlocks(file, from, dateFormat, cal);
				for (Block block : blocks) {
					if (writer == null) {
						segmentDir = newSegmentDir(indexDir);
						writer = new IndexWriter(DefaultIndexingHelper.open(segmentDir, DefaultIndexingHelper.getLockFactory()), new IndexWriterConfig(Version.LUCENE_40, analyzer));
					}
					writer.addDocument(block.toDocument(file));
					count += block.texts.size();
					if (block.startTime != -1 && (minTime == -1 || block.startTime < minTime)) {
						minTime = block.startTime;
					}
					maxTime = Math.max(maxTime, block.endTime);
					lastBlock = block;
					int last = block.offsets.size() - 1;
					maxRef.setProperty(INDEXED_LENGTH + file.getName(), "" + (block.offsets.get(last) + block.lengths.get(last)));
				}
			}
		} catch (Exception e) {
			failure = e;
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
		if (lastBlock == null) {
			if (failure != null) {
				throw failure;
			}
			return 0;
		}
		Properties segmentInfo = new Properties();
		if (minTime != -1) {
			segmentInfo.setProperty("startTime", "" + minTime);
			segmentInfo.setProperty("endTime", "" + maxTime);
		}
		store(segmentInfo, new File(segmentDir, SegmentIndexSearcher.SEGMENT_INFO_FILE));

		int last = lastBlock.offsets.size() - 1;
		maxRef.setProperty("maxRefFile", lastBlock.fileName);
		maxRef.setProperty("maxRefKey", lastBlock.fileName + "@" + lastBlock.offsets.get(last));
		maxRef.setProperty("maxRefLength", "" + lastBlock.lengths.get(last));
		if (minTime != -1) {
			maxRef.setProperty("dateSearchSupport", "true");
			if (maxRef.getProperty("firstDateSupportedDocument") == null) {
				maxRef.setProperty("firstDateSupportedDocument", "" + minTime);
			}
			long prevMax = Long.parseLong(maxRef.getProperty("maxDate", "-1"));
			maxRef.setProperty("maxDate", "" + Math.max(prevMax, maxTime));
		}
		store(maxRef, new File(indexDir, DefaultIndexingHelper.INDEX_MAX_REF_FILE));
		if (failure != null) {
			throw failure;
		}
		log.info("Indexed " + count + " records of log " + lbm.getId() + " into " + segmentDir);
		return count;
	}

	/**
	 * A new segment directory after the existing ones (six-digit numbers).
	 */
	protected File newSegmentDir(File indexDir) throws IOException {
		int next = 0;
		File[] files = indexDir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory() && f.getName().matches("\\d+")) {
					next = Math.max(next, Integer.parseInt(f.getName()) + 1);
				}
			}
		}
		File dir = new File(indexDir, String.format("%06d", next));
		if (!dir.mkdirs()) {
			throw new IOException("Failed to create index segment " + dir);
		}
		return dir;
	}

	/**
	 * The complete lines of the file from the offset on, as blocks.
	 */
	protected List<Block> readBlocks(File file, long from, SimpleDateFormat dateFormat, Calendar cal) throws IOException {
		List<Block> blocks = new ArrayList<Block>();
		Block block = null;
		long time = -1;
		long offset = from;
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			in.skipNBytes(from);
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				if (b != '\n') {
					line.write(b);
					continue;
				}
				int length = line.size() + 1;
				String text = line.toString(StandardCharsets.UTF_8);
				line.reset();
				if (text.endsWith("\r")) {
					text = text.substring(0, text.length() - 1);
				}
				long recordTime = parseTime(text, dateFormat);
				if (recordTime != -1) {
					time = recordTime;
				}
				long step = time == -1 ? -1 : DateUtil.getStartTimeByStep(time, ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN, cal);
				if (block == null || block.texts.size() >= MAX_BLOCK_RECORDS || block.step != step) {
					block = new Block(file.getName(), step);
					blocks.add(block);
				}
				block.add(text, time, offset, length);
				offset += length;
			}
		} finally {
			in.close();
		}
		return blocks;
	}

	protected long parseTime(String text, SimpleDateFormat dateFormat) {
		if (dateFormat == null) {
			return -1;
		}
		Date date = dateFormat.parse(text, new ParsePosition(0));
		return date == null ? -1 : date.getTime();
	}

	protected static void store(Properties prop, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			prop.store(out, null);
		} finally {
			out.close();
		}
	}

	/**
	 * Consecutive records of one file: their texts, times, offsets and lengths (bytes, with the
	 * line end).
	 */
	protected static class Block {
		String fileName;
		long step;
		long startTime = -1;
		long endTime = -1;
		List<String> texts = new ArrayList<String>();
		List<Long> times = new ArrayList<Long>();
		List<Long> offsets = new ArrayList<Long>();
		List<Integer> lengths = new ArrayList<Integer>();

		Block(String fileName, long step) {
			this.fileName = fileName;
			this.step = step;
		}

		void add(String text, long time, long offset, int length) {
			texts.add(text);
			times.add(time);
			offsets.add(offset);
			lengths.add(length);
			if (startTime == -1) {
				startTime = time;
			}
			endTime = Math.max(endTime, time);
		}

		/**
		 * The index document: the records as "contents" (one per line, stored for the record
		 * queries) with their times ("recordTimes"), the references of the first and the last
		 * record, the length in bytes, the time range and the "_startTime_dv" doc values.
		 */
		Document toDocument(File file) {
			long length = 0;
			StringBuilder recordTimes = new StringBuilder();
			for (int i = 0; i < texts.size(); i++) {
				length += lengths.get(i);
				recordTimes.append(i == 0 ? "" : " ").append(times.get(i));
			}
			String startRefKey = fileName + "@" + offsets.get(0);
			Document d = new Document();
			d.add(new TextField("contents", String.join("\n", texts), Field.Store.YES));
			d.add(new StoredField("recordTimes", recordTimes.toString()));
			d.add(new StoredField("path", file.getAbsolutePath()));
			d.add(new StoredField("fileName", fileName));
			d.add(new StringField("startRefKey", startRefKey, Field.Store.YES));
			d.add(new StringField("lastRefKey", fileName + "@" + offsets.get(offsets.size() - 1), Field.Store.YES));
			d.add(new StringField("uid", startRefKey, Field.Store.YES));
			d.add(new StoredField("length", "" + length));
			d.add(new StoredField("numRecords", "" + texts.size()));
			d.add(new StoredField("startTimeLong", "" + startTime));
			if (startTime != -1) {
				d.add(new StringField("startDate", ZalmerioDateTools.dateToString(new Date(startTime), ZalmerioDocument.RESOLUTION), Field.Store.YES));
				d.add(new StringField("endDate", ZalmerioDateTools.dateToString(new Date(endTime), ZalmerioDocument.RESOLUTION), Field.Store.YES));
			}
			d.add(new LongDocValuesField("_startTime_dv", startTime));
			return d;
		}
	}
}
