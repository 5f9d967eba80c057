/*
 * A position in a search data model that can be stored and gone back to.
 */
package zalmerio.eye.search.data;

import java.io.Serializable;

public interface SearchDataModelRef extends Serializable {
}
