/*
 * What the events of a search data model share (for instance the log they come from).
 */
package zalmerio.eye.search.data;

import java.io.Serializable;

public class SearchDataModelMeta implements Serializable {
	private static final long serialVersionUID = 1L;
}
