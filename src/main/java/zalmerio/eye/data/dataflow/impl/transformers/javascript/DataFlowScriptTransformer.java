/*
 * Applies a JavaScript transformation to each dataflow event. init reads the script, the
 * additional config and the template from the component config, each either inline or loaded from
 * a path, and builds a DataFlowScriptInfo. transform serializes each event to JSON and calls the
 * wrapper function defined by that info. A returned JSON object is written back into the event,
 * and a returned JSON array becomes a multi-event. Events for which the script returns nothing
 * usable continue unchanged, with cloning. The clone request is widened so meta, original data,
 * event data and result are all cloned.
 */
package zalmerio.eye.data.dataflow.impl.transformers.javascript;

import com.zalmerio.plugins.common.interfaces.dataflow.TransformDataFlowComponent;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.clone.DataFlowComponentCloneRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.context.logging.LoggingLevel;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowMultiEvent;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.init.DataFlowComponentInitResponse;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.config.Configuration;
import zalmerio.eye.data.dataflow.util.DataFlowUtil;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.URILoader;

public class DataFlowScriptTransformer extends TransformDataFlowComponent {

    /**
     * The wrapper that DataFlowScriptInfo defines around the script's own transform function; it
     * takes JSON text and returns JSON text.
     */
    public static final String TRANSFORM_FUNC_NAME = "innerTransform";

    /**
     * Assigned only after DataFlowScriptInfo.init returns, which happens only on success, so it
     * stays null until init has succeeded.
     */
    protected DataFlowScriptInfo dataFlowScriptInfo;

    protected boolean printToDebug = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsBoolean("dataflow.scriptTransformer.printToDebug", false);

    @Override
    public String getName() {
        return "javascript";
    }

    @Override
    public DataFlowComponentInitResponse init(DataFlowComponentInitRequest initRequest) {
        DataFlowComponentInitResponse initResponse = super.init(initRequest);
        if (!initResponse.isOK()) {
            return initResponse;
        }

        String script = null;
        String additionalConfig = null;
        JSONObject conf = initRequest.getConf();

        // Becomes true only when a non-empty inline script is given. Content loaded from
        // scriptPath replaces the inline script but leaves this flag as it was.
        boolean useSafeScript = false;

        //get js script to execute from config:
        Object scriptObj = conf.get("script");
        if (scriptObj instanceof String && !((String) scriptObj).isEmpty()) {
            script = scriptObj.toString();
            useSafeScript = true;
        }

        // The script path is loaded with URILoader.JS, while the config and template paths use
        // URILoader.DEFAULT. Any load failure is logged and ends init with notOk.
        Object scriptPathObj = conf.get("scriptPath");
        if (scriptPathObj instanceof String scriptPath) {
            if (!scriptPath.isEmpty()) {
                try {
                    script = URILoader.JS.loadContentFromURIString(scriptPath);
                } catch (Exception e) {
                    log("Could not read script from path: " + scriptPath, LoggingLevel.ERROR, e, initRequest.getContext());
                    return DataFlowComponentInitResponse.notOk();
                }
            }
        }

        //user can optionally provide additional config that will be passed to init func
        Object additionalConfigObj=  conf.get("additionalConfig");
        // Empty strings and non-string values are ignored. A non-empty additionalConfigPath,
        // checked next, overrides an inline additionalConfig.
        if (additionalConfigObj instanceof String && !((String) additionalConfigObj).isEmpty()) {
            additionalConfig = additionalConfigObj.toString();
        }

        Object additionalConfigPathObj = conf.get("additionalConfigPath");
        if (additionalConfigPathObj instanceof String additionalConfigPath) {
            if (!additionalConfigPath.isEmpty()) {
                try {
                    additionalConfig = URILoader.DEFAULT.loadContentFromURIString(additionalConfigPath);
                } catch (Exception e) {
                    log("Could not read additional config from path: " + additionalConfigPath, LoggingLevel.ERROR, e, initRequest.getContext());
                    return DataFlowComponentInitResponse.notOk();
                }
            }
        }

        Object templateObj = conf.get("template");
        DataFlowScriptTemplate template = null;
        // Any non-null template value goes through toString before parsing, so a JSON object in
        // the config is re-serialized and then parsed as a template. A non-empty templatePath,
        // checked next, replaces it.
        String templateText = templateObj != null ? templateObj.toString() : null;
        if (templateText != null) {
            template = JSONUtil.parseJSONFromString(DataFlowScriptTemplate.class, templateObj.toString());
        }
        Object templatePathObj = conf.get("templatePath");
        if (templatePathObj instanceof String templatePath) {
            if (!templatePath.isEmpty()) {
                try {
                    template = JSONUtil.parseJSONFromString(DataFlowScriptTemplate.class, URILoader.DEFAULT.loadContentFromURIString(templatePath));
                } catch (Exception e) {
                    log("Could not read template from path: " + templatePath, LoggingLevel.ERROR, e, initRequest.getContext());
                    return DataFlowComponentInitResponse.notOk();
                }
            }
        }

        try {
            // A fresh info is built locally and assigned only when its init returns. Because that
            // init throws on every failure, the catch below returns notOk and the field keeps its
            // previous value.
            DataFlowScriptInfo dataFlowScriptInfo = new DataFlowScriptInfo();
            boolean scriptInitOk = dataFlowScriptInfo.init(script, additionalConfig, template, useSafeScript);
            this.dataFlowScriptInfo = dataFlowScriptInfo;
            initResponse.setOK(scriptInitOk);
            return initResponse;
        } catch (Exception e) {
            log("Could not init script transformer, conf = " + conf, LoggingLevel.ERROR, e, initRequest.getContext());
            return DataFlowComponentInitResponse.notOk();
        }
    }

    @Override
    public DataFlowApplyResponse transform(DataFlowApplyRequest request) {
        DataFlowEvent event = request.getEvent();
        try {
            // When the wrapper function does not exist, the event skips the script and continues
            // with cloning.
            if (dataFlowScriptInfo.isFuncExists(TRANSFORM_FUNC_NAME)) {
                // The script only sees the JSON text, so changes it makes reach the event only
                // through the fields written back below.
                DataFlowEvent tmpEvent = DataFlowUtil.toDefaultDataFlowEvent(event);
                String eventAsJsonStr = JSONUtil.stringify(tmpEvent, false);
                if (printToDebug) {
                    log("Event to be applied by script: " + eventAsJsonStr, LoggingLevel.ERROR, null, request.getContext());
                }
                Object resultObj = dataFlowScriptInfo.invokeFunction(TRANSFORM_FUNC_NAME, eventAsJsonStr);
                // Non-string results fall through to continuing with the original event, as do
                // strings that parse to neither an object nor an array, such as a number. A string
                // that is not valid JSON makes the parser throw, which ends in an error response.
                if (resultObj instanceof String) {
                    //result is string, can be json representing transformed event
                    Object res = new JSONParser().parse((String) resultObj);
                    if (res instanceof JSONObject) {
                        //only one event got returned

                        JSONObject jsonObject = (JSONObject) res;
                        // A single object modifies the original event in place, which is then
                        // passed on through the continueWithCloning return at the end.
                        createOneEvent(request, jsonObject, event);
                    } else if (res instanceof JSONArray) {
                        //maybe multiple events got returned, transform them all

                        DataFlowMultiEvent multiEvent = new DataFlowMultiEvent();
                        // Each element gets its own event, built from the original with
                        // toDefaultDataFlowEvent before its fields are overwritten. For example,
                        // [{...},{...}] yields a multi-event of two events, and [] yields an empty
                        // one. A non-object element makes the cast throw, and the whole call
                        // returns error.
                        for (Object jsonObj : ((JSONArray)res)) {
                            DataFlowEvent resEvent = DataFlowUtil.toDefaultDataFlowEvent(event);
                            createOneEvent(request, ((JSONObject)jsonObj), resEvent);
                            multiEvent.addEvent(resEvent);
                        }

                        // The multi-event continues without cloning, unlike the single-object
                        // path, which continues with cloning.
                        return DataFlowApplyResponse.continueWithoutCloning(multiEvent);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log("Could not invoke execute func. Event = " + event, LoggingLevel.ERROR, e, request.getContext());
            return DataFlowApplyResponse.error();
        }

        return DataFlowApplyResponse.continueWithCloning(event);
    }

    /**
     * Copies meta, data and result from the script output onto the event. A missing key passes
     * null to that setter instead of keeping the old value.
     */
    private void createOneEvent(DataFlowApplyRequest request, JSONObject resultObjFromJS, DataFlowEvent event) {
        try {
            // If meta or data is present but not a JSON object, the cast throws and the catch
            // stores the whole script output as the event's result; fields set before the throw
            // stay set. For example, {"meta":{},"data":"x"} sets meta, then fails on data and
            // stores the whole object as the result.
            JSONObject meta = (JSONObject) resultObjFromJS.get("meta");
            if (printToDebug && meta == null) {
                log("no event meta returned from script execution", LoggingLevel.ERROR, null, request.getContext());
            }
            event.setMeta(meta);

            JSONObject data = (JSONObject) resultObjFromJS.get("data");
            if (printToDebug && data == null) {
                log("No data returned from script execution", LoggingLevel.ERROR, null, request.getContext());
            }
            event.setData(data);

            Object newResult = resultObjFromJS.get("result");
            if (printToDebug && newResult == null) {
                log("No new result returned from script execution", LoggingLevel.ERROR, null, request.getContext());
            }
            event.setResult(newResult);
        } catch (Exception e) {
            if (printToDebug) {
                log("Could not parse the event after js script transformation. " + resultObjFromJS,
                        LoggingLevel.ERROR, e, request.getContext());
            }

            //seems given obj from scriptr transformation is not a json, set result of the event is that result
            event.setResult(resultObjFromJS);
        }
    }

    /**
     * Requests cloning of meta, original data, event data and result.
     */
    @Override
    protected void updateCloneRequest(DataFlowComponentCloneRequest request) {
        // The parent's settings are applied first, and all four flags are then forced on, so
        // nothing the parent sets can leave them off.
        super.updateCloneRequest(request);

        request.setCloneMeta(true);
        request.setCloneOrigData(true);
        request.setCloneEventData(true);
        request.setCloneResult(true);
    }

}
