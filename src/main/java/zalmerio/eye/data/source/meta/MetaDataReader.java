/*
 * Reads a data source's .meta file (a properties file with dsName, fileName for files, blockId and
 * size for a store position); null when the file is missing or unreadable.
 */
package zalmerio.eye.data.source.meta;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.eye.data.log.files.FileDataSourceMetaData;
import zalmerio.eye.data.log.store.StoreFileDataReference;

public class MetaDataReader {
	private static final Logger log = Logger.getLogger(MetaDataReader.class);

	public static DataSourceMetaData readMetaData(File file) {
		if (file == null || !file.isFile()) {
			return null;
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		} catch (Exception e) {
			log.error("Failed to read meta data file " + file, e);
			return null;
		}
		String fileName = props.getProperty("fileName");
		if (fileName != null) {
			return new FileDataSourceMetaData(props.getProperty("dsName", fileName), fileName);
		}
		String blockId = props.getProperty("blockId");
		if (blockId != null) {
			StoreFileDataReference ref = new StoreFileDataReference();
			ref.setBlockId(Long.parseLong(blockId));
			return new DataSourceMetaData(props.getProperty("dsName"), ref, Long.parseLong(props.getProperty("size", "-1")));
		}
		return new DataSourceMetaData(props.getProperty("dsName"));
	}
}
