/*
 * The data of an asset. Asset data travels between nodes inside messages, so it is Serializable.
 */
package zalmerio.common.assets.config;

import java.io.Serializable;

public interface AssetData extends Serializable {
}
