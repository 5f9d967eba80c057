/*
 * Names the model whose view configuration a view representation uses.
 */
package zalmerio.middleware.bl.commons.view;

public class ViewRepresentationInitRequest
{
	private final String name;

	public ViewRepresentationInitRequest(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
