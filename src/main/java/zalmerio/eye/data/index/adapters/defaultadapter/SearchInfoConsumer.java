package zalmerio.eye.data.index.adapters.defaultadapter;

import java.util.Map;

/**
 * Interface for a class which accepts the search results map
 *
 */
public interface SearchInfoConsumer {

	/**
	 * Handle search info
	 * 
	 * @param map
	 */
	public void accept(Map map);
	
	
}
