/*
 * The folder where a search result keeps its objects: each object is Java-serialized in
 * <folder>/<kind>/<name>.
 */
package zalmerio.eye.search.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.log4j.Logger;

public class SearchDataRepository implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(SearchDataRepository.class);

	protected File directory;

	public SearchDataRepository(File directory) {
		this.directory = directory;
	}

	/**
	 * The stored object, or null when there is none or it can't be read.
	 */
	public Object loadData(SearchDataRepositoryRequest request) {
		File file = new File(new File(directory, request.getType()), request.getName());
		if (!file.isFile()) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return in.readObject();
		} catch (Exception e) {
			log.error("Failed to load " + file, e);
			return null;
		}
	}

	/**
	 * Stores the object unless the request is read-only.
	 */
	public void saveData(SearchDataRepositoryRequest request, Object data) throws Exception {
		if (request.isReadOnly()) {
			return;
		}
		File dir = new File(directory, request.getType());
		dir.mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, request.getName())))) {
			out.writeObject(data);
		}
	}
}
