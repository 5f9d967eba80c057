/*
 * Reads what the store holds of a log: the files of its last data commit, or, without one, the
 * data files (*.dat) of its store directory at their current length, in name order.
 */
package zalmerio.eye.data.store;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.data.store.file.StoreFileInfo;
import zalmerio.eye.data.store.file.StoreFilesInfo;
import zalmerio.eye.data.store.file.ZalmerioFilesInfo;

public class ZalmerioDataStoreHelper {
	public static final String DATA_FILE_SUFFIX = ".dat";

	/**
	 * The log's store files (a copy the caller may change), with their block indices loaded (with
	 * their details) when loadBlocksInfo; null when the log has no store directory.
	 */
	public static ZalmerioFilesInfo getLogZalmerioFilesInfo0(String lbmId, boolean loadBlocksInfo) {
		File dir = ZalmerioDataStoreManager.getInstance().getLogStoreDirectory(lbmId);
		if (!dir.isDirectory()) {
			return null;
		}
		ZalmerioFilesInfo filesInfo = null;
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
		DataCommit commit = logInfo.getLogDataInfo() == null ? null : logInfo.getLogDataInfo().getLastDataCommit();
		if (commit != null && commit.getDataInfo() instanceof ZalmerioFilesInfo) {
			filesInfo = (ZalmerioFilesInfo) commit.getDataInfo().clone();
		} else {
			File[] files = dir.listFiles((d, name) -> name.endsWith(DATA_FILE_SUFFIX));
			Arrays.sort(files);
			StoreFilesInfo storeFilesInfo = new StoreFilesInfo();
			for (File file : files) {
				storeFilesInfo.addStoreFileInfo(new StoreFileInfo(file.getName(), file.length()));
			}
			filesInfo = new ZalmerioFilesInfo(storeFilesInfo);
		}
		if (loadBlocksInfo) {
			for (StoreFileInfo storeFileInfo : filesInfo.getStoreFilesInfo().getAllStoreFileInfos()) {
				storeFileInfo.loadFileBlocksInfo(dir, true);
			}
		}
		return filesInfo;
	}

	/**
	 * The store files of each log that has a store directory, by log id.
	 */
	public static HashMap<String, ZalmerioFilesInfo> getAllZalmerioFilesInfo(String[] lbmIds, boolean loadBlocksInfo) {
		HashMap<String, ZalmerioFilesInfo> result = new HashMap<String, ZalmerioFilesInfo>();
		for (String lbmId : lbmIds) {
			ZalmerioFilesInfo filesInfo = getLogZalmerioFilesInfo0(lbmId, loadBlocksInfo);
			if (filesInfo != null) {
				result.put(lbmId, filesInfo);
			}
		}
		return result;
	}
}
