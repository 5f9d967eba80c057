/*
 * The layout a search is shown in.
 */
package zalmerio.eye.search.ui.layout;

import java.io.Serializable;

import lombok.Data;

@Data
public class SearchLayoutContext implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Object layout;
}
