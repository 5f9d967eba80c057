/*
 * The data source of a log made of several files (one FileDataSource each, in the data source
 * manager, keyed by file name), with its update settings. A log defined by a folder and a file
 * name pattern gets its files listed by update(), in name order; its references are
 * "fileName@offset".
 */
package zalmerio.eye.data.log.files;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Pattern;

import zalmerio.eye.data.log.AbstractLogDataSource;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;

public class MultiFilesDataSource extends AbstractLogDataSource {
	protected LinearMultiDataSourceManager dataSourceManager = new LinearMultiDataSourceManager();
	protected boolean updateLines = false;
	protected boolean dynamicFile = false;
	protected boolean forceMetaDataCheck = false;
	protected boolean doUpdateOnInit = false;
	protected File dir;
	protected Pattern filePattern;

	public MultiFilesDataSource(String id) {
		super(id);
	}

	/**
	 * The files of dir whose names match the regular expression filePattern (all files when null).
	 */
	public MultiFilesDataSource(String id, File dir, String filePattern) {
		super(id);
		this.dir = dir;
		this.filePattern = filePattern == null ? null : Pattern.compile(filePattern);
	}

	public LinearMultiDataSourceManager getDataSourceManager() {
		return dataSourceManager;
	}

	/**
	 * Re-reads the list of files of the log's folder; without a folder the files added stay as
	 * they are.
	 */
	public void update() throws Exception {
		if (dir == null) {
			return;
		}
		LinearMultiDataSourceManager manager = new LinearMultiDataSourceManager();
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.isFile() && (filePattern == null || filePattern.matcher(file.getName()).matches())) {
					manager.addDataSource(file.getName(), new FileDataSource(file));
				}
			}
		}
		dataSourceManager = manager;
		int count = manager.getDataSourceCount();
		if (count == 0) {
			setBounds(null, null);
		} else {
			File first = ((FileDataSource) manager.getDataSourceAt(0)).getFile();
			File last = ((FileDataSource) manager.getDataSourceAt(count - 1)).getFile();
			setBounds(MultiFilesDataReference.createFileDataReference("0", first.getName(), -1),
					MultiFilesDataReference.createFileDataReference("" + last.length(), last.getName(), -1));
		}
	}

	public File getDir() {
		return dir;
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
