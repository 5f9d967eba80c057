/*
 * The descriptive part of an asset: its name, description, type and id.
 */
package zalmerio.common.assets.config;

import java.io.Serializable;

import lombok.Data;

@Data
public class AssetMetadata implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String desc;
	private String type;
	private String id;
}
