/*
 * One data file of a log's store: its name, the length of its committed data, and the index of its
 * blocks, kept beside it in <name>.fbi and made by the process-wide FileBlocksInfoFactories.
 */
package zalmerio.eye.data.store.file;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StoreFileInfo implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	protected String fileName;
	protected long endPosition;
	protected byte version = IFileBlocksInfo.FILE_BLOCK_INFO_CURRENT_VERSION;
	protected IFileBlocksInfo fileBlocksInfo;
	protected boolean filesBlocksInfoLoaded = false;

	public StoreFileInfo(String fileName, long endPosition) {
		this.fileName = fileName;
		this.endPosition = endPosition;
	}

	public String getFileName() {
		return fileName;
	}

	public long getEndPosition() {
		return endPosition;
	}

	public IFileBlocksInfo getFileBlocksInfo() {
		return fileBlocksInfo;
	}

	public void setFileBlocksInfo(IFileBlocksInfo fileBlocksInfo) {
		this.fileBlocksInfo = fileBlocksInfo;
	}

	public boolean isFilesBlocksInfoLoaded() {
		return filesBlocksInfoLoaded;
	}

	public void setFilesBlocksInfoLoaded(boolean filesBlocksInfoLoaded) {
		this.filesBlocksInfoLoaded = filesBlocksInfoLoaded;
	}

	/**
	 * Loads the block index of this file from <dir>/<fileName>.fbi, keeping only the blocks inside
	 * the committed data; true when loaded.
	 */
	public boolean loadFileBlocksInfo(File dir, boolean detailed) {
		IFileBlocksInfo blocksInfo = FileBlocksInfoFactories.getDefault().create(version);
		blocksInfo.setStoreFileInfoEndPosition(endPosition);
		if (!blocksInfo.load(new File(dir, fileName + IFileBlocksInfo.BLOCKS_INFO_FILE_SUFFIX), detailed)) {
			return false;
		}
		fileBlocksInfo = blocksInfo;
		filesBlocksInfoLoaded = true;
		return true;
	}

	/**
	 * Keeps the blocks in memory without their details.
	 */
	public void replaceDetailedFileBlockInfos() {
		if (fileBlocksInfo != null) {
			fileBlocksInfo.replaceDetailedFileBlockInfos();
		}
	}

	/**
	 * The same file with the same committed length.
	 */
	public boolean storeFileInfoEquals(StoreFileInfo other) {
		return other != null && fileName.equals(other.fileName) && endPosition == other.endPosition && version == other.version;
	}

	public StoreFileInfo clone() {
		try {
			return (StoreFileInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * What a save of a block index wrote: the bytes, the new end of the index file, the blocks
	 * written, and the errors met.
	 */
	public static class StoreFileInfoSaveResponse implements Serializable {
		private static final long serialVersionUID = 1L;

		protected int numberOfBytesWritten;
		protected long endPosition;
		protected IFileBlocksInfo fileBlocksInfo;
		protected List<String> errorMessages = new ArrayList<String>();

		public int getNumberOfBytesWritten() {
			return numberOfBytesWritten;
		}

		public void setNumberOfBytesWritten(int numberOfBytesWritten) {
			this.numberOfBytesWritten = numberOfBytesWritten;
		}

		public void setEndPosition(long endPosition) {
			this.endPosition = endPosition;
		}

		public void setFileBlocksInfo(IFileBlocksInfo fileBlocksInfo) {
			this.fileBlocksInfo = fileBlocksInfo;
		}

		public List<String> getErrorMessages() {
			return errorMessages;
		}

		public void addErrorMessage(String errorMessage) {
			errorMessages.add(errorMessage);
		}
	}
}
