/*
 * Each test writes data-flow JSON definitions into the test home, reloads the DataFlowManager so
 * it reads them, then runs one flow by id through the transformer builder and checks what comes
 * back. The cases covered are script templates read from files or given inline with their config
 * merged, a child component receiving its parent's output, a thrown script error that reaches Log
 * listeners and the console but not the caller, and an inline script that finds no Java global.
 * Writing the files without calling reload afterwards would leave the manager unaware of the new
 * flows.
 */
package zalmerio.eye.data.dataflow.util.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;

import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowTriggerType;
import com.zalmerio.plugins.common.interfaces.dataflow.listener.DataFlowAddListenerRequest;

import zalmerio.eye.data.dataflow.DataFlowManager;
import zalmerio.eye.media.AccountsTestHome;

/** Data flows of the home folder run once over a JSON input. */
class DataFlowConfigurationTransformerTest
{
	/**
	 * Builds a transformer for one flow id, input, listener list and console level, and returns
	 * whatever transformData yields; most calls pass null for listeners and level, and an unknown
	 * id is expected to yield null.
	 */
	static Object run(String flowId, Object input, List<DataFlowAddListenerRequest> listeners, Level level)
	{
		return DataFlowConfigurationTransformer.builder().dataFlowId(flowId).input(input).listeners(listeners).levelToConsole(level).build().transformData();
	}

	@Test
	void javascriptFlowsOfSimpleAndFsTemplatesReturnTheScriptsResult() throws Exception
	{
		// The script reads its prefix and suffix from the config that the component's inline init
		// stores in the global variable.
		AccountsTestHome.write("conf/dataflow/scripts/greet.js", "function transform(e){e.result={greeting: config.p + e.data.name + config.s}; return e;}");
		AccountsTestHome.write("conf/dataflow/scripts/greet.json", "{'p':'Hello ','s':'!'}");
		// The file config sets p to "Hello " and s to "!", while the inline additionalConfig sets
		// p to "Hi "; the expected "Hi Ann!" shows the inline p winning and s still coming from
		// the file.
		AccountsTestHome.write("conf/dataflow/fsGreet.json", """
				{'components':[{'component':{'name':'javascript',
				'template':{'type':'fs','uris':['${zalmerio.root.path}conf/dataflow/scripts/greet.js'],
				'additionalConfigPath':'${zalmerio.root.path}conf/dataflow/scripts/greet.json','additionalConfig':'{\\'p\\':\\'Hi \\'}'},
				'script':'var config; function init(c){config = c;}'}}]}""");
		// transform returns one event per item, and factor comes from the template's
		// additionalConfig through init, so items [1,2] with factor 10 give results 10 and 20.
		AccountsTestHome.write("conf/dataflow/simpleSplit.json", """
				{'components':[{'component':{'name':'javascript',
				'template':{'type':'simple','additionalConfig':'{\\'factor\\':10}',
				'scripts':['function transform(e){return e.data.items.map(function(i){return {data:{item:i}, result:i*factor};});}']},
				'script':'var factor; function init(c){factor = c.factor;}'}}]}""");
		DataFlowManager.getInstance().reload();

		assertEquals(Map.of("greeting", "Hi Ann!"), run("fsGreet", Map.of("name", "Ann"), null, null));
		// The numbers come back as Long, which is why the expected list holds 10L and 20L rather
		// than ints.
		assertEquals(List.of(10L, 20L), run("simpleSplit", Map.of("items", List.of(1, 2)), null, null));
		assertNull(run("nosuchflow", Map.of("name", "Ann"), null, null));
	}

	@Test
	void theComponentsAfterAComponentGetItsOutput() throws Exception
	{
		// The child accountRef component replaces the value "Ann" at path acc with its
		// localAccounts entry, and the flow returns JSON text rather than a Map.
		AccountsTestHome.write("conf/dataflow/chain.json", "{'components':[{'component':{'name':'javascript','script':'function transform(e){e.result={acc: e.data.name}; return e;}'},"
				+ "'children':[{'component':{'name':'accountRef','relativePaths':['acc'],'localAccounts':{'Ann':{'dir':'/a'}}}}]}]}");
		DataFlowManager.getInstance().reload();
		assertEquals("{\"acc\":{\"dir\":\"/a\"}}", run("chain", Map.of("name", "Ann"), null, null));
	}

	@Test
	void aScriptErrorGoesToTheLoggingContextAndTheListenersNotToTheCaller() throws Exception
	{
		AccountsTestHome.write("conf/dataflow/failing.json", "{'components':[{'component':{'name':'javascript','script':'function transform(e){throw new Error(1234);}'}}]}");
		DataFlowManager.getInstance().reload();
		List<Object> heard = new ArrayList<>();
		// The listener subscribes only to the Log trigger and records the data of each event it
		// hears.
		List<DataFlowAddListenerRequest> listeners = List.of(new DataFlowAddListenerRequest(e -> heard.add(e.getContent().getData()), new DataFlowTriggerType[] {DataFlowTriggerType.Log}));

		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		// Console output is captured because the WARNING level sends the flow's log lines to
		// System.out.
		System.setOut(new PrintStream(console, true));
		Object result;
		try
		{
			result = run("failing", Map.of("a", 1), listeners, Level.WARNING);
		}
		finally
		{
			// Restoring in finally keeps later tests printing to the real console even when run
			// throws.
			System.setOut(out);
		}

		assertNull(result);
		assertEquals(1, heard.size());
		// The logged message must start with the javascript invocation error and carry the thrown
		// value 1234.
		assertTrue(heard.get(0).toString().startsWith("ERROR - javascript: Could not invoke execute func") && heard.get(0).toString().contains("1234"), heard.toString());
		assertTrue(console.toString().contains("ERROR - javascript: Could not invoke execute func"), console.toString());
	}

	@Test
	void theSafeEngineOfAnInlineScriptReachesNoJava() throws Exception
	{
		AccountsTestHome.write("conf/dataflow/javaAccess.json", """
				{'components':[{'component':{'name':'javascript',
				'script':'function transform(e){e.result = typeof Java === \\'undefined\\' ? \\'none\\' : String(Java.type(\\'java.lang.System\\')); return e;}'}}]}""");
		DataFlowManager.getInstance().reload();
		assertEquals("none", run("javaAccess", Map.of(), null, null));
	}
}
