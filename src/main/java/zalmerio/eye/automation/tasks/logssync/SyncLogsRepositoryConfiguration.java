/*
 * Holds a sync-logs repository's directory and time-to-keep values and converts them to and from
 * attributes of a SyncLogsRepository XML element; the directory is named "directory" in JSON. The
 * remote account is never written to or read from XML. Cloning goes through Object.clone, so it is
 * shallow and the copy shares the same RemoteXplgAccount instance.
 */
package zalmerio.eye.automation.tasks.logssync;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.util.XMLUtil;

@NoArgsConstructor
public class SyncLogsRepositoryConfiguration implements Serializable, Cloneable {
	private static final long serialVersionUID = 6067651123819544565L;

	public static final String SYNC_LOGS_REPOSITORY_TAG = "SyncLogsRepository";

	public static final String REPOSITORY_DIRECTORY_ATT = "repositoryDirectory";
	public static final String TIME_TO_KEEP_ATT = "timeToKeep";

	@Getter
	@JsonProperty(value="directory")
	@Setter
	protected String repositoryDirectory = "";

	@Getter
	@Setter
	protected String timeToKeep = "";

	@Getter
	@Setter
	protected RemoteXplgAccount remoteAccount;

	/**
	 * Missing attributes become empty strings, so neither field is null after this call;
	 * remoteAccount is left unchanged.
	 */
	public void setConfiguration(Element elem) {
		setRepositoryDirectory(XMLUtil.getAttribute(elem, REPOSITORY_DIRECTORY_ATT, ""));
		setTimeToKeep(XMLUtil.getAttribute(elem, TIME_TO_KEEP_ATT, ""));
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(SYNC_LOGS_REPOSITORY_TAG);

		// The null checks matter only after a setter stored null, because both fields start as
		// empty strings.
		if (getRepositoryDirectory() != null)
			elem.setAttribute(REPOSITORY_DIRECTORY_ATT, getRepositoryDirectory());

		if (getTimeToKeep() != null)
			elem.setAttribute(TIME_TO_KEEP_ATT, getTimeToKeep());

		return elem;
	}

	@Override
	public SyncLogsRepositoryConfiguration clone() throws CloneNotSupportedException {
		return (SyncLogsRepositoryConfiguration) super.clone();
	}

}
