/*
 * The query part of a search model.
 */
package zalmerio.eye.search;

import java.io.Serializable;

import lombok.Data;
import zalmerio.eye.search.query.ComplexSearchQuery;

@Data
public class SearchPlusModel implements Serializable
{
	private static final long serialVersionUID = 1L;

	private ComplexSearchQuery complexSearchQuery;
}
