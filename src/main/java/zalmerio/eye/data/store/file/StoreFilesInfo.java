/*
 * The data files of a log's store, in order.
 */
package zalmerio.eye.data.store.file;

import java.io.Serializable;
import java.util.ArrayList;

public class StoreFilesInfo implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/**
	 * Entries stay in the order they were added, and duplicate names are not rejected.
	 * ZalmerioDataStoreHelper adds them in sorted file-name order.
	 */
	protected ArrayList<StoreFileInfo> storeFileInfos = new ArrayList<StoreFileInfo>();

	public void addStoreFileInfo(StoreFileInfo storeFileInfo) {
		storeFileInfos.add(storeFileInfo);
	}

	public StoreFileInfo[] getAllStoreFileInfos() {
		// A new array is built on each call, so changing the array leaves this list alone, but the
		// entries in it are the same objects.
		return storeFileInfos.toArray(new StoreFileInfo[0]);
	}

	public StoreFileInfo getStoreFileInfo(String fileName) {
		for (StoreFileInfo storeFileInfo : storeFileInfos) {
			// The first entry whose name matches exactly wins. A null fileName finds nothing and
			// returns null.
			if (storeFileInfo.getFileName().equals(fileName)) {
				return storeFileInfo;
			}
		}
		return null;
	}

	/**
	 * A copy holding copies of the file entries.
	 */
	public StoreFilesInfo clone() {
		StoreFilesInfo copy = new StoreFilesInfo();
		for (StoreFileInfo storeFileInfo : storeFileInfos) {
			// Each entry is cloned, so setting fields on the copy's entries (such as loading their
			// block index) leaves the original's entries unchanged.
			copy.addStoreFileInfo(storeFileInfo.clone());
		}
		return copy;
	}
}
