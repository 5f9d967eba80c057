/*
 * What a file-browse call browses: the account (none: this node) and the base directory. Two
 * calls with equal params may share the tree model kept in the session.
 */
package zalmerio.middleware.bl.manager.administration.comps.filebrowse.executers;

import java.io.Serializable;
import java.util.Objects;

public class FileBrowseParams implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String accountId;
	private String baseDir;

	public String getAccountId()
	{
		return accountId;
	}

	public void setAccountId(String accountId)
	{
		this.accountId = accountId;
	}

	public String getBaseDir()
	{
		return baseDir;
	}

	public void setBaseDir(String baseDir)
	{
		this.baseDir = baseDir;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof FileBrowseParams))
			return false;
		FileBrowseParams other = (FileBrowseParams) obj;
		return Objects.equals(accountId, other.accountId) && Objects.equals(baseDir, other.baseDir);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(accountId, baseDir);
	}
}
