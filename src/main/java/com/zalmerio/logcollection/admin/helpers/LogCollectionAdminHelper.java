/*
 * Where the collection of a log keeps what it archives: the archive folder of the log's store.
 */
package com.zalmerio.logcollection.admin.helpers;

import java.io.File;

import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.system.LogCollectionPolicy;

import zalmerio.eye.data.store.ZalmerioDataStoreManager;

public class LogCollectionAdminHelper {
	public static FileLocationInfo createArchivingFileLocationInfo(String lbmId, LogCollectionPolicy policy) {
		return new FileLocationInfo(new File(ZalmerioDataStoreManager.getInstance().getLogStoreDirectory(lbmId), "archive"));
	}
}
