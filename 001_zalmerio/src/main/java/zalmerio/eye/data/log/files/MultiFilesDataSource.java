/*
 * The data source of a log made of several files (one FileDataSource each, in the data source
 * manager), with its update settings.
 */
package zalmerio.eye.data.log.files;

import zalmerio.eye.data.log.AbstractLogDataSource;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;

public class MultiFilesDataSource extends AbstractLogDataSource {
	protected LinearMultiDataSourceManager dataSourceManager = new LinearMultiDataSourceManager();
	protected boolean updateLines = false;
	protected boolean dynamicFile = false;
	protected boolean forceMetaDataCheck = false;
	protected boolean doUpdateOnInit = false;

	public MultiFilesDataSource(String id) {
		super(id);
	}

	public LinearMultiDataSourceManager getDataSourceManager() {
		return dataSourceManager;
	}

	/**
	 * Re-reads the list of files; the files added stay as they are here.
	 */
	public void update() throws Exception {
	}

	public boolean isUpdateLines() {
		return updateLines;
	}

	public boolean isDynamicFile() {
		return dynamicFile;
	}

	public boolean isForceMetaDataCheck() {
		return forceMetaDataCheck;
	}

	public boolean isDoUpdateOnInit() {
		return doUpdateOnInit;
	}
}
