/*
 * Runs a data flow once over a single input object and returns what the flow produced, optionally
 * converted to a given class. The flow comes from a registered id or, failing that, from an inline
 * JSON configuration, both resolved through the DataFlowManager singleton. transformData builds
 * the flow, turns the input into a JSON object, wraps it in an apply request, applies the flow and
 * reads the event's result. The context it uses carries any extra listeners and chooses between
 * console logging at a set level and logging to the given or default logger. Instances are built
 * through the builder and keep no state between calls.
 */
package zalmerio.eye.data.dataflow.util.transform;

import com.zalmerio.plugins.common.interfaces.dataflow.DataFlow;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyResponse;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowContext;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowTriggerContext;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowTriggerType;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DefaultDataFlowEventExtractor;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DefaultDataFlowTriggerContext;
import com.zalmerio.plugins.common.interfaces.dataflow.context.sandbox.DefaultDataFlowSandBoxContext;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;
import com.zalmerio.plugins.common.interfaces.dataflow.listener.DataFlowAddListenerRequest;

import java.util.List;
import java.util.logging.Level;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

import zalmerio.eye.data.dataflow.DataFlowManager;
import zalmerio.eye.data.dataflow.impl.clone.DefaultDataFlowEventCloner;
import zalmerio.eye.data.dataflow.impl.context.logging.ConsoleDataFlowLoggingContext;
import zalmerio.eye.data.dataflow.impl.context.logging.DefaultDataFlowLoggingContext;
import zalmerio.eye.data.dataflow.impl.listeners.ConsolePrintDataFlowListener;
import zalmerio.eye.data.dataflow.util.DataFlowUtil;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;

@Builder
@NoArgsConstructor
@AllArgsConstructor

public class DataFlowConfigurationTransformer {
	
	/**
	 * Used for flow logging when levelToConsole is null and no logger was given.
	 */
	protected static Logger defaultLogger = Logger.getLogger(DataFlowConfigurationTransformer.class);
	
	/**
	 * When non-empty this wins over configuration, so setting both runs the registered flow and
	 * ignores the inline one.
	 */
	protected String dataFlowId;
	protected JSONObject configuration;
	
	/**
	 * Any object that serializes to a JSON object; see the cast in transformData.
	 */
	protected Object input;
	
	protected List<DataFlowAddListenerRequest> listeners;
	/**
	 * A non-null level both switches logging to the console and adds a console print listener for
	 * Log triggers.
	 */
	protected Level levelToConsole;
	protected Logger logger;
	
	/**
	 * The raw result is turned into text with toString and parsed into clazz, so it must be JSON
	 * text that fits the class; null from the flow gives null here.
	 */
	public <T> T transformData(Class<T> clazz){
		Object o = transformData();
		if(o != null){
			return JSONUtil.parseJSONFromString(clazz, o.toString());
		}
		return null;
	}
	
	/**
	 * Returns null when no flow can be resolved or when the flow leaves no result on the event;
	 * any failure while running is rethrown wrapped in a RuntimeException.
	 */
	public Object transformData(){
		
		DataFlow dataFlow = createDataFlow();
		
		if(dataFlow != null){
			try {
				
				// Stringifying and then parsing the input gives the flow a separate JSON object
				// rather than the caller's instance; an input that does not serialize to a JSON
				// object fails the cast and comes back wrapped in a RuntimeException.
				DataFlowApplyRequest applyRequest = createApplyRequest((JSONObject)JSONUtil.objectify(JSONUtil.stringify(input)));
				DataFlowApplyResponse applyRes = dataFlow.apply(applyRequest);
				
				DataFlowEvent event = applyRes.getEvent();
				Object result = null;
				if(event != null && event.getResult() != null){
					result = event.getResult();
				}
				
				// Runs only after a successful apply and before the result is returned; it is
				// skipped when apply throws.
				cleanRequest(applyRequest);
				
				return result;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		
		return null;
	}
	
	/**
	 * Empty hook that subclasses can override to release anything held by the request after the
	 * flow has run.
	 */
	protected void cleanRequest(DataFlowApplyRequest applyRequest) {
		
	}

	/**
	 * Neither an id nor a configuration yields null, which transformData treats as nothing to
	 * transform.
	 */
	protected DataFlow createDataFlow() {
		if(StringUtil.isNotEmpty(dataFlowId)){
			return DataFlowManager.getInstance().getDataFlowById(dataFlowId);
		}else if(configuration != null){
			return DataFlowManager.getInstance().createDataFlow(configuration);
		}
		return null;
	}
	
	/**
	 * The result starts as the input's own JSON text, so a flow that never sets a result returns
	 * the input unchanged as a string.
	 */
	protected DataFlowEvent createEvent(JSONObject obj) throws Exception{
		DataFlowEvent dataFlowEvent = DataFlowUtil.getDefaultDataFlowEvent();
		dataFlowEvent.setMeta(null);
		dataFlowEvent.setData(obj);
		dataFlowEvent.setResult(obj.toJSONString());
		
		return dataFlowEvent;
	}
	
	/**
	 * Caller-supplied listeners are added first, then the console listener, so they register in
	 * that order on the shared trigger context.
	 */
	protected DataFlowApplyRequest createApplyRequest(JSONObject obj) throws Exception{
		DataFlowApplyRequest applyRequest = new DataFlowApplyRequest();
		applyRequest.setEvent(createEvent(obj));
		
		DataFlowContext context = createContext();
		if(listeners != null && !listeners.isEmpty()){
			DataFlowTriggerContext triggerContext = context.getTriggerContext();
			for(DataFlowAddListenerRequest listener: listeners){
				triggerContext.addListener(listener);
			}
		}
		
		if(levelToConsole != null){
			context.getTriggerContext().addListener(new DataFlowAddListenerRequest(ConsolePrintDataFlowListener.getInstance(), new DataFlowTriggerType[]{DataFlowTriggerType.Log}));
		}
		
		applyRequest.setContext(context);
		return applyRequest;
	}
	
	/**
	 * Every call builds fresh extractor, trigger, sandbox, logging and cloner objects, so nothing
	 * carries over between runs.
	 */
	protected DataFlowContext createContext(){
	DataFlowContext context = new DataFlowContext();
		
		context.setDataExtractor(new DefaultDataFlowEventExtractor());
		
		context.setTriggerContext(new DefaultDataFlowTriggerContext());
		
		context.setSandBox(new DefaultDataFlowSandBoxContext());
		
		context.setLoggingContext(levelToConsole != null ? new ConsoleDataFlowLoggingContext(levelToConsole) 
				: new DefaultDataFlowLoggingContext(logger==null ? defaultLogger: logger));
		
		context.setEventCloner(new DefaultDataFlowEventCloner());
		
	return context;
	}

	/**
	 * Mirrors the outer class's fields one to one and hands them to the all-args constructor.
	 */
	public static class DataFlowConfigurationTransformerBuilder {
	        private String dataFlowId;
	        private JSONObject configuration;
	        private Object input;
	        private List<DataFlowAddListenerRequest> listeners;
	        private Level levelToConsole;
	        private Logger logger;

			DataFlowConfigurationTransformerBuilder() {
			}

	        public DataFlowConfigurationTransformerBuilder dataFlowId(final String dataFlowId) {
	            this.dataFlowId = dataFlowId;
	            return this;
	        }
	        public DataFlowConfigurationTransformerBuilder configuration(final JSONObject configuration) {
	            this.configuration = configuration;
	            return this;
	        }
	        public DataFlowConfigurationTransformerBuilder input(final Object input) {
	            this.input = input;
	            return this;
	        }
	        public DataFlowConfigurationTransformerBuilder listeners(final List<DataFlowAddListenerRequest> listeners) {
	            this.listeners = listeners;
	            return this;
	        }
	        public DataFlowConfigurationTransformerBuilder levelToConsole(final Level levelToConsole) {
	            this.levelToConsole = levelToConsole;
	            return this;
	        }
	        public DataFlowConfigurationTransformerBuilder logger(final Logger logger) {
	            this.logger = logger;
	            return this;
	        }

	        public DataFlowConfigurationTransformer build() {
	            // Arguments must follow the order in which the outer class declares its instance
	            // fields, because that is the parameter order of the generated all-args
	            // constructor.
	            return new DataFlowConfigurationTransformer(this.dataFlowId, this.configuration, this.input, this.listeners, this.levelToConsole, this.logger);
	        }

	        public String toString() {
	            return "DataFlowConfigurationTransformer.DataFlowConfigurationTransformerBuilder(dataFlowId=" + this.dataFlowId + ", configuration=" + this.configuration + ", input=" + this.input + ", listeners=" + this.listeners + ", levelToConsole=" + this.levelToConsole + ", logger=" + this.logger + ")";
	        }
	}

	public static DataFlowConfigurationTransformerBuilder builder() {
		return new DataFlowConfigurationTransformerBuilder();
	}
}
