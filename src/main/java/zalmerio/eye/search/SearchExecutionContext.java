/*
 * How a search's current run was requested: the requester type (2: a drill-down), until reset.
 */
package zalmerio.eye.search;

import java.io.Serializable;

import lombok.Data;

@Data
public class SearchExecutionContext implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Integer requesterType;

	public void reset()
	{
		requesterType = null;
	}
}
