/*
 * The data source of a log kept in the node's log store. The store's data files hold records one a
 * line, in blocks that their block indices describe; block ids grow across the log's files. The
 * current reference names the next block to read by its id.
 */
package zalmerio.eye.data.log.store;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.data.log.AbstractLogDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.store.ZalmerioDataStoreHelper;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.data.store.file.DetailedFileBlockInfo;
import zalmerio.eye.data.store.file.FileBlockInfo;
import zalmerio.eye.data.store.file.StoreFileInfo;
import zalmerio.eye.data.store.file.ZalmerioFilesInfo;

public class StoreDataSource extends AbstractLogDataSource {
	protected List<StoreFileInfo> storeFiles;

	public StoreDataSource(String id) {
		super(id);
	}

	/**
	 * The log's committed store files with their block indices.
	 */
	protected List<StoreFileInfo> getStoreFiles() {
		if (storeFiles == null) {
			storeFiles = new ArrayList<StoreFileInfo>();
			ZalmerioFilesInfo filesInfo = ZalmerioDataStoreHelper.getLogZalmerioFilesInfo0(id, true);
			if (filesInfo != null) {
				for (StoreFileInfo storeFileInfo : filesInfo.getStoreFilesInfo().getAllStoreFileInfos()) {
					if (storeFileInfo.getFileBlocksInfo() != null) {
						storeFiles.add(storeFileInfo);
					}
				}
			}
		}
		return storeFiles;
	}

	private static StoreFileDataReference blockRef(long blockId) {
		StoreFileDataReference ref = new StoreFileDataReference();
		ref.setBlockId(blockId);
		return ref;
	}

	@Override
	public void goStart() {
		ref = blockRef(0);
	}

	/**
	 * After the last block of the store.
	 */
	@Override
	public void goEnd() {
		long next = 0;
		for (StoreFileInfo storeFileInfo : getStoreFiles()) {
			for (FileBlockInfo block : storeFileInfo.getFileBlocksInfo().getSortedBlockInfosList()) {
				next = Math.max(next, block.getBlockId() + 1);
			}
		}
		ref = blockRef(next);
	}

	@Override
	public long getSize() {
		long size = 0;
		for (StoreFileInfo storeFileInfo : getStoreFiles()) {
			size += storeFileInfo.getEndPosition();
		}
		return size;
	}

	@Override
	public DataSourceMetaData getMetaData(Object context, DataReference ref, long size) {
		return new DataSourceMetaData(id, ref, size);
	}

	/**
	 * Reads the first block at or after the current reference and moves the reference past it;
	 * null at the end of the store.
	 */
	public StoreBlock readNextBlock() throws Exception {
		long from = ref instanceof StoreFileDataReference ? ((StoreFileDataReference) ref).getBlockId() : 0;
		for (StoreFileInfo storeFileInfo : getStoreFiles()) {
			for (FileBlockInfo block : storeFileInfo.getFileBlocksInfo().getSortedBlockInfosList()) {
				if (block.getBlockId() >= from && block instanceof DetailedFileBlockInfo) {
					ref = blockRef(block.getBlockId() + 1);
					return new StoreBlock(block, readRecords(storeFileInfo, (DetailedFileBlockInfo) block));
				}
			}
		}
		return null;
	}

	protected List<String> readRecords(StoreFileInfo storeFileInfo, DetailedFileBlockInfo block) throws Exception {
		File file = new File(ZalmerioDataStoreManager.getInstance().getLogStoreDirectory(id), storeFileInfo.getFileName());
		byte[] data = new byte[block.getDataSize()];
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.seek(block.getPosition());
			in.readFully(data);
		}
		List<String> records = new ArrayList<String>();
		for (String line : new String(data, StandardCharsets.UTF_8).split("\n")) {
			if (!line.isEmpty()) {
				records.add(line);
			}
		}
		return records;
	}

	/**
	 * A block of the store with its records.
	 */
	public static class StoreBlock {
		public final FileBlockInfo block;
		public final List<String> records;

		public StoreBlock(FileBlockInfo block, List<String> records) {
			this.block = block;
			this.records = records;
		}
	}
}
