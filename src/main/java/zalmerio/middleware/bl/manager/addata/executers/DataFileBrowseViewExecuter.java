/*
 * The file tree of the add-data dialog: the file-browse tree, kept in the session under its own
 * key, with the entry named like the log being defined (selectedLogName) marked selected.
 */
package zalmerio.middleware.bl.manager.addata.executers;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.executers.FileBrowseViewExecuter;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.pojo.FileInfo;

public class DataFileBrowseViewExecuter extends FileBrowseViewExecuter
{
	protected String selectedLogName;

	@Override
	public void init(BERequest request) throws Exception
	{
		cacheKey = "AddDataFileBrowse";
		super.init(request);
	}

	@Override
	protected FileInfo updateFileInfo(FileInfo info)
	{
		if (selectedLogName != null && selectedLogName.equals(info.getName()))
		{
			addSelectedId(info.getId());
		}
		return info;
	}

	public void setSelectedLogName(String selectedLogName)
	{
		this.selectedLogName = selectedLogName;
	}
}
