/*
 * A search page layout made of widgets (JSON objects), by widget id.
 */
package zalmerio.middleware.bl.commons.layout.pojo;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

@Data
public class StructureLayout implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Map<String, ObjectNode> widgets = new LinkedHashMap<String, ObjectNode>();
}
