/*
 * Writes a data source's .meta file in the form MetaDataReader reads: dsName, and blockId and size
 * for a store position.
 */
package zalmerio.eye.data.source.meta;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import zalmerio.eye.data.log.store.StoreFileDataReference;

public class MetaDataWriter {
	protected DataSourceMetaData metaData;
	protected File dir;

	public MetaDataWriter(DataSourceMetaData metaData, File dir) {
		this.metaData = metaData;
		this.dir = dir;
	}

	public void writeMetaData(File file) throws Exception {
		dir.mkdirs();
		Properties props = new Properties();
		props.setProperty("dsName", metaData.getDsName());
		if (metaData.getRef() instanceof StoreFileDataReference) {
			props.setProperty("blockId", String.valueOf(((StoreFileDataReference) metaData.getRef()).getBlockId()));
			props.setProperty("size", String.valueOf(metaData.getSize()));
		}
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, null);
		}
	}
}
