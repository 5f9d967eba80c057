/*
 * Verifies a directory path of the add-data dialog on this node or through an account: true when
 * it is a directory that can be browsed, else the reason is thrown (no such file or directory, or
 * not a directory).
 */
package zalmerio.middleware.bl.manager.addata.executers;

import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.executers.VerifyBEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.FileBrowseHandler;

public class VerifyFileBrowseViewExecuter extends VerifyBEExecuter
{
	protected String accountId;
	protected String path;

	@Override
	protected boolean verifyData() throws Exception
	{
		if (StringUtil.isEmpty(path))
			throw new MiddlewareMissingArgumentException("No path was given");
		FileBrowseHandler handler = new FileBrowseHandler(getUserContext(), null);
		if (StringUtil.isNotEmpty(accountId))
			handler.setAccountId(accountId);
		return handler.verifyPath(path, true);
	}

	@Override
	protected String getVerificationDetails()
	{
		return "accountId=" + accountId + ", path=" + path;
	}

	public void setAccountId(String accountId)
	{
		this.accountId = accountId;
	}

	public void setPath(String path)
	{
		this.path = path;
	}
}
