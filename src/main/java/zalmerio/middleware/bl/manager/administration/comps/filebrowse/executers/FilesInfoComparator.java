/*
 * The order of a directory's entries: directories first, then by name; sorted by time, newest
 * first.
 */
package zalmerio.middleware.bl.manager.administration.comps.filebrowse.executers;

import java.util.Comparator;

import zalmerio.middleware.bl.manager.administration.comps.filebrowse.pojo.FileInfo;

public class FilesInfoComparator implements Comparator<FileInfo>
{
	private boolean sortByTime = false;

	public void setSortByTime(boolean sortByTime)
	{
		this.sortByTime = sortByTime;
	}

	@Override
	public int compare(FileInfo a, FileInfo b)
	{
		if (sortByTime)
			return Long.compare(b.getLastModified(), a.getLastModified());
		if (a.isDirectory() != b.isDirectory())
			return a.isDirectory() ? -1 : 1;
		return String.CASE_INSENSITIVE_ORDER.compare(a.getName(), b.getName());
	}
}
