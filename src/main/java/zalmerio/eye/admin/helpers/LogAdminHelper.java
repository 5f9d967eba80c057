/*
 * Administration helpers of logs: a log's XML configuration, the folders its files come from.
 */
package zalmerio.eye.admin.helpers;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.eye.LogsManager;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.files.MultiFileLocationInfo;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;
import zalmerio.eye.data.xml.XMLElementDataSource;

public class LogAdminHelper {
	private static final Logger log = Logger.getLogger(LogAdminHelper.class);

	/**
	 * The folders (MultiFileLocationInfo) holding the files of a file log, each once.
	 */
	public static ArrayList getLogLocations(LinearDataSource lds) {
		ArrayList locations = new ArrayList();
		// An XML element source only wraps the real one, so it is unwrapped once here; without
		// this the file checks below would match neither branch and the list would come back
		// empty, as it does for any other source type.
		if (lds instanceof XMLElementDataSource) {
			lds = ((XMLElementDataSource) lds).getDataSource();
		}
		// Folders are compared with File.equals (by path), so two files in one folder add it once,
		// kept in the order first seen.
		ArrayList<File> dirs = new ArrayList<File>();
		if (lds instanceof MultiFilesDataSource) {
			LinearMultiDataSourceManager manager = ((MultiFilesDataSource) lds).getDataSourceManager();
			for (int i = 0; i < manager.getDataSourceCount(); i++) {
				if (manager.getDataSourceAt(i) instanceof FileDataSource) {
					// The absolute form is taken first because a bare relative name such as
					// "app.log" has no parent; resolved, it yields the folder it sits in.
					File dir = ((FileDataSource) manager.getDataSourceAt(i)).getFile().getAbsoluteFile().getParentFile();
					if (dir != null && !dirs.contains(dir)) {
						dirs.add(dir);
					}
				}
			}
		} else if (lds instanceof FileDataSource) {
			// A single file source contributes just its own folder.
			dirs.add(((FileDataSource) lds).getFile().getAbsoluteFile().getParentFile());
		}
		for (File dir : dirs) {
			locations.add(new MultiFileLocationInfo(dir));
		}
		return locations;
	}

	/**
	 * The log's XML configuration element, or null.
	 */
	public static Element getBrowserElem(String logId) {
		return LogsManager.getInstance().getConfiguration(logId);
	}
}
