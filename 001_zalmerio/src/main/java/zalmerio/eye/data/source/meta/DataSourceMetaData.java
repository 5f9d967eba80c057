/*
 * What the indexer recorded about one data source it indexed (written beside the index as a .meta
 * file): the source's name.
 */
package zalmerio.eye.data.source.meta;

import java.io.Serializable;

public class DataSourceMetaData implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String dsName;

	public DataSourceMetaData(String dsName) {
		this.dsName = dsName;
	}

	public String getDsName() {
		return dsName;
	}
}
