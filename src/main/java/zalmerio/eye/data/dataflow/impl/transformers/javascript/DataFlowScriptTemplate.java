/*
 * Describes one extension of the script transformer: a list of scripts that are evaluated before
 * the user script, and an additional config passed to the script's init function. Jackson picks
 * the concrete class from the "type" property, where "fs" and "simple" select the two subclasses.
 * When the property is missing, the simple template is used.
 */
package zalmerio.eye.data.dataflow.impl.transformers.javascript;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

import zalmerio.eye.data.dataflow.impl.transformers.javascript.templates.FSDataFlowScriptTemplate;
import zalmerio.eye.data.dataflow.impl.transformers.javascript.templates.SimpleDataFlowScriptTemplate;

/**
 * Data flow script transformer has extensions. Template represents one extension, it can contain several scripts and addtional config.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = SimpleDataFlowScriptTemplate.class)
@JsonSubTypes({
        @JsonSubTypes.Type(value = FSDataFlowScriptTemplate.class, name = "fs"),
        @JsonSubTypes.Type(value = SimpleDataFlowScriptTemplate.class, name = "simple")
})
public abstract class DataFlowScriptTemplate {
    public abstract List<String> getScripts();
    public abstract String getAdditionalConfig();
}
