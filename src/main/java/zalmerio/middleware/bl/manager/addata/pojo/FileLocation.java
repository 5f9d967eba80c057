/*
 * Where the files of a log are: their path.
 */
package zalmerio.middleware.bl.manager.addata.pojo;

public class FileLocation
{
	private String path;

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}
}
