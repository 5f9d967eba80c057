/*
 * The data source of a Windows event log.
 */
package zalmerio.eye.data.log.winevent;

import zalmerio.eye.data.log.AbstractLogDataSource;

public class WinEventDataSource extends AbstractLogDataSource {
	public WinEventDataSource(String id) {
		super(id);
	}
}
