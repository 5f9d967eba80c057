/*
 * The order of root entries: directories before files, then by path.
 */
package zalmerio.middleware.bl.manager.administration.comps.filebrowse.executers;

import java.util.Comparator;

import zalmerio.middleware.bl.manager.administration.comps.filebrowse.pojo.FileInfo;

public class DirsRootsFirstComparator implements Comparator<FileInfo>
{
	@Override
	public int compare(FileInfo a, FileInfo b)
	{
		if (a.isDirectory() != b.isDirectory())
			return a.isDirectory() ? -1 : 1;
		return a.getPath().compareTo(b.getPath());
	}
}
