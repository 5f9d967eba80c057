/*
 * File names across indexing versions of a log: index entries keep the name a file had when it
 * was indexed (with the indexing version), while files may be renamed later (rolled logs). The
 * mapping is kept in <index dir>/fileNamesVersions properties as "<version>.<name>=<name in
 * the next version>"; the meta data of the indexed files (<name>.meta) lie in <index dir>/meta.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class VersionFileNamesMapper {
	private static final Logger log = Logger.getLogger(VersionFileNamesMapper.class);

	public static final String MAPPING_FILE = "fileNamesVersions";
	public static final String META_DATA_DIR = "meta";

	protected File indexDir;
	protected Properties mapping = new Properties();
	protected int lastVersion = -1;

	public VersionFileNamesMapper(String indexDir) {
		this(indexDir, false, true);
	}

	/**
	 * With allowNullIndexDir a null directory gives an empty mapper (every name maps to itself);
	 * load reads the mapping file now.
	 */
	public VersionFileNamesMapper(String indexDir, boolean allowNullIndexDir, boolean load) {
		if (indexDir == null && !allowNullIndexDir) {
			throw new IllegalArgumentException("No index directory");
		}
		this.indexDir = indexDir == null ? null : new File(indexDir);
		if (load || allowNullIndexDir) {
			load();
		}
	}

	protected void load() {
		if (indexDir == null) {
			return;
		}
		File file = new File(indexDir, MAPPING_FILE);
		if (!file.exists()) {
			return;
		}
		try {
			InputStream in = new FileInputStream(file);
			try {
				mapping.load(in);
			} finally {
				in.close();
			}
			for (String key : mapping.stringPropertyNames()) {
				int dot = key.indexOf('.');
				if (dot > 0) {
					lastVersion = Math.max(lastVersion, Integer.parseInt(key.substring(0, dot)) + 1);
				}
			}
		} catch (IOException | NumberFormatException e) {
			log.error("Failed to read " + file, e);
		}
	}

	/**
	 * The name a file indexed at the given version has in the last indexing version (followed
	 * through each later version); the name itself when it was never renamed.
	 */
	public String getFileNameInLastIndexingVersion(String fileName, int version) {
		String name = fileName;
		for (int v = version; v < lastVersion; v++) {
			String next = mapping.getProperty(v + "." + name);
			if (next != null) {
				name = next;
			}
		}
		return name;
	}

	public File getMetaDataDir() {
		return indexDir == null ? null : new File(indexDir, META_DATA_DIR);
	}
}
