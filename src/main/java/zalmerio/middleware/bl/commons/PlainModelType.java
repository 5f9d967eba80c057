/*
 * A plain model item that has a type.
 */
package zalmerio.middleware.bl.commons;

public class PlainModelType extends PlainModel
{
	private static final long serialVersionUID = 1L;

	protected String type;

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}
}
