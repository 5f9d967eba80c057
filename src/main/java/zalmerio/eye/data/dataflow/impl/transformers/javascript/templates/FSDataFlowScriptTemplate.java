/*
 * Supplies the script list and extra JSON configuration for the "fs" template type by reading them
 * from URIs. Script contents are fetched once, when setUris is called. Configuration is assembled
 * on every getAdditionalConfig call from the single path, then each listed path, then the inline
 * string. A lone source is returned untouched, while several are parsed and merged into the first
 * one that parses. Load or parse failures surface as RuntimeException.
 */
package zalmerio.eye.data.dataflow.impl.transformers.javascript.templates;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

import zalmerio.eye.data.dataflow.impl.transformers.javascript.DataFlowScriptTemplate;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.URILoader;
import zalmerio.eye.util.ZalmerioUtil;

public class FSDataFlowScriptTemplate  extends  DataFlowScriptTemplate {

    private String additionalConfig;
    private String additionalConfigPath;
    private List<String> additionalConfigPaths;

    private List<String> scripts;


    public String getType() {
        return "fs";
    }

    public void setAdditionalConfig(String additionalConfig) {
        this.additionalConfig = additionalConfig;
    }

    public void setUris(List<String> uris) {
        try {
            // Contents are loaded eagerly here, so getScripts returns null until this method has
            // run.
            scripts = URILoader.JS.loadContentFromURIStrings(uris);
        } catch (Exception e) {
            throw new  RuntimeException(e);
        }
    }

    public void setAdditionalConfigPath(String additionalConfigPath) {
        this.additionalConfigPath = additionalConfigPath;
    }

    public void setAdditionalConfigPaths(List<String> additionalConfigPaths) {
        this.additionalConfigPaths = additionalConfigPaths;
    }

    @Override
    public String getAdditionalConfig() {

        List<String> configs = new ArrayList<>();

        // Sources are gathered in this order, which decides the merge base: the first config that
        // parses receives all later ones.
        if (StringUtil.isNotEmpty(additionalConfigPath)) {
            String result = null;
            try {
                result = URILoader.JSON.loadContentFromURIString(additionalConfigPath);
                if (result != null) {
                    configs.add(result);
                }
            } catch (Exception e) {
                throw  new RuntimeException(e);
            }
            
        }

        if (additionalConfigPaths != null && additionalConfigPaths.size() > 0) {
            
            for (String configPath : additionalConfigPaths) {
                try {
                    String result = URILoader.JSON.loadContentFromURIString(configPath);
                    if (result != null) {
                        configs.add(result);
                    }
                } catch (Exception e) {
                    throw  new RuntimeException(e);
                }
            }
        }


        if (StringUtil.isNotEmpty(additionalConfig)) {
            configs.add(additionalConfig);
        }

        if (!configs.isEmpty()) {
            // With only one source the text is returned without parsing, so it is not checked as
            // JSON.
            if (configs.size() ==1) {
                return configs.get(0);
            } else {
                // merge all configs into the first parsed one
                try {
                    JSONObject resultObject = null;
                    for (String config : configs) {
                        JSONObject jsonObject = ZalmerioUtil.parseJson(config);
                        // Configs that parse to null are skipped; if none parse, the inline value
                        // is returned unchanged.
                        if (jsonObject != null) {
                            if (resultObject == null) {
                                resultObject = jsonObject;
                            } else {
                                ZalmerioUtil.mergeJson(resultObject, jsonObject);
                            }
                        }
                    }
                    if (resultObject != null) {
                        // The merged text is returned directly and the inline field is left as
                        // it was set.
                        return resultObject.toJSONString();
                    }
                } catch (Exception e) {
                    throw  new RuntimeException(e);
                }
            }
        }

        // Also reached when there are no sources, returning the inline value as it was set.
        return additionalConfig;
    }

    @Override
    public List<String> getScripts() {
        return scripts;
    }
}
