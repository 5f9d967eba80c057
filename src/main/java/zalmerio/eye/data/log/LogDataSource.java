/*
 * The data source of a log.
 */
package zalmerio.eye.data.log;

import zalmerio.eye.data.source.LinearDataSource;

public interface LogDataSource extends LinearDataSource {
}
