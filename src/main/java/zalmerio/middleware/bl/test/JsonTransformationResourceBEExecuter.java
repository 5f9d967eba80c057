/*
 * Runs the data-flow transformation named by transformerId on the given JSON node and returns the
 * transformed output; both setters must be called before executeProcess, since a fresh transformer
 * is built from them on each run.
 */
package zalmerio.middleware.bl.test;

import com.fasterxml.jackson.databind.JsonNode;

import zalmerio.eye.data.dataflow.util.transform.DataFlowConfigurationTransformer;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public class JsonTransformationResourceBEExecuter extends BEExecuter {

	private JsonNode node;
	private String transformerId;

	@Override
	protected Object executeProcess() throws Exception {
		return DataFlowConfigurationTransformer.builder().dataFlowId(transformerId).input(node).build().transformData();
	}

	public void setNode(JsonNode node) {
		this.node = node;
	}

	public void setTransformerId(String transformerId) {
		this.transformerId = transformerId;
	}
}
