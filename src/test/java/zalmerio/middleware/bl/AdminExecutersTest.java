/*
 * Runs administration executers the way a REST resource runs them and checks what they return.
 * Runner extends ZalmeRioRestResource and builds its request and session as dynamic proxies, so it
 * needs no servlet container. The session keeps its attributes in a plain map, so executers run
 * through one Runner share session state, such as a cached collection policy or a search context,
 * while a new Runner starts with an empty session. Tests write configuration files into the test
 * home and reload the affected managers before they run an executer. run expects status 200 and
 * answers the entity, and response answers the raw Response for the error cases.
 */
package zalmerio.middleware.bl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.dataflow.DataFlowManager;
import zalmerio.eye.media.AccountsTestHome;
import zalmerio.eye.search.SearchContext;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchPlusModel;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.ui.layout.SearchLayoutContext;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.middleware.bl.commons.configuration.ActionGroup;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.forms.pojo.Form;
import zalmerio.middleware.bl.commons.layout.pojo.StructureLayout;
import zalmerio.middleware.bl.manager.addata.executers.LogSourcesBEExecuter;
import zalmerio.middleware.bl.manager.addata.pojo.LogSource;
import zalmerio.middleware.bl.manager.addata.pojo.LogSources;
import zalmerio.middleware.bl.manager.addata.pojo.PluginLogSource;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.pojo.CollectionPolicyCachedModel;
import zalmerio.middleware.bl.manager.administration.alerts.exceuters.AlertsActionBEExecuter;
import zalmerio.middleware.bl.manager.administration.assets.executers.AssetUIActionBEExecuter;
import zalmerio.middleware.bl.manager.administration.forwarders.executers.ForwarderFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.forwarders.executers.ForwardersFormSaveBEExecuter;
import zalmerio.middleware.bl.manager.administration.forwarders.pojo.ForwarderModel;
import zalmerio.middleware.bl.manager.administration.settings.executors.SettingsGeneralGetDataFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.settings.executors.SettingsGeneralUpdateFormBEExecuter;
import zalmerio.middleware.bl.manager.settings.mail.MailSettingsHandler;
import zalmerio.middleware.bl.plugins.ShareSearchViaPluginBEExecuter;
import zalmerio.middleware.bl.search.executers.v1_0.SearchBEExecuter;
import zalmerio.middleware.bl.search.executers.v1_0.SearchGetEventsLimitBEExecuter;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;
import zalmerio.middleware.common.ZalmeRioResponse;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.SecuredRequestFilter;

/** The administration executers that no REST route runs, each run as a resource runs an executer. */
class AdminExecutersTest
{
	/**
	 * Shared by all tests: it parses JSON answers and renders an entity as JSON text for a failure
	 * message.
	 */
	static final ObjectMapper json = new ObjectMapper();

	/** A resource's request processing, for calls of one user session. */
	static class Runner extends ZalmeRioRestResource
	{
		/**
		 * Backs the session proxy: getAttribute and setAttribute read and write this map. Tests
		 * may also put attributes straight into it before a run.
		 */
		final Map<String, Object> attributes = new HashMap<>();
		final HttpServletRequest request;

		Runner()
		{
			// Only getAttribute and setAttribute do anything; every other session method answers
			// null. If a null is returned for a method with a primitive return type, the proxy
			// throws NullPointerException, so the executers may only use the session through these
			// two calls.
			HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpSession.class}, (p, m, a) -> switch (m.getName())
			{
				case "getAttribute" -> attributes.get(a[0]);
				case "setAttribute" -> attributes.put((String) a[0], a[1]);
				default -> null;
			});
			request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> switch (m.getName())
			{
				// Any executer that reads the user context from the request gets the system user,
				// just as if SecuredRequestFilter had run. Every other request attribute is null.
				case "getAttribute" -> SecuredRequestFilter.USER_CONTEXT_PROPERTY.equals(a[0]) ? SystemUserConext.getSystemUserContext() : null;
				// Both getSession overloads answer the same session, whatever flag is passed in.
				case "getSession" -> session;
				default -> null;
			});
		}

		/**
		 * Builds a request through createRequest with the name "test" and no extra arguments, then
		 * runs the executer through proccessRequest. The status is not checked, so tests can look
		 * at 400 answers.
		 */
		Response response(BEExecuter executer)
		{
			return proccessRequest(executer, createRequest(request, "test", List.of()));
		}

		Object run(BEExecuter executer)
		{
			Response response = response(executer);
			// The supplier turns the entity into JSON only when the status is not 200, so a
			// failing test shows the error body.
			assertEquals(200, response.getStatus(), () -> json.valueToTree(response.getEntity()).toString());
			return response.getEntity();
		}
	}

	/**
	 * Runs once before all tests, so every test works in the same home directory.
	 */
	@BeforeAll
	static void home() throws Exception
	{
		AccountsTestHome.root();
	}

	@Test
	void alertActionsGoThroughTheConverterFlow() throws Exception
	{
		// The converter flow has one JavaScript component that renames every action group to
		// "Converted". The reload that follows is needed, or DataFlowManager would keep the flow
		// it loaded before.
		AccountsTestHome.write("conf/dataflow/actionGroupsTasksConverter.json",
				"{'components':[{'component':{'name':'javascript','script':'function transform(e){e.data.displayName = \\'Converted\\'; e.result = e.data; return e;}'}}]}");
		DataFlowManager.getInstance().reload();
		List<?> result = (List<?>) new Runner().run(new AlertsActionBEExecuter());
		ActionGroup group = (ActionGroup) result.get(0);
		assertEquals("Converted", group.getDisplayName());
		// The default alerts file lists email and then snmp, and the converter keeps their order.
		assertEquals(List.of("email", "snmp"), Arrays.stream(group.getActions()).map(a -> a.getActionType()).toList());

		// enhanced security offers no alert that runs a program
		Path actions = AccountsTestHome.write("conf/resources/administration/tasks/conf/alertsActions.json",
				"{'type':'actionGroup','actions':[{'actionType':'email'},{'actionType':'script'}]}");
		// The property is set only for this one run and cleared in finally, so later tests do not
		// run in enhanced mode.
		System.setProperty("security.enhancedMode", "true");
		try
		{
			ActionGroup secured = (ActionGroup) ((List<?>) new Runner().run(new AlertsActionBEExecuter())).get(0);
			assertEquals(List.of("email"), Arrays.stream(secured.getActions()).map(a -> a.getActionType()).toList());
		}
		finally
		{
			System.clearProperty("security.enhancedMode");
			// Copies the default alerts file from home/ back over the rewritten one, so later
			// tests see email and snmp again.
			Files.copy(Path.of("home/conf/resources/administration/tasks/conf/alertsActions.json"), actions, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@Test
	void uiActionAssetsMergeIntoOneConfig() throws Exception
	{
		// Only a1 and a2 have the type uiAction. The expected result is a single config that takes
		// a1's title and lists x and then y. a3, of another type, adds nothing, and z from a2 is
		// not among the entries.
		AccountsTestHome.write("conf/assets/a1.json", "{'id':'a1','name':'A1','type':'uiAction','config':{'title':'first','itemActionResponse':[{'actionKey':'x'}]}}");
		AccountsTestHome.write("conf/assets/a2.json", "{'id':'a2','name':'A2','type':'uiAction','config':{'itemActionResponse':[{'actionKey':'y'},{'actionKey':'z'}]}}");
		AccountsTestHome.write("conf/assets/a3.json", "{'id':'a3','name':'A3','type':'other','config':{'itemActionResponse':[{'actionKey':'w'}]}}");
		List<?> configs = (List<?>) new Runner().run(new AssetUIActionBEExecuter());
		assertEquals(1, configs.size());
		assertEquals("{\"title\":\"first\",\"itemActionResponse\":[{\"actionKey\":\"x\"},{\"actionKey\":\"y\"}]}", configs.get(0).toString());
	}

	@Test
	void forwarderFormAndItsModelAddedToTheCachedPolicyOfTheSession() throws Exception
	{
		// One Runner for all three calls, so the form, the cached policy and the save share one
		// session.
		Runner runner = new Runner();
		assertEquals("Syslog", ((Form) runner.run(new ForwarderFormBEExecuter("syslog"))).getDisplayName());

		CollectionPolicyCachedModel policy = new CollectionPolicyCachedModel();
		// The executer does nothing itself. Running it with a cache key and a model leaves the
		// policy in the Runner's session under that key, and the save executer finds it there and
		// appends the forwarder.
		BEExecuter editPolicy = new BEExecuter()
		{
			protected Object executeProcess()
			{
				return null;
			}
		};
		editPolicy.setCacheKey("collectionPoliciesCacheKey");
		editPolicy.setModel(policy);
		runner.run(editPolicy);

		ForwardersFormSaveBEExecuter save = new ForwardersFormSaveBEExecuter("syslog");
		// From these values: the name "out 1" becomes an id starting with "out_1_", and
		// enabled=false gives the status "disabled". The configuration also gains port 514 and
		// protocol udp, which are not among the values.
		save.setValues(Map.of("name", "out 1", "host", "h1", "enabled", false));
		assertEquals(true, runner.run(save));
		ForwarderModel forwarder = policy.getForwarders().get(0);
		assertEquals("syslog", forwarder.getType());
		assertEquals("disabled", forwarder.getStatus());
		assertTrue(forwarder.getId().startsWith("out_1_"), forwarder.getId());
		assertEquals(Map.of("host", "h1", "port", 514, "protocol", "udp"), forwarder.getConfiguration());

		// another session holds no policy being edited
		ForwardersFormSaveBEExecuter other = new ForwardersFormSaveBEExecuter("syslog");
		other.setValues(Map.of("name", "out 2", "host", "h2"));
		// A fresh Runner has an empty session, so no policy is being edited and the save answers
		// false.
		assertEquals(false, new Runner().run(other));
	}

	@Test
	void generalSettingsSavedAuditedAndReadBack() throws Exception
	{
		// The settings file is deleted in finally, so the email settings written here do not reach
		// other tests.
		File settings = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/settings.xml");
		try
		{
			SettingsGeneralUpdateFormBEExecuter update = new SettingsGeneralUpdateFormBEExecuter("email");
			// The port goes in as a number and comes back in the form as the number 2525, not as a
			// string.
			update.setValues(Map.of("host", "smtp.local", "port", 2525));
			JsonNode form = json.valueToTree(new Runner().run(update));
			assertTrue(form.toString().contains("\"id\":\"host\",\"value\":\"smtp.local\""), form.toString());
			assertTrue(form.toString().contains("\"id\":\"port\",\"value\":2525"), form.toString());
			assertTrue(MailSettingsHandler.isSystemMailConfigured());
			// The update also writes an audit entry, which is read back from the audit file.
			assertTrue(Files.readString(AuditManager.getInstance().getAuditFile().toPath()).contains("edit general settings for email"));

			// A null form type is answered with status 400 and a message that names the type.
			Response unknown = new Runner().response(new SettingsGeneralGetDataFormBEExecuter(null));
			assertEquals(400, unknown.getStatus());
			assertEquals("null is not a legal form type.", ((ZalmeRioResponse) unknown.getEntity()).getMessage());
		}
		finally
		{
			settings.delete();
		}
	}

	@Test
	void searchSharedThroughTheSenderPlugin() throws Exception
	{
		// The directory sender plugin writes each message it receives as a file into this
		// directory.
		Path dir = Files.createTempDirectory("shared");
		ShareSearchViaPluginBEExecuter share = new ShareSearchViaPluginBEExecuter();
		// The plugin key is JSON that picks the plugin and its sender subpart.
		share.setPluginKeyStr("{\"pluginId\":\"directory\",\"subpartId\":\"directorySender\"}");
		share.setValues(Map.of("content", "errors today", "searchUrl", "http://node/search?q=error", "directory", dir.toString()));
		assertEquals(true, new Runner().run(share));
		File[] files = dir.toFile().listFiles();
		assertEquals(1, files.length);
		// The message file holds a fixed header, the given content, the searchUrl under "link",
		// and the source module SHARE_SEARCH.
		JsonNode message = json.readTree(files[0]);
		assertEquals("ZalmeRio Search", message.get("header").asText());
		assertEquals("errors today", message.get("content").asText());
		assertEquals("http://node/search?q=error", message.get("link").asText());
		assertEquals("SHARE_SEARCH", message.get("sourceModule").asText());

		ShareSearchViaPluginBEExecuter refused = new ShareSearchViaPluginBEExecuter();
		refused.setPluginKeyStr("{\"pluginId\":\"directory\",\"subpartId\":\"directorySender\"}");
		// The target directory does not exist, so the plugin refuses the message, and the answer
		// is 400 with the plugin's display name in the message.
		refused.setValues(Map.of("content", "x", "directory", dir.resolve("missing").toString()));
		Response response = new Runner().response(refused);
		assertEquals(400, response.getStatus());
		assertTrue(((ZalmeRioResponse) response.getEntity()).getMessage().startsWith("Could not share search to plugin : Directory"));
	}

	@Test
	void eventsLimitWidgetHasAnEntryPerLimitWithTheDefaultSelected() throws Exception
	{
		StructureLayout layout = new StructureLayout();
		// The widget starts with one entry, "old". The executer replaces the whole entry list, so
		// "old" is gone from the result.
		layout.getWidgets().put("DEFAULT_EVENTS_LIMIT_INPUTS_WIDGET_ID", (ObjectNode) json.readTree("{\"id\":\"limits\",\"inputs\":[{\"listEntries\":[{\"value\":\"old\"}]}]}"));
		SearchContext context = new SearchContext();
		context.setLayoutContext(new SearchLayoutContext());
		context.getLayoutContext().setLayout(layout);
		SearchModel model = new SearchModel();
		model.setContext(context);
		model.setSearchPlusModel(new SearchPlusModel());
		model.getSearchPlusModel().setComplexSearchQuery(new ComplexSearchQuery());
		model.getSearchPlusModel().getComplexSearchQuery().setQueryTypeForLimitation("simple");
		context.setModel(model);
		Runner runner = new Runner();
		// The executer finds the search context in the session under SEARCH_CONTEXT_ATTRIBUTE
		// followed by the search id. config's id "s1" points it to the context stored here.
		runner.attributes.put(SearchBEExecuter.SEARCH_CONTEXT_ATTRIBUTE + "s1", context);
		SearchConfigWrapper config = new SearchConfigWrapper();
		config.setSearchId("s1");

		// The executer is given the proxy request, so it reads the same session map.
		JsonNode entries = ((ObjectNode) runner.run(new SearchGetEventsLimitBEExecuter(runner.request, config))).get("inputs").get(0).get("listEntries");
		assertEquals(4, entries.size());
		// Three limits, then 0, which is shown as "No limit ". Only 10000 is selected, and the
		// first entry carries a maxValue of 100000.
		assertEquals(List.of("1000", "10000", "100000", "0"), entries.findValuesAsText("value"));
		assertEquals(List.of(false, true, false, false), List.of(entries.get(0).get("selected").asBoolean(), entries.get(1).get("selected").asBoolean(),
				entries.get(2).get("selected").asBoolean(), entries.get(3).get("selected").asBoolean()));
		assertEquals(100000, entries.get(0).get("maxValue").asInt());
		assertEquals("No limit ", entries.get(3).get("displayValue").asText());
	}

	@Test
	void logSourcesOfTheFileForThisSystemAndOfThePlugins() throws Exception
	{
		LogSources sources = (LogSources) new Runner().run(new LogSourcesBEExecuter());
		List<String> ids = Arrays.stream(sources.getSources()).map(LogSource::getId).toList();
		// not on Windows, no Hadoop: the non-Windows simple source, then the data-source plugin
		assertEquals(List.of("simple", "directorySource"), ids);
		assertTrue(sources.getSources()[1] instanceof PluginLogSource);

		// With logSources.json moved aside, the executer answers null. The file is moved back in
		// finally so later tests still find it.
		Path file = Path.of(Configuration.ZALMERIO_ROOT_PATH, "conf/resources/administration/logSources.json");
		Path moved = Files.move(file, file.resolveSibling("logSources.moved"));
		try
		{
			assertNull(new Runner().run(new LogSourcesBEExecuter()));
		}
		finally
		{
			Files.move(moved, file);
		}
	}
}
