/*
 * Runs the collection job of one of the node's logs of files (job collection_<log id>, the log's id
 * as its object). The records added to each file of the log since the log's last commit (complete
 * lines only: a line without its line end waits for the next run) are appended to the log's store
 * data file, in blocks of one file and at most BLOCK_SIZE bytes, which are added to the file's
 * block index. The data is then committed: the position reached in each file and the commit id are
 * saved in collection.properties of the log's store directory, and the commit is handed to the
 * log's data handler. A run that finds nothing new commits nothing. A block index holds positions
 * up to 2 GB, so a run that would add a block past them fails and commits nothing.
 */
package zalmerio.eye.data.store.log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.data.store.file.DetailedFileBlockInfo;
import zalmerio.eye.data.store.file.FileBlocksInfoFactories;
import zalmerio.eye.data.store.file.IFileBlocksInfo;
import zalmerio.eye.data.store.file.StoreFileInfo;
import zalmerio.eye.data.store.file.StoreFilesInfo;
import zalmerio.eye.data.store.file.ZalmerioFilesInfo;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;

public class LogDataCollectionJobExecuter extends ZalmeRioQueueJobExecuter {
	public static final String STORE_FILE_NAME = "0001.dat";
	public static final String COLLECTION_FILE = "collection.properties";
	/** Bytes of one block at most; a longer line is a block of its own. */
	public static final int BLOCK_SIZE = 1024 * 1024;

	protected IFileBlocksInfo blocksInfo;
	protected RandomAccessFile out;
	protected long nextBlockId;
	protected long readTime;

	@Override
	public ZalmeRioJobTaskResponse execute() throws Exception {
		String lbmId = job.getDetails().getObjectId();
		LinearBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId, true);
		LinearDataSource lds = lbm == null ? null : lbm.getLinearDataBuilder().getLinearDataSource();
		if (!(lds instanceof MultiFilesDataSource)) {
			return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAILURE, "Log " + lbmId + " is not a log of files");
		}
		MultiFilesDataSource ds = (MultiFilesDataSource) lds;
		if (!ds.getDir().isDirectory()) {
			log.error("The folder " + ds.getDir() + " of log " + lbmId + " is missing; nothing collected");
			return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAILURE, "The folder of log " + lbmId + " is missing");
		}
		ds.update();
		String datePattern = lbm.getRecordMask() == null ? null : lbm.getRecordMask().getDatePattern();
		SimpleDateFormat dateFormat = datePattern == null ? null : new SimpleDateFormat(datePattern);

		File dir = ZalmerioDataStoreManager.getInstance().getLogStoreDirectory(lbmId);
		dir.mkdirs();
		File positionsFile = new File(dir, COLLECTION_FILE);
		Properties positions = new Properties();
		if (positionsFile.exists()) {
			try (InputStream in = new FileInputStream(positionsFile)) {
				positions.load(in);
			}
		}
		File dataFile = new File(dir, STORE_FILE_NAME);
		StoreFileInfo storeFileInfo = new StoreFileInfo(STORE_FILE_NAME, dataFile.length());
		if (!new File(dir, STORE_FILE_NAME + IFileBlocksInfo.BLOCKS_INFO_FILE_SUFFIX).exists() || !storeFileInfo.loadFileBlocksInfo(dir, true)) {
			storeFileInfo.setFileBlocksInfo(FileBlocksInfoFactories.getDefault().create(IFileBlocksInfo.FILE_BLOCK_INFO_CURRENT_VERSION));
		}
		blocksInfo = storeFileInfo.getFileBlocksInfo();
		nextBlockId = blocksInfo.getSize() == 0 ? 0 : blocksInfo.getMaxSavedBlockId() + 1;
		long firstBlockId = nextBlockId;
		readTime = System.currentTimeMillis();
		status.setCurrentStatus("Collecting log " + lbmId);
		try (RandomAccessFile raf = new RandomAccessFile(dataFile, "rw")) {
			out = raf;
			out.seek(out.length());
			LinearMultiDataSourceManager files = ds.getDataSourceManager();
			for (int i = 0; i < files.getDataSourceCount(); i++) {
				File file = ((FileDataSource) files.getDataSourceAt(i)).getFile();
				long from = Long.parseLong(positions.getProperty("position." + file.getName(), "0"));
				if (file.length() < from) {
					from = 0;
				}
				if (file.length() > from) {
					positions.setProperty("position." + file.getName(), String.valueOf(from + collect(file, from, dateFormat)));
				}
			}
		} finally {
			status.setCurrentStatus("");
		}
		if (nextBlockId == firstBlockId) {
			return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.SUCCESS, "Nothing new in log " + lbmId);
		}
		StoreFileInfo.StoreFileInfoSaveResponse saveResponse = blocksInfo.save(new File(dir, STORE_FILE_NAME + IFileBlocksInfo.BLOCKS_INFO_FILE_SUFFIX));
		if (!saveResponse.getErrorMessages().isEmpty()) {
			return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAILURE, String.join("; ", saveResponse.getErrorMessages()));
		}
		long commitId = Long.parseLong(positions.getProperty("commitId", "0")) + 1;
		positions.setProperty("commitId", String.valueOf(commitId));
		try (OutputStream os = new FileOutputStream(positionsFile)) {
			positions.store(os, null);
		}
		StoreFilesInfo storeFilesInfo = new StoreFilesInfo();
		storeFilesInfo.addStoreFileInfo(new StoreFileInfo(STORE_FILE_NAME, dataFile.length()));
		ZalmerioDataStoreManager.getInstance().commitLogData(lbmId, new LogFileDataCommit(commitId, new ZalmerioFilesInfo(storeFilesInfo)), job);
		return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.SUCCESS, "Collected " + (nextBlockId - firstBlockId) + " blocks of log " + lbmId);
	}

	/**
	 * Appends the complete lines of the file from the offset on to the store, as blocks; the number
	 * of bytes taken.
	 */
	protected long collect(File file, long from, SimpleDateFormat dateFormat) throws Exception {
		ByteArrayOutputStream block = new ByteArrayOutputStream();
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		long taken = 0;
		int count = 0;
		long time = -1;
		long startTime = -1;
		long endTime = -1;
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			in.skipNBytes(from);
			for (int b; (b = in.read()) != -1;) {
				line.write(b);
				if (b != '\n') {
					continue;
				}
				Date date = dateFormat == null ? null : dateFormat.parse(line.toString(StandardCharsets.UTF_8), new ParsePosition(0));
				if (date != null) {
					time = date.getTime();
				}
				long recordTime = time == -1 ? readTime : time;
				startTime = startTime == -1 ? recordTime : Math.min(startTime, recordTime);
				endTime = Math.max(endTime, recordTime);
				taken += line.size();
				line.writeTo(block);
				line.reset();
				count++;
				if (block.size() >= BLOCK_SIZE) {
					addBlock(block, count, startTime, endTime);
					count = 0;
					startTime = -1;
					endTime = -1;
				}
			}
		}
		if (count > 0) {
			addBlock(block, count, startTime, endTime);
		}
		return taken;
	}

	protected void addBlock(ByteArrayOutputStream data, int count, long startTime, long endTime) throws Exception {
		if (out.getFilePointer() > Integer.MAX_VALUE) {
			throw new IOException("The store file of the log is full: its block index holds positions up to " + Integer.MAX_VALUE);
		}
		DetailedFileBlockInfo block = new DetailedFileBlockInfo(nextBlockId, (int) out.getFilePointer(), startTime, endTime, (byte) 1);
		block.setDataSize(data.size());
		block.setDataCount(count);
		block.setReadTime(readTime);
		out.write(data.toByteArray());
		data.reset();
		blocksInfo.addFileBlockInfo(nextBlockId++, block);
	}
}
