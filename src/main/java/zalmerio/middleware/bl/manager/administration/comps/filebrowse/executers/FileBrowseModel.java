/*
 * The state of a file-browse dialog kept in the session between calls: its params, its handler,
 * the root directories, the directory of each node id sent (visitedDir) and the entries already
 * known by path (visitedPathToInfo).
 */
package zalmerio.middleware.bl.manager.administration.comps.filebrowse.executers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.middleware.bl.manager.administration.comps.filebrowse.FileBrowseHandler;

public class FileBrowseModel
{
	public List<String> rootDirs;

	private FileBrowseParams params;
	private FileBrowseHandler handler;
	private Object model;
	private final Map<String, String> visitedDir = new HashMap<String, String>();
	private final Map<String, Object> visitedPathToInfo = new HashMap<String, Object>();

	public FileBrowseParams getParams()
	{
		return params;
	}

	public void setParams(FileBrowseParams params)
	{
		this.params = params;
	}

	public FileBrowseHandler getHandler()
	{
		return handler;
	}

	public void setHandler(FileBrowseHandler handler)
	{
		this.handler = handler;
	}

	public Object getModel()
	{
		return model;
	}

	public void setModel(Object model)
	{
		this.model = model;
	}

	public Map<String, String> getVisitedDir()
	{
		return visitedDir;
	}

	public Map<String, Object> getVisitedPathToInfo()
	{
		return visitedPathToInfo;
	}
}
