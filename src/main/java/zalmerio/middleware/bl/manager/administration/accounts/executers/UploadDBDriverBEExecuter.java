/*
 * Stores the JDBC driver file sent as the request body for a database type, so that accounts of
 * the type can connect.
 */
package zalmerio.middleware.bl.manager.administration.accounts.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.io.InputStream;
import java.util.ArrayList;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.results.GenericResult;
import zalmerio.middleware.bl.manager.administration.accounts.DBDriversHandler;

/**
 * Unlike the setter-based executers, its input is given through the constructor and stays fixed
 * for the object's life.
 */
public class UploadDBDriverBEExecuter extends BEExecuter
{
	private final HttpServletRequest servletRequest;
	private final String fileName;
	private final String groupType;

	public UploadDBDriverBEExecuter(HttpServletRequest servletRequest, String fileName, String groupType)
	{
		this.servletRequest = servletRequest;
		this.fileName = fileName;
		this.groupType = groupType;
	}

	@Override
	public AuditMessage getAuditMessage()
	{
		return new AuditMessage("Upload database driver " + fileName + " for " + groupType, AuditActionType.CHANGE, AuditActionContext.ACCOUNTS);
	}

	@Override
	protected Object executeProcess() throws Exception
	{
		// Try-with-resources closes the request stream whether saveDriver returns or throws. An
		// exception from saveDriver propagates, so the success result below is reached only after
		// the save returns.
		try (InputStream in = servletRequest.getInputStream())
		{
			new DBDriversHandler().saveDriver(groupType, fileName, in);
		}
		// The returned result is a success with an empty message list; failures surface as
		// exceptions, not as a false result.
		return new GenericResult(true, new ArrayList<String>());
	}
}
