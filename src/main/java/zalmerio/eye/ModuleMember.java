/*
 * A member of the node's logs tree (a log, a folder, an application) with its id, name and log type.
 */
package zalmerio.eye;

public class ModuleMember {
	public static final String PROXY_LOG_TYPE = "PROXY_LOG_TYPE";

	protected String id;
	protected String name;
	protected String logType;

	public ModuleMember(String id, String name, String logType) {
		this.id = id;
		this.name = name;
		this.logType = logType;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getLogType() {
		return logType;
	}
}
