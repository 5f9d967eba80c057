/*
 * What a search found in one of its logs.
 */
package zalmerio.eye.search;

import java.io.Serializable;

public class SearchResultLogInfo implements Serializable {
	private static final long serialVersionUID = 1L;
}
