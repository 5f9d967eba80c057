/*
 * An abstract media base for remote sources that holds the account it acts for and an admin-mode
 * flag, and declares the connection, file-type, file-creation and listing operations that
 * subclasses implement. Every listing overload ends in the single abstract
 * getList(FileListRequest), so a subclass implements listing only once.
 */
package zalmerio.eye.media;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;

import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.messaging.producers.browse.FileListRequest;

public abstract class AbstractRemoteMedia extends AbstractMedia {
	protected Account account;	
	protected boolean isAdminMode=false;
	abstract public boolean connect();
	abstract public boolean isConnected();
	abstract public int getFileType(String pathName);
	abstract public int getFileType(String pathName, HashMap map);
	abstract public File createFile(String childName, XFileInfo xFileInfo);
	abstract public String getHomeDir();
	
	public XFileInfo[] getList(String directory, int mode, FileFilter fileFilter, FileFilterConfiguration fileFilterConfiguration) {
		return getList(FileListRequest.builder()
			.directory(directory)
			.mode(mode)
			.fileFilterConfiguration(fileFilterConfiguration)
			.fileFilter(fileFilter)
			.build());
	}
	
	public abstract XFileInfo[] getList(FileListRequest fileListRequest);
	/**
	 * Passes null for both the filter and its configuration, so this listing is unfiltered.
	 */
	public XFileInfo[] getList(String pathName, int mode) {return getList(pathName, mode, null, null);}
	public Account getAccount() {return account;}
	public boolean isAdminMode() {
		return isAdminMode;
	}
	public void setAccount(Account account) {
		this.account = account;
	}	
	public void setAdminMode(boolean isAdminMode) {
		this.isAdminMode = isAdminMode;
	}
	
}
