/*
 * A pooled index searcher of one log: the searcher object of the index adapter (for the default
 * adapter an IndexSearcherWrapper), the time the index was created and last written, and how many
 * searches use it at the moment (a searcher replaced by a reopen is closed when the last one
 * releases it).
 */
package zalmerio.eye.data.index;

import org.apache.log4j.Logger;

public class SearcherWrapper {
	private static final Logger log = Logger.getLogger(SearcherWrapper.class);

	protected String lbmId;
	protected Object searcher;
	protected long createdIndex;
	protected long lastIndexed;
	protected int users = 0;
	protected boolean obsolete = false;

	public SearcherWrapper(String lbmId, Object searcher, long createdIndex, long lastIndexed) {
		this.lbmId = lbmId;
		this.searcher = searcher;
		this.createdIndex = createdIndex;
		this.lastIndexed = lastIndexed;
	}

	public String getLbmId() {
		return lbmId;
	}

	public Object getSearcher() {
		return searcher;
	}

	public long getCreatedIndex() {
		return createdIndex;
	}

	public long getLastIndexed() {
		return lastIndexed;
	}

	protected synchronized void acquire() {
		users++;
	}

	/**
	 * One user less; true when the wrapper is obsolete and nobody uses it any more (it may be
	 * closed).
	 */
	protected synchronized boolean release() {
		if (users > 0) {
			users--;
		}
		return obsolete && users == 0;
	}

	/**
	 * Marks the wrapper as replaced; true when nobody uses it (it may be closed now).
	 */
	protected synchronized boolean markObsolete() {
		obsolete = true;
		return users == 0;
	}

	protected void close() {
		if (searcher instanceof java.io.Closeable) {
			try {
				((java.io.Closeable) searcher).close();
			} catch (Exception e) {
				log.error("Failed to close searcher of log " + lbmId, e);
			}
		}
	}
}
