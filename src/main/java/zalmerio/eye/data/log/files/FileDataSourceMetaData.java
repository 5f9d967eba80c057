/*
 * Meta data of an indexed file: its name besides the source name.
 */
package zalmerio.eye.data.log.files;

import zalmerio.eye.data.source.meta.DataSourceMetaData;

public class FileDataSourceMetaData extends DataSourceMetaData {
	private static final long serialVersionUID = 1L;

	protected String fileName;

	public FileDataSourceMetaData(String dsName, String fileName) {
		super(dsName);
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}
}
