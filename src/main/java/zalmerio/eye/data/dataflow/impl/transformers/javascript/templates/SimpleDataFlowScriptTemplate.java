/*
 * Holds scripts and JSON configuration for the "simple" template type exactly as supplied through
 * its setters, with no loading, parsing or merging; both getters return null until set.
 */
package zalmerio.eye.data.dataflow.impl.transformers.javascript.templates;

import java.util.List;

import zalmerio.eye.data.dataflow.impl.transformers.javascript.DataFlowScriptTemplate;

public class SimpleDataFlowScriptTemplate extends DataFlowScriptTemplate {

    private String additionalConfig;
    private List<String> scripts;

    public String getType() {
        return "simple";
    }

    public void setAdditionalConfig(String additionalConfig) {
        this.additionalConfig = additionalConfig;
    }
    
    public void setScripts(List<String> scripts) {
        // The caller's list reference is stored as given.
        this.scripts = scripts;
    }

    @Override
    public String getAdditionalConfig() {
        return additionalConfig;
    }

    @Override
    public List<String> getScripts() {
        return scripts;
    }
}
