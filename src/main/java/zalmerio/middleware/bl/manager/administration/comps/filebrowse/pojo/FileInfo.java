/*
 * Describes one entry in a file-browse tree: its path, directory flag, size, modification time and
 * include/exclude/depth strings, serialized by Jackson with empty values left out. The
 * constructors clean the id and work out from the path whether it uses forward slashes. The
 * getters then build display values from the stored fields: a formatted size and date, the parent
 * directory and a Folder or Log type name.
 */
package zalmerio.middleware.bl.manager.administration.comps.filebrowse.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.File;
import java.util.regex.Pattern;

import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.bl.commons.PlainModel;
import zalmerio.middleware.bl.commons.data.DataType;
import zalmerio.middleware.bl.manager.addata.pojo.FileLocation;

@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class FileInfo extends PlainModel {

	private static final long serialVersionUID = -7558672300332908004L;
	private String path;
	/**
	 * Include, exclude and depth start as empty strings rather than null, and NON_EMPTY leaves
	 * them out of the JSON until they are set.
	 */
	private String include="";
	private String exclude="";
	private String depth="";
	private long lastModified;
	private long size;
	private boolean isDirectory;
	/**
	 * Set by the path constructors and read only by getDirectory; the no-arg constructor leaves it
	 * true.
	 */
	protected boolean isUnixStyle = true;

	public FileInfo() {
	}

	public FileInfo(String id, String text, String path, boolean isDirectory) {
		// Every character other than a letter or a digit becomes "_<hex code>_", so distinct paths
		// keep distinct ids, e.g. "C:\logs" gives "C_3a__5c_logs"; a null id or path throws
		// NullPointerException here or below.
		super(Pattern.compile("[^A-Za-z0-9]").matcher(id).replaceAll(m -> "_" + Integer.toHexString(m.group().charAt(0)) + "_"), text, null);
		this.path = path;
		this.isDirectory = isDirectory;
		// Any backslash in the path marks it as Windows style, so "/var/log/a.log" is Unix style
		// and "C:\logs" is not.
		isUnixStyle = path.indexOf("\\") == -1;
	}

	public FileInfo(String id, String text, String path, long lastModified, long size, boolean isDirectory) {
		this(id, text, path, isDirectory);
		this.lastModified = lastModified;
		this.size = size;
	}

	public long getSize() {
		return size;
	}
	
	public String getSizeFormated() {
		
		// A size of -1 means unknown, and directories never show a size, so both cases yield ""
		// and the field is dropped from the JSON.
		if (size != -1L && !isDirectory()) {
			return ZalmerioUtil.formatSize(getSize());
		}
		return "";
	}

	public void setSize(long size) {
		this.size = size;
	}

	public boolean isDirectory() {
		return isDirectory;
	}

	public void setDirectory(boolean isDirectory) {
		this.isDirectory = isDirectory;
	}

	@JsonIgnore
	public boolean isALeafNode() {
		return !isDirectory();
	}

	public String getDirectory() {
		String result = path;
		if (result != null) {
			// getParent returns null for a path with a single component, such as "a.log", and that
			// null is returned as is.
			result = new File(result).getParent();
			// The parent is built with the platform separator, so for a Unix-style path it is
			// switched back to forward slashes, e.g. "/var/log/a.log" gives "/var/log".
			if (isUnixStyle && result != null) {
				// normalize the path to unix style
				result = result.replaceAll("\\\\", "/");
			}
		}
		return result;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getType() {
		DataType type = (isDirectory()) ? DataType.Folder : DataType.Log;
		return type.toString();
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public String getLastModifiedFormated() {

		// A zero or negative timestamp counts as unset and gives "", which NON_EMPTY then leaves
		// out.
		return (getLastModified() <= 0) ? "" : DateUtil.formatDate(getLastModified());
	}

	@JsonIgnore
	public FileLocation getFileLocation() {

		// The location carries only the path; include, exclude and depth are not copied.
		FileLocation fileLocation = new FileLocation();
		fileLocation.setPath(getPath());
		return fileLocation;
	}

	public String getInclude() {
		return include;
	}

	public void setInclude(String include) {
		this.include = include;
	}

	public String getExclude() {
		return exclude;
	}

	public void setExclude(String exclude) {
		this.exclude = exclude;
	}

	public String getDepth() {
		return depth;
	}

	public void setDepth(String depth) {
		this.depth = depth;
	}
}
