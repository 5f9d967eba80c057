/*
 * A position in one file of a multi-file log, with the length of the records block there (-1 when
 * not known). Its key is "fileName@offset"; a key given as the offset alone (as index uids keep
 * it) gets the file name put before it.
 */
package zalmerio.eye.data.log.files;

public class MultiFilesDataReference extends FileDataReference {
	private static final long serialVersionUID = 1L;

	protected int length;

	public MultiFilesDataReference(String key, String fileName, int length) {
		super(key, fileName);
		this.length = length;
	}

	public static MultiFilesDataReference createFileDataReference(String key, String fileName, int length) {
		if (key != null && fileName != null && key.indexOf('@') < 0) {
			key = fileName + "@" + key;
		}
		return new MultiFilesDataReference(key, fileName, length);
	}

	public int getLength() {
		return length;
	}
}
