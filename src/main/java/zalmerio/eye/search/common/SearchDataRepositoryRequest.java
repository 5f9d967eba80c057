/*
 * Names an object in a search result's repository by its kind and name (for instance
 * "computation", "obj"); read-only requests leave the repository as it is.
 */
package zalmerio.eye.search.common;

public class SearchDataRepositoryRequest {

	protected String type;
	protected String name;
	protected boolean readOnly;

	public SearchDataRepositoryRequest(String type, String name) {
		this.type = type;
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}
}
