/*
 * Reaches the files of an account for the file-browse dialogs. Without an account the files are
 * this node's. A remote-node account lists the other node's files (isXplgRemote, through
 * RemoteXplgMedia); an SSH, Hadoop or external account lists through its own media, when its
 * media can list files; a Windows authentication account reaches this node's paths as that user
 * (getAuthMedia).
 */
package zalmerio.eye.site.ui.tree;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;

import zalmerio.eye.media.AbstractRemoteMedia;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.RemoteXplgMedia;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.media.auth.AuthenticationMedia;
import zalmerio.eye.media.auth.win.WinAuthenticationAccount;
import zalmerio.eye.media.auth.win.WinAuthenticationMedia;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.messaging.producers.browse.FileListRequest;
import zalmerio.eye.util.StringUtil;

public class SysFilesRendererHelper
{
	/** Directories first, then by name. */
	public Comparator<XFileInfo> sshComp = Comparator.comparing((XFileInfo f) -> !f.isDirectory()).thenComparing(XFileInfo::getName);

	protected boolean useSsh = false;
	protected boolean useHdfs = false;
	protected boolean useExternal = false;
	protected boolean xplgRemote = false;
	protected AbstractRemoteMedia media;
	protected AuthenticationAccount authAccount;
	protected AuthenticationMedia authMedia;
	protected String message;

	/**
	 * An unknown account, or one whose media cannot list files, is refused.
	 */
	public void setAccountId(String accountId)
	{
		useSsh = useHdfs = useExternal = xplgRemote = false;
		media = null;
		authAccount = null;
		authMedia = null;
		if (StringUtil.isEmpty(accountId))
			return;
		Account account = AddressBook.getInstance().getAccountById(accountId);
		if (account == null)
			throw new IllegalArgumentException("No account " + accountId);
		if (account instanceof AuthenticationAccount)
		{
			authAccount = (AuthenticationAccount) account;
			if (account instanceof WinAuthenticationAccount)
			{
				authMedia = new WinAuthenticationMedia();
				authMedia.setAccount(account);
			}
			return;
		}
		Media accountMedia = account instanceof RemoteXplgAccount ? new RemoteXplgMedia() : MediaManager.newInstance().getMediaByAccount(account);
		if (!(accountMedia instanceof AbstractRemoteMedia))
			throw new IllegalArgumentException("The files of account " + account.getAccountName() + " (" + account.getType() + ") cannot be browsed");
		media = (AbstractRemoteMedia) accountMedia;
		media.setAccount(account);
		xplgRemote = account instanceof RemoteXplgAccount;
		useSsh = "ssh".equals(account.getType());
		useHdfs = "hdfs".equals(account.getType());
		useExternal = !useSsh && !useHdfs;
	}

	public XFileInfo[] getFileList(String path, HashMap fileTypes, FileListRequest request)
	{
		return media.getList(request);
	}

	/**
	 * Looks the path up in its parent directory's listing through the account's media; on false,
	 * getMessage tells why.
	 */
	public boolean verifyRemotePath(String path, boolean checkForDirectory)
	{
		message = null;
		String parent = new File(path).getParent();
		String name = parent == null ? path : new File(path).getName();
		XFileInfo[] files = media.getList(FileListRequest.builder().directory(parent == null ? "" : parent.replace('\\', '/')).build());
		for (XFileInfo file : files == null ? new XFileInfo[0] : files)
		{
			if (name.equals(file.getName()))
			{
				if (checkForDirectory && !file.isDirectory())
				{
					message = "Invalid directory " + path;
					return false;
				}
				return true;
			}
		}
		message = "Cannot access " + path + ": No such file or directory";
		return false;
	}

	public String getMessage()
	{
		return message;
	}

	public boolean isUseSsh()
	{
		return useSsh;
	}

	public boolean isUseHdfs()
	{
		return useHdfs;
	}

	public boolean isUseExternal()
	{
		return useExternal;
	}

	public boolean isXplgRemote()
	{
		return xplgRemote;
	}

	public AbstractRemoteMedia getSshMedia()
	{
		return useSsh ? media : null;
	}

	public AbstractRemoteMedia getHdfsMedia()
	{
		return useHdfs ? media : null;
	}

	public AbstractRemoteMedia getRemoteMedia()
	{
		return useExternal ? media : null;
	}

	public AuthenticationMedia getAuthMedia()
	{
		return authMedia;
	}

	public AuthenticationAccount getAuthAccount()
	{
		return authAccount;
	}
}
