/*
 * Where and how the default index of a log is kept: the index directory of a log (one
 * subdirectory per segment, each a Lucene index, plus the "indexMaxRef" properties of the last
 * indexed position), opening it for search, and the last indexed position.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.LockFactory;
import org.apache.lucene.store.NativeFSLockFactory;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.SearcherWrapper;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.MultiSegmentIndexSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.SegmentIndexSearcher;
import zalmerio.eye.data.log.db.OnlineDBDataReference;
import zalmerio.eye.data.log.files.MultiFilesDataReference;
import zalmerio.eye.data.log.winevent.WinEventDataReference;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;

public class DefaultIndexingHelper {
	private static final Logger log = Logger.getLogger(DefaultIndexingHelper.class);

	public static final String INDEX_MAX_REF_FILE = "indexMaxRef";

	private static LockFactory lockFactory = new NativeFSLockFactory();

	/**
	 * Queues job indexing_<log id>, run by DefaultIndexingJobExecuter, which indexes what was added
	 * to the log, with the given user, level and priority (each when positive), the store's last
	 * data id under "storeDataLastId", and, with sticky allocation (jobs.useStickyJobAllocation),
	 * the collection job's worker.
	 */
	public static void addIndexingJob(ZalmeRioQueueJob collectionJob, String lbmId, ZalmerioUser user, int jobLevel, int jobPriority, long dataLastId) {
		try {
			ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("indexing_" + lbmId, "indexing", "Indexing of log " + LogsManager.getInstance().getLogInfo(lbmId).getLbmNameAndId());
			details.setObjectId(lbmId);
			details.setObjectType("Log");
			details.setExtraData("storeDataLastId", dataLastId);
			details.setExecuterClass(DefaultIndexingJobExecuter.class.getName());
			ZalmeRioQueueJob job = new ZalmeRioQueueJob(details);
			job.setUser(user);
			if (jobLevel > 0) {
				job.setJobLevel(jobLevel);
			}
			if (jobPriority > 0) {
				job.getExecutionPolicy().setPriority(jobPriority);
			}
			if (collectionJob != null && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.useStickyJobAllocation", false)) {
				job.setPreferredWorkerId(collectionJob.getWorkerId());
			}
			ZalmeRioJobsManager.getInstance().addJob(job);
		} catch (Exception e) {
			log.error("Failed to add indexing job for log " + lbmId, e);
		}
	}

	/**
	 * Deletes the log's index (its pooled searcher is dropped first), so that it is indexed anew.
	 */
	public static void deleteIndex(String lbmId) throws IOException {
		SearchEngineManager.getInstance().updateDefaultSearcher(lbmId);
		File dir = new File(getIndexDirectory(lbmId));
		if (dir.exists()) {
			try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
				for (java.nio.file.Path path : (Iterable<java.nio.file.Path>) paths.sorted(java.util.Comparator.reverseOrder())::iterator) {
					Files.delete(path);
				}
			}
		}
	}

	/**
	 * The index directory of a log: <index.directory>/<log id>; the setting (default data/index/)
	 * is taken from the home folder unless it is an absolute path.
	 */
	public static String getIndexDirectory(String lbmId) {
		String dir = Configuration.getInstance().getPropertiesManager().getProperty("index.directory", "data/index/");
		if (!dir.endsWith("/")) {
			dir += "/";
		}
		return (new File(dir).isAbsolute() ? "" : Configuration.ZALMERIO_ROOT_PATH) + dir + lbmId;
	}

	public static LockFactory getLockFactory() {
		return lockFactory;
	}

	public static Directory open(File dir, LockFactory lockFactory) throws IOException {
		return FSDirectory.open(dir, lockFactory);
	}

	/**
	 * A reader over the log's index: the directory itself when it holds an index, else all its
	 * segments joined. Lucene 4 readers are read-only, so readOnly changes nothing.
	 */
	public static IndexReader openIndexReader(String lbmId, Directory dir, boolean readOnly) throws IOException {
		if (DirectoryReader.indexExists(dir)) {
			return DirectoryReader.open(dir);
		}
		List<File> segmentDirs = getSegmentDirectories(lbmId);
		IndexReader[] readers = new IndexReader[segmentDirs.size()];
		try {
			for (int i = 0; i < readers.length; i++) {
				readers[i] = DirectoryReader.open(open(segmentDirs.get(i), lockFactory));
			}
		} catch (IOException e) {
			for (IndexReader reader : readers) {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e1) {
						e.addSuppressed(e1);
					}
				}
			}
			throw e;
		}
		return new MultiReader(readers, true);
	}

	/**
	 * The segment directories of the log's index (subdirectories holding a Lucene index), in name
	 * order.
	 */
	public static List<File> getSegmentDirectories(String lbmId) {
		List<File> result = new ArrayList<File>();
		File[] files = new File(getIndexDirectory(lbmId)).listFiles();
		if (files == null) {
			return result;
		}
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory() && DirectoryReader.indexExists(openQuietly(file))) {
				result.add(file);
			}
		}
		return result;
	}

	private static Directory openQuietly(File dir) {
		try {
			return open(dir, lockFactory);
		} catch (IOException e) {
			log.error("Failed to open index directory " + dir, e);
			return null;
		}
	}

	public static boolean isIndexed(IndexedObject o) {
		return o != null && o.getId() != null && !getSegmentDirectories(o.getId()).isEmpty();
	}

	/**
	 * Opens the log's segments as one searcher; null when the log has no index. The index was
	 * created when its directory was, and last indexed at the newest file of its segments.
	 */
	public static SearcherWrapper openSearcherWrapper(String lbmId) {
		List<File> segmentDirs = getSegmentDirectories(lbmId);
		if (segmentDirs.isEmpty()) {
			return null;
		}
		SegmentIndexSearcher[] searchers = new SegmentIndexSearcher[segmentDirs.size()];
		long lastIndexed = -1;
		try {
			for (int i = 0; i < searchers.length; i++) {
				File dir = segmentDirs.get(i);
				searchers[i] = new SegmentIndexSearcher(dir.getName(), dir);
				for (File f : dir.listFiles()) {
					lastIndexed = Math.max(lastIndexed, f.lastModified());
				}
			}
			File indexDir = new File(getIndexDirectory(lbmId));
			long created = Files.readAttributes(indexDir.toPath(), java.nio.file.attribute.BasicFileAttributes.class).creationTime().toMillis();
			return new SearcherWrapper(lbmId, new MultiSegmentIndexSearcher(searchers), created, lastIndexed);
		} catch (IOException e) {
			log.error("Failed to open index of log " + lbmId, e);
			for (SegmentIndexSearcher searcher : searchers) {
				if (searcher != null) {
					try {
						searcher.close();
					} catch (IOException e1) {
						log.error("Failed to close segment of log " + lbmId, e1);
					}
				}
			}
			return null;
		}
	}

	/**
	 * The log's indexMaxRef properties (what was indexed last); empty when none are recorded or
	 * they can't be read.
	 */
	public static Properties getIndexMaxRef(String lbmId) {
		Properties prop = new Properties();
		File file = new File(getIndexDirectory(lbmId), INDEX_MAX_REF_FILE);
		if (file.exists()) {
			try {
				InputStream in = new FileInputStream(file);
				try {
					prop.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				log.error("Failed to read " + file, e);
				prop.clear();
			}
		}
		return prop;
	}

	/**
	 * {last indexed position, the same} from the log's indexMaxRef properties (maxRefKey, and
	 * maxRefFile for file logs); null when not recorded.
	 */
	public static DataReference[] getMaxDataRefFromFile(String lbmId, LinearDataSource ds, SearcherWrapper searcherWrapper) {
		Properties prop = getIndexMaxRef(lbmId);
		String maxRefKey = prop.getProperty("maxRefKey");
		if (maxRefKey == null || maxRefKey.length() == 0) {
			return null;
		}
		DataReference maxRef;
		if (maxRefKey.indexOf("WinEventDataReference") > 0) {
			maxRef = WinEventDataReference.createWinEventDataReference(maxRefKey, -1);
		} else if (maxRefKey.indexOf("OnlineDBDataReference") > 0) {
			maxRef = OnlineDBDataReference.createOnlineDbDataReference(maxRefKey);
		} else {
			maxRef = MultiFilesDataReference.createFileDataReference(maxRefKey, prop.getProperty("maxRefFile"), -1);
		}
		return maxRef == null ? null : new DataReference[] {maxRef, maxRef};
	}

	/**
	 * {end of the data source, the same}: where indexing of the log stands when nothing is
	 * recorded; null without a source or when it can't be read.
	 */
	public static DataReference[] getMaxDataRef(LinearBrowsingManager lbm, LinearDataSource ds) {
		if (ds == null) {
			return null;
		}
		try {
			ds.goEnd();
			DataReference ref = ds.getRef();
			return ref == null ? null : new DataReference[] {ref, ref};
		} catch (Exception e) {
			log.error("Failed to read the end of log " + (lbm == null ? null : lbm.getId()), e);
			return null;
		}
	}
}
