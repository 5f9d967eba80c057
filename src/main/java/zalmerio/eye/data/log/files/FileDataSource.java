/*
 * The data source of one log file.
 */
package zalmerio.eye.data.log.files;

import java.io.File;
import java.util.Comparator;

import zalmerio.eye.data.log.AbstractLogDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.meta.DataSourceMetaData;

public class FileDataSource extends AbstractLogDataSource {

	/** Orders file references by file name, then offset. */
	public static Comparator<DataReference> FileDataSourceComparator = KEY_COMPARATOR;

	protected File file;

	public FileDataSource(File file) {
		super(file.getPath());
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	/**
	 * True when the meta data was written for this file (same file name).
	 */
	public boolean metaDataMatches(DataSourceMetaData metaData) {
		if (metaData instanceof FileDataSourceMetaData) {
			String name = ((FileDataSourceMetaData) metaData).getFileName();
			return name != null && (name.equals(file.getName()) || name.equals(file.getPath()));
		}
		return false;
	}
}
