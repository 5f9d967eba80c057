/*
 * A multi-file log whose files are read over SSH.
 */
package zalmerio.eye.data.log.files;

public class SshMediaMultiFilesDataSource extends MultiFilesDataSource {
	public SshMediaMultiFilesDataSource(String id) {
		super(id);
	}
}
