/*
 * The kinds of data source offered when adding data (conf/resources/administration/logSources.json
 * and the data-source plugins).
 */
package zalmerio.middleware.bl.manager.addata.pojo;

import lombok.Data;

@Data
public class LogSources
{
	private LogSource[] sources;
}
