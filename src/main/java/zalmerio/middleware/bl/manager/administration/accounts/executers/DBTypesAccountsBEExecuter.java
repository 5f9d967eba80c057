/*
 * Answers the database types the node knows, each with its name and whether its JDBC driver is
 * installed.
 */
package zalmerio.middleware.bl.manager.administration.accounts.executers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zalmerio.eye.media.db.XpoDriverInfo;
import zalmerio.eye.media.db.XpoDriversManager;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.DBDriversHandler;

/**
 * Each element of the result is a map with three keys in fixed insertion order: type, name and
 * available.
 */
public class DBTypesAccountsBEExecuter extends BEExecuter
{
	@Override
	public AuditMessage getAuditMessage()
	{
		return new AuditMessage("View database types", AuditActionType.VIEW, AuditActionContext.ACCOUNTS);
	}

	@Override
	protected Object executeProcess() throws Exception
	{
		DBDriversHandler driversHandler = new DBDriversHandler();
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		// The driver list is untyped, so each element is cast. An element of another class would
		// fail the whole call with a ClassCastException.
		for (Object obj : XpoDriversManager.getInstance().getAllDriversList())
		{
			XpoDriverInfo driver = (XpoDriverInfo) obj;
			Map<String, Object> type = new LinkedHashMap<String, Object>();
			type.put("type", driver.getType());
			type.put("name", driver.getName());
			// One DBDriversHandler, created before the loop, is asked about each type. For
			// example, an entry may read {type, name, available=false} for a type with no driver
			// installed.
			type.put("available", driversHandler.isDriverAvailable(driver.getType()));
			result.add(type);
		}
		return result;
	}
}
