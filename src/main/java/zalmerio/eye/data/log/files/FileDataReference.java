/*
 * A position in a log file: the key is "fileName@offset".
 */
package zalmerio.eye.data.log.files;

import zalmerio.eye.data.source.DataReference;

public class FileDataReference extends DataReference {
	private static final long serialVersionUID = 1L;

	protected String fileName;

	public FileDataReference(String key, String fileName) {
		super(key);
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}
}
