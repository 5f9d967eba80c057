/*
 * A folder collected data is archived in.
 */
package com.zalmerio.logcollection.locations.files;

import java.io.File;

public class FileLocationInfo {
	protected File directory;

	public FileLocationInfo(File directory) {
		this.directory = directory;
	}
}
