/*
 * An asset of the node (an account, for instance): its name, type and id, its metadata, its data
 * and a copy of itself.
 */
package zalmerio.common.assets;

import zalmerio.common.assets.config.AssetMetadata;

public interface Asset<T> {

	public T data();

	public String name();

	public String type();

	public String id();

	public AssetMetadata meta();

	public <A extends Asset<?>> A copy();

	public void setName(String name);
}
