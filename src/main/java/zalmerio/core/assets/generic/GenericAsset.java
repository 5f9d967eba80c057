/*
 * An asset defined by its configuration only (a UI action, for instance), read from a JSON file
 * of conf/assets/ in the home folder: {"id", "name", "desc", "type", "config": {...}}.
 */
package zalmerio.core.assets.generic;

import com.fasterxml.jackson.databind.JsonNode;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.config.AssetData;
import zalmerio.common.assets.config.AssetMetadata;

public class GenericAsset implements Asset<GenericAsset.GenericAssetData>
{
	/** The configuration of a generic asset. */
	public static class GenericAssetData implements AssetData
	{
		private static final long serialVersionUID = 1L;

		private final JsonNode config;

		public GenericAssetData(JsonNode config)
		{
			this.config = config;
		}

		public JsonNode getConfig()
		{
			return config;
		}
	}

	private final AssetMetadata meta;
	private final GenericAssetData data;

	public GenericAsset(AssetMetadata meta, JsonNode config)
	{
		this.meta = meta;
		this.data = new GenericAssetData(config);
	}

	public GenericAssetData getData()
	{
		return data;
	}

	@Override
	public GenericAssetData data()
	{
		return data;
	}

	@Override
	public String name()
	{
		return meta.getName();
	}

	@Override
	public String type()
	{
		return meta.getType();
	}

	@Override
	public String id()
	{
		return meta.getId();
	}

	@Override
	public AssetMetadata meta()
	{
		return meta;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <A extends Asset<?>> A copy()
	{
		// the copy gets its own metadata, so renaming it leaves this asset's name
		AssetMetadata metaCopy = new AssetMetadata();
		metaCopy.setName(meta.getName());
		metaCopy.setDesc(meta.getDesc());
		metaCopy.setType(meta.getType());
		metaCopy.setId(meta.getId());
		return (A) new GenericAsset(metaCopy, data.getConfig().deepCopy());
	}

	@Override
	public void setName(String name)
	{
		meta.setName(name);
	}
}
