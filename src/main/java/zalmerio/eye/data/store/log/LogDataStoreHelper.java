/*
 * Removes what was made from a log's stored data, so it is made again from the start: its index,
 * its analytics and data-consumer results (<log store>/analytics, /consumers), and its forwarding
 * positions.
 */
package zalmerio.eye.data.store.log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;

/**
 * Each method resolves one directory from the log id and deletes it with everything it holds.
 */
public class LogDataStoreHelper {
	private static final Logger log = Logger.getLogger(LogDataStoreHelper.class);

	public static void removeLogIndex(String lbmId) {
		delete(new File(DefaultIndexingHelper.getIndexDirectory(lbmId)));
	}

	public static void removeLogAnalytics(String lbmId) {
		delete(new File(ZalmerioDataStoreManager.getInstance().getLogStoreDirectory(lbmId), "analytics"));
	}

	public static void removeLogDataConsumer(String lbmId) {
		delete(new File(ZalmerioDataStoreManager.getInstance().getLogStoreDirectory(lbmId), "consumers"));
	}

	public static void removeDataForwardConsumer(String lbmId) {
		ZalmerioDataStoreManager manager = ZalmerioDataStoreManager.getInstance();
		delete(manager.getZalmerioLogDataForwardingDirectory(lbmId));
		// The two-argument lookup with an empty name gives a path whose parent is removed too,
		// along with whatever else that parent holds.
		delete(manager.getZalmerioLogDataForwardingDirectory(lbmId, "").getParentFile());
	}

	private static void delete(File dir) {
		// A missing directory is not an error: nothing is walked or logged.
		if (!dir.exists()) {
			return;
		}
		try (Stream<Path> paths = Files.walk(dir.toPath())) {
			// Reverse order lists each path after everything below it, so files and subdirectories
			// go before their directory; File.delete returns false instead of throwing, so a path
			// that stays is not reported.
			paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		} catch (IOException e) {
			// Only a failure of the walk itself reaches this log.
			log.error("Failed to delete " + dir, e);
		}
	}
}
