/*
 * The file filter of a scanned directory (ScanFileFilter element): files to exclude, merged with
 * the directory's own exclude list into a FileFilterConfiguration.
 */
package zalmerio.eye.automation.tasks.scan;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;

public class ScanFileFilter implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty, and createFileFilterConfiguration joins it with the extra exclusions using a
	 * comma.
	 */
	protected String filesToExclude = "";

	public void setConfiguration(Element elem) {
		filesToExclude = XMLUtil.getAttribute(elem, "filesToExclude", "");
	}

	/**
	 * Writes the same attribute that setConfiguration reads, so a configuration read in and
	 * written out keeps its exclusions.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement("ScanFileFilter");
		elem.setAttribute("filesToExclude", filesToExclude);
		return elem;
	}

	public FileFilterConfiguration createFileFilterConfiguration(String moreFilesToExclude) {
		FileFilterConfiguration conf = new FileFilterConfiguration();
		String exclude = filesToExclude;
		// Only the extra list is tested here. Own "*.tmp" with extra "*.bak" gives "*.tmp,*.bak",
		// an empty own list gives just "*.bak", and an empty extra list leaves "*.tmp" as it is.
		if (StringUtil.isNotEmpty(moreFilesToExclude))
			exclude = StringUtil.isEmpty(exclude) ? moreFilesToExclude : exclude + "," + moreFilesToExclude;
		// The filter configuration gets only the merged exclude list, and it is built anew on
		// every call.
		conf.setFilesToExclude(exclude);
		return conf;
	}

	public String getFilesToExclude() {
		return filesToExclude;
	}

	public void setFilesToExclude(String filesToExclude) {
		this.filesToExclude = filesToExclude;
	}
}
