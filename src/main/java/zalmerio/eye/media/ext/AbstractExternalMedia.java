/*
 * Base class for media reached over an external connection. Subclasses supply listing, existence,
 * open, create and upload operations, and this class adds overloads that fill in default arguments
 * and delegate to those abstract forms. Directory and file listings both go through one getList
 * with an operation code, and a FileListRequest is unpacked into the four-argument getList. The
 * class also holds connected and stopped flags and a JobStatus, which the status getters read.
 */
package zalmerio.eye.media.ext;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.log.external.MediaFile;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.media.AbstractRemoteMedia;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.messaging.producers.browse.FileListRequest;

public abstract class AbstractExternalMedia extends AbstractRemoteMedia {
	
	/**
	 * Media status
	 */	
	protected JobStatus jobStatus	 = new JobStatus();
	protected boolean isConnected 	 = false;
	protected boolean isStopped 	 = false;
	
	public abstract MediaFile[] getFileList(String directory,FileFilter fileFilter);
	
	public abstract boolean isBinaryFile(String source, int headerCheckBytes, int binaryCheckBytes) throws IOException;
	
	public abstract boolean exists(String path); 
	
	public abstract boolean mkDirs(String path); 
		
	public abstract boolean hasWritePermissions(String path); 
	
	public abstract InputStream open(String path, long skipBytes); 
	
	public abstract XFileInfo getFileStatus(String path);
	
	public abstract File createFile(String parent, String child, XFileInfo file_info);
	
	public abstract boolean upload(File source, String target);
	
	//Is media response was filter by fileFilter 
	public abstract boolean isResponseFiltered();
	
	//Does function GetFileList supply files info (instead of only names) 
	public abstract boolean isMediaSuppliedFiles();
	
	public abstract void init(File verySmallFile);
	    	
	
	public File createFile(String parent,String child) {
		// Passes no file info, so a subclass's three-argument createFile must accept a null
		// XFileInfo.
		return createFile(parent,child,null);
	}
	
	public File createFile(String pathname) {
		// The cast picks createFile(String, XFileInfo); a bare null would match both that and
		// createFile(String, String) and not compile.
		return createFile(pathname,(XFileInfo) null);
	}
	
	public XFileInfo[] getDirList(String source) {
		// getDirList passes operation 1 and getFileList passes 0 to the same two-argument getList.
		return getList(source, 1);
	}

	@Override
	public XFileInfo[] getFileList(String source) {
		return getList(source, 0);
	}
	
	public InputStream open(String file) {
		// Opens from the start of the file by skipping zero bytes.
		return open(file, 0);
	}

	public boolean needToUpdateCompareInfo() {
		return false;
	}
	
	public long getConnectionTimeout() {
		// Assumes the inherited account is an ExternalAccount; any other Account type throws
		// ClassCastException. Returns -1 when no account is set.
		if (account!=null) {
			return ((ExternalAccount)account).getConnectionTimeOut();			
		}	
		return -1;
	}

	public boolean isDynamicFile() {
		return false;
	}

	public String getCurrentStatus() {
		if (jobStatus==null) {
			return null;
		}
		return jobStatus.getCurrentStatus();
	}
	
	public String[] getAllStatus() {
		if (jobStatus==null) {
			return null;
		}
		return jobStatus.getAllStatus();
	}
	
	@Override
	public abstract XFileInfo[] getList(String source,int operation, FileFilter fileFilter, FileFilterConfiguration fileFilterConfiguration);
	
	public XFileInfo[] getList(String source,int operation, FileFilter fileFilter) {
		// A null FileFilterConfiguration means only fileFilter is passed on.
		return getList(source, operation, fileFilter, null);
	}
	
	@Override
	public XFileInfo[] getList(FileListRequest fileListRequest) {
		// A null request returns null rather than an empty array, so callers must check for null.
		if (fileListRequest!=null) {
			return getList(fileListRequest.getDirectory(), fileListRequest.getMode(), fileListRequest.getFileFilter(), fileListRequest.getFileFilterConfiguration());
		}
		return null;
	}
	
	@Override
	public JobStatus getJobStatus() {
		return jobStatus;
	}

	@Override
	public boolean isConnected() {
		return isConnected;
	}

	@Override
	public boolean isStopped() {
		return isStopped;
	}

	public void setJobStatus(JobStatus jobStatus) {
		this.jobStatus = jobStatus;
	}

	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	public void setStopped(boolean isStopped) {
		this.isStopped = isStopped;
	}

}
