/*
 * What a file-based store holds at one commit: its data files.
 */
package zalmerio.eye.data.store.file;

import zalmerio.eye.data.store.ZalmerioDataInfo;

public class ZalmerioFilesInfo extends ZalmerioDataInfo {
	private static final long serialVersionUID = 1L;

	protected StoreFilesInfo storeFilesInfo;

	public ZalmerioFilesInfo(StoreFilesInfo storeFilesInfo) {
		this.storeFilesInfo = storeFilesInfo;
	}

	public StoreFilesInfo getStoreFilesInfo() {
		return storeFilesInfo;
	}

	public Object clone() {
		// super.clone copies fields shallowly, so until the next step the copy shares this
		// storeFilesInfo.
		ZalmerioFilesInfo copy = (ZalmerioFilesInfo) super.clone();
		if (storeFilesInfo != null) {
			// A new list of cloned entries lets callers change the copy without touching the
			// commit it came from. A null storeFilesInfo stays null in the copy.
			copy.storeFilesInfo = storeFilesInfo.clone();
		}
		return copy;
	}
}
