/*
 * The data source of a log made of several logs' data.
 */
package zalmerio.eye.data.log;

public class MultiLogDataSource extends AbstractLogDataSource {
	public MultiLogDataSource(String id) {
		super(id);
	}
}
