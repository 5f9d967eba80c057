/*
 * What the indexer or a collector recorded about one data source it read (written as a .meta
 * file): the source's name and, for a collector, where it resumes and the source's size then.
 */
package zalmerio.eye.data.source.meta;

import java.io.Serializable;

import zalmerio.eye.data.source.DataReference;

public class DataSourceMetaData implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String dsName;
	protected DataReference ref;
	protected long size = -1;

	public DataSourceMetaData(String dsName) {
		this.dsName = dsName;
	}

	public DataSourceMetaData(String dsName, DataReference ref, long size) {
		this.dsName = dsName;
		this.ref = ref;
		this.size = size;
	}

	public DataReference getRef() {
		return ref;
	}

	public long getSize() {
		return size;
	}

	public String getDsName() {
		return dsName;
	}
}
