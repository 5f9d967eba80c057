/*
 * Finds the node's generic assets (the JSON files of conf/assets/ in the home folder) by a
 * filter, as assets of the API's type.
 */
package zalmerio.core.assets.services.actions;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import org.apache.log4j.Logger;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.config.AssetMetadata;
import zalmerio.config.Configuration;
import zalmerio.core.assets.generic.GenericAsset;
import zalmerio.middleware.bl.commons.configuration.ModelConfigurationManager;

public class AssetsActionsAPI<T>
{
	private static final Logger log = Logger.getLogger(AssetsActionsAPI.class);

	public static final String ASSETS_DIR = "conf/assets/";

	public <A> AssetsActionsAPI<A> createAssetsActionsAPI()
	{
		return new AssetsActionsAPI<A>();
	}

	/** The assets the filter accepts, in the order of their file names. */
	@SuppressWarnings("unchecked")
	public Collection<T> assetSearch(Predicate<Asset<?>> filter)
	{
		List<T> result = new ArrayList<T>();
		File[] files = new File(Configuration.ZALMERIO_ROOT_PATH + ASSETS_DIR).listFiles((dir, name) -> name.endsWith(".json"));
		if (files == null)
			return result;
		Arrays.sort(files);
		for (File file : files)
		{
			try
			{
				JsonNode node = ModelConfigurationManager.getMapper().readTree(file);
				AssetMetadata meta = ModelConfigurationManager.getMapper().treeToValue(node, AssetMetadata.class);
				GenericAsset asset = new GenericAsset(meta, node.get("config"));
				if (filter == null || filter.test(asset))
					result.add((T) asset);
			}
			catch (Exception e)
			{
				log.error("Failed to read the asset " + file, e);
			}
		}
		return result;
	}
}
