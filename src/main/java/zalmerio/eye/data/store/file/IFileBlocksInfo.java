/*
 * Defines the in-memory index of one store file's blocks. It supports lookup and insertion by
 * block id, time-range queries and sorted listing, saving to and loading from a file, and merging
 * and cloning. It also carries the format version and position metadata kept with it.
 */
package zalmerio.eye.data.store.file;

import java.io.File;
import java.util.Comparator;
import java.util.List;

public interface IFileBlocksInfo {

	/**
	 * Suffix for block-info files.
	 */
	String BLOCKS_INFO_FILE_SUFFIX = ".fbi";
	byte FILE_BLOCK_INFO_VERSION_1 = 1;
	byte FILE_BLOCK_INFO_VERSION_2 = 2;
	int FILE_BLOCK_INFO_LENGTH_VERSION_1 = 24;
	/**
	 * A version 2 entry is 44 bytes: the 24 bytes of version 1 plus 20 more.
	 */
	int FILE_BLOCK_INFO_LENGTH_VERSION_2 = 24 + 20;

	/**
	 * Resolves to version 2.
	 */
	byte FILE_BLOCK_INFO_CURRENT_VERSION = FILE_BLOCK_INFO_VERSION_2;

	FileBlockInfo getFileBlockInfo(long blockId);

	FileBlockInfo addFileBlockInfo(long blockId, FileBlockInfo fileBlockInfo);

	boolean blockIdExists(long blockId);

	int getSize();

	int getNumberOfBlocks();

	List<FileBlockInfo> getFileBlockInfosByTime(long startTime, long endTime);

	List<FileBlockInfo> getFileBlockInfosByTime(long startTime, long endTime, boolean removeMargins);

	List<FileBlockInfo> getSortedBlockInfosList();

	List<FileBlockInfo> getSortedBlockInfosList(Comparator<FileBlockInfo> comapator);

	StoreFileInfo.StoreFileInfoSaveResponse save(File file);

	boolean load(File file);

	boolean load(File file, boolean readMetaInfoOnly);

	void merge(IFileBlocksInfo fileBlocksInfo);

	void replaceDetailedFileBlockInfos();

	void reset();

	Object clone();

	byte getVersion();

	void setVersion(byte version);

	long getEndPosition();

	void setEndPosition(long endPosition);

	long getStoreFileInfoEndPosition();

	void setStoreFileInfoEndPosition(long storeFileInfoEndPosition);

	long getMaxSavedBlockId();

	void setMaxSavedBlockId(long maxSavedBlockId);

	int getNumberOfDeletedBlocks();

	void setNumberOfDeletedBlocks(int numberOfDeletedBlocks);

	/**
	 * By default an instance is its own compatible snapshot; implementations may return another
	 * object.
	 */
	default IFileBlocksInfo toCompatibleSnapshot() {
		return this;
	}
}
