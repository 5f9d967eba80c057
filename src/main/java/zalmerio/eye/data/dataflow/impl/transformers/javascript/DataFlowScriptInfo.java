/*
 * Prepares a script engine for the data flow script transformer. init evaluates scripts in a fixed
 * order: the shared common script, then any template scripts, then the user script. It next runs
 * the script's init function with optional config and requires a transform function. Finally it
 * defines a wrapper function that passes JSON text into transform and back out. When a property
 * enables it, every evaluated script is also collected into one buffer for logging.
 */
package zalmerio.eye.data.dataflow.impl.transformers.javascript;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.util.script.ZalmerioScriptEngine;
import zalmerio.eye.util.script.ZalmerioScriptInfo;

public class DataFlowScriptInfo extends ZalmerioScriptInfo {

    public static final String INIT_FUNC_NAME = "init";

    /**
     * Collects every script passed to logLoadedScript, separated by newlines. It is never cleared,
     * so a second init call on the same instance appends after the first call's scripts.
     */
    private StringBuilder loadedScripts = new StringBuilder();
    /**
     * Both flags are read from configuration once, when the instance is constructed. The
     * error-path flag has effect only when logLoadedScripts is also true, because nothing is
     * collected otherwise.
     */
    private boolean logLoadedScripts = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsBoolean("dataflow.scriptTransformer.logLoadedScripts", false);

    private boolean logLoadedScriptsToXpologlogOnError = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsBoolean("dataflow.scriptTransformer.logLoadedScriptsToXpologlogOnError", false);


    /**
     * Returns true on success. Every failure, including a missing transform function, is rethrown
     * wrapped in RuntimeException, so this never returns false. useSafeScript selects
     * createSafeScriptEngine; otherwise the engine comes from createScriptEngine(null).
     */
    public boolean init(String script, String additionalConfig, DataFlowScriptTemplate template, boolean useSafeScript) {
        try {
            engine = useSafeScript ? createSafeScriptEngine() : createScriptEngine(null);
            //load common script
            String commonScript = ZalmerioScriptEngine.getInstance().getCommonScript();
            // The common script is evaluated first so that the template scripts and the user
            // script can use whatever it defines.
            engine.eval(commonScript);
            logLoadedScript(commonScript);

            //load scripts provided by template
            if (template != null && template.getScripts() != null) {
                for (String s : template.getScripts()) {
                    logLoadedScript(s);
                    engine.eval(s);
                }
            }

            //load script
            if (script != null) {
                logLoadedScript(script);
                engine.eval(script);
            }

            //run init
            if (isFuncExists(INIT_FUNC_NAME)) {
                // An explicit additionalConfig takes precedence, and the template's config is used
                // only when none was passed. With neither, the script's init function is not
                // called at all.
                if (additionalConfig == null) {
                    additionalConfig = template != null ? template.getAdditionalConfig() : null;
                }

                if (additionalConfig != null) {
                    Object initFuncArg = additionalConfig;
                    //addittional init script config is probably json, lets convert it to js obj before its passed to init func
                    if (additionalConfig.trim().startsWith("{")) {
                        // Text whose first non-blank character is { is turned into an object by
                        // the script's stringToJSON function. Any other text, such as a JSON
                        // array, is passed to init as a plain string.
                        initFuncArg = this.invokeFunction("stringToJSON", additionalConfig);
                    }

                    this.invokeFunction(INIT_FUNC_NAME, initFuncArg);
                }
            }

            //check whether transform func exist at all
            if (!isFuncExists("transform")) {
                final String internalError = "No transform function provided for data flow script transformer";
                log.error(internalError);
                throw new RuntimeException(internalError);
            }

            //define this that will be able to use JSON obj, so we convert string to obj before passing json to transform func and object result of transform func back to json string
            String mainTransformerFuncWrapper =
                "function " + DataFlowScriptTransformer.TRANSFORM_FUNC_NAME + "(){" +
                "return JSON.stringify(transform(JSON.parse(arguments[0])));" +
                    "}";
            // The wrapper takes a JSON string, parses it, calls the user's transform and returns
            // the result stringified. The transformer always calls this wrapper and never calls
            // transform directly.
            logLoadedScript(mainTransformerFuncWrapper);
            engine.eval(mainTransformerFuncWrapper);

            if (logLoadedScripts) {
                // The collected scripts are written at error level to the xpologdebug logger, so a
                // lower threshold on that logger does not filter them out.
                Logger.getLogger("xpologdebug").error("Loaded scripts: " + loadedScripts.toString());
            }
            return true;
        } catch (Exception e) {
            log.error("Could not create script to execute. script = " + script, e);

            if (logLoadedScripts && logLoadedScriptsToXpologlogOnError) {
                log.error("Loaded scripts: " + loadedScripts.toString());
            }
            // Every exception, including the missing-transform one thrown above, is logged with
            // the user script text and then rethrown wrapped.
            throw new RuntimeException(e);
        }
    }

    private void logLoadedScript(String script) {
        if (logLoadedScripts) {
            loadedScripts.append(script).append("\n");
        }
    }
}
