/*
 * Builds the id of an asset from its type and its own id, as "type:id"; for example type
 * "assetremote" and id "a1" give "assetremote:a1".
 */
package zalmerio.common.assets;

public class AssetIdBuilder {

	private String id;
	private String type;

	public static AssetIdBuilder newBuilder() {
		return new AssetIdBuilder();
	}

	public AssetIdBuilder id(String id) {
		this.id = id;
		return this;
	}

	public AssetIdBuilder type(String type) {
		this.type = type;
		return this;
	}

	public String build() {
		return (type == null ? "" : type) + ":" + (id == null ? "" : id);
	}
}
