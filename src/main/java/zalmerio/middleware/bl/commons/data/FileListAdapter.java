/*
 * Contract for loading a typed list of items from a path string.
 */
package zalmerio.middleware.bl.commons.data;

import java.util.List;

public interface FileListAdapter<T> {
    List<T> fetchItems(String path);
}
