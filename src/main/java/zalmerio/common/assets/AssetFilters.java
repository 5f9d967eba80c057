/*
 * Filters of asset searches.
 */
package zalmerio.common.assets;

import java.util.function.Predicate;

public class AssetFilters
{
	/** The assets of the type. */
	public static Predicate<Asset<?>> allFilterByType(String type)
	{
		return asset -> type != null && type.equals(asset.type());
	}
}
