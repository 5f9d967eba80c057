/*
 * A data sync: copy the files of a directory (include / exclude lists) of source accounts into
 * a repository directory kept for timeToKeep. Each source and destination pair is one path,
 * with its own sync state (getPathId).
 */
package zalmerio.flux.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class DataSync implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String id;
	protected String name;
	protected String directory;
	protected String include = "";
	protected String exclude = "";
	protected String repositoryDirectory;
	protected String timeToKeep = "";

	public String getPathId(String sourceAccountId, String destinationAccountId) {
		return id + "_" + sourceAccountId + "_" + destinationAccountId;
	}
}
