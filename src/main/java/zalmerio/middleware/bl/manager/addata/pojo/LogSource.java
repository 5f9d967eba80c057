/*
 * One kind of data source offered when adding data: its id, name, icon and type (e.g. "simple",
 * "HdfsLog"), and whether it is offered on Windows only.
 */
package zalmerio.middleware.bl.manager.addata.pojo;

import lombok.Data;

@Data
public class LogSource
{
	private String id;
	private String name;
	private String icon;
	private String type;
	private boolean windowsOnly;
}
