/*
 * A search query, as far as the events limit goes: the query type whose limits apply.
 */
package zalmerio.eye.search.query;

import java.io.Serializable;

import lombok.Data;

@Data
public class ComplexSearchQuery implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String queryTypeForLimitation;
}
