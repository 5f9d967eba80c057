/*
 * The metadata the node keeps of one of its objects (a remote node, an account ...): the object's
 * type and id, the user that added it, and its permissions.
 */
package zalmerio.eye.meta;

import org.apache.log4j.Logger;

import zalmerio.eye.ModuleMemberPermissions;

public class MetaData
{
	private static final Logger log = Logger.getLogger(MetaData.class);

	protected String type;
	protected String id;
	protected String owner;
	protected ModuleMemberPermissions permissions = new ModuleMemberPermissions();

	public MetaData(String type, String id, String owner)
	{
		this.type = type;
		this.id = id;
		this.owner = owner;
	}

	public String getType()
	{
		return type;
	}

	public String getId()
	{
		return id;
	}

	public ModuleMemberPermissions getPermissions()
	{
		return permissions;
	}

	/** The name the object's tag is shown by: its id. */
	public String getName()
	{
		return id;
	}
}
