/*
 * A value a user chose in a search's UI (e.g. the events limit) and the query type it was chosen
 * for.
 */
package zalmerio.eye.search.context;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SearchUIInputContext<T extends Serializable> implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String queryType;
	private T value;
}
