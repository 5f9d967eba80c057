/*
 * Base of the media: what a medium must do (connect to an account, list and fetch files, close,
 * report its job status) and the check that verify runs on top of it: connect to the account and
 * close again. A failed check leaves its reason in getLastErrorMessage.
 */
package zalmerio.eye.media;

import java.io.File;

import org.apache.log4j.Logger;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;

public abstract class AbstractMedia implements Media {
	private static final Logger log = Logger.getLogger(AbstractMedia.class);

	protected String lastErrorMessage = null;

	public abstract String getType();

	public abstract boolean connect(Account account);

	public abstract XFileInfo[] getFileList(String source);

	public abstract boolean putFileAtLocation(String source, String fileName, File targetFile, FilterCollection filterCol, long dataToFetch);

	public abstract boolean close();

	public abstract JobStatus getJobStatus();

	public abstract String getId();

	public abstract void setId(String id);

	/**
	 * Connects to the account and closes again; a failed connection that set no reason of its own
	 * gets a general one naming the account.
	 */
	public boolean verify(Account account, boolean debugMode) {
		lastErrorMessage = null;
		boolean connected = false;
		try {
			connected = connect(account);
		} catch (Exception e) {
			log.debug("Failed to connect to account " + account.getAccountName(), e);
			lastErrorMessage = e.getMessage();
		} finally {
			close();
		}
		if (!connected && lastErrorMessage == null) {
			lastErrorMessage = "Could not connect to account " + account.getAccountName();
		}
		if (debugMode) {
			log.info("Verify of account " + account.getAccountName() + ": " + (connected ? "OK" : lastErrorMessage));
		}
		return connected;
	}

	public String getLastErrorMessage() {
		return lastErrorMessage;
	}

	public boolean isStopped() {
		return false;
	}
}
