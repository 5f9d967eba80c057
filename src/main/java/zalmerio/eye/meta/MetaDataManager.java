/*
 * The metadata the node keeps of its objects (remote nodes, accounts ...), by object type and id:
 * who added the object and the permissions its app tags give.
 */
package zalmerio.eye.meta;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.site.UserContext;

public class MetaDataManager
{
	private static final Logger log = Logger.getLogger(MetaDataManager.class);

	protected Map<String, MetaData> metaDatas = new ConcurrentHashMap<>();

	protected String key(String type, String id)
	{
		return type + ":" + id;
	}

	/** The metadata of the object of this type and id, or null when there is none. */
	public MetaData getMergedMetaDataByXplgObjectAndType(String type, String id, boolean merged, boolean create)
	{
		if (type == null || id == null)
			return null;
		return metaDatas.get(key(type, id));
	}

	/** The permissions of the object, or null when it has no metadata. */
	public ModuleMemberPermissions getApptagsPermissions(String type, String id, boolean merged, boolean create)
	{
		MetaData metaData = getMergedMetaDataByXplgObjectAndType(type, id, merged, create);
		return metaData == null ? null : metaData.getPermissions();
	}

	public void addXplgObjMetaData(String type, String id, UserContext userContext, boolean save, boolean notify)
	{
		String owner = userContext != null && userContext.getUser() != null ? userContext.getUser().getUserName() : null;
		metaDatas.putIfAbsent(key(type, id), new MetaData(type, id, owner));
		log.debug("Added metadata of " + type + " " + id);
	}

	public void removeXplgObjectMetaData(String type, String id, UserContext userContext, boolean save)
	{
		metaDatas.remove(key(type, id));
		log.debug("Removed metadata of " + type + " " + id);
	}

	/** The metadata (tags) of the object of this type and id; empty when it has none. */
	public java.util.HashSet<MetaData> getMetaDatasByXplgObject(String type, String id)
	{
		java.util.HashSet<MetaData> set = new java.util.HashSet<MetaData>();
		MetaData metaData = getMergedMetaDataByXplgObjectAndType(type, id, false, false);
		if (metaData != null)
			set.add(metaData);
		return set;
	}
}
