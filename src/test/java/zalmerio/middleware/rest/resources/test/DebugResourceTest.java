/*
 * Starts one server for the class and calls the debug endpoints over HTTP: running a data flow on
 * a JSON body, resolving account references in an account's data, reloading scripts and plugins,
 * and echoing a request. ok() requires 200 and maps an empty body to null, which the unknown-flow
 * case relies on. Tests that write files under the home restore them in finally and then reload,
 * so the server ends as it started.
 */
package zalmerio.middleware.rest.resources.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.eye.media.AccountsTestHome;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.plugins.PluginAccount;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.site.startup.ZalmeRioServer;
import zalmerio.eye.util.ZalmerioUtil;

/** The debug REST API, called over HTTP on the running server. */
class DebugResourceTest
{
	static ZalmeRioServer server;
	static final HttpClient http = HttpClient.newHttpClient();
	static final ObjectMapper json = new ObjectMapper();

	@BeforeAll
	static void start() throws Exception
	{
		server = AccountsTestHome.start();
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
	}

	static HttpResponse<String> call(String method, String path, String body) throws Exception
	{
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/logeye/api/debug/" + path))
				.header("Content-Type", "application/json")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.replace('\'', '"'))).build();
		return http.send(request, HttpResponse.BodyHandlers.ofString());
	}

	static JsonNode ok(String method, String path, String body) throws Exception
	{
		HttpResponse<String> response = call(method, path, body);
		assertEquals(200, response.statusCode(), response.body());
		// An empty body yields null instead of a parse, so a call that answers nothing can be
		// asserted with assertEquals(null, ...).
		return response.body().isEmpty() ? null : json.readTree(response.body());
	}

	static void addPluginAccount(String id, String name, String userData)
	{
		PluginAccount account = new PluginAccount();
		account.setId(id);
		account.setAccountName(name);
		// Every account made here uses the directory plugin's directorySource key. Its user data
		// is the given JSON after the same quote replacement that call() applies.
		account.setPluginKey(PluginKey.createKeyFromJsonString("{\"pluginId\":\"directory\",\"subpartId\":\"directorySource\"}"));
		account.setUserData(ZalmerioUtil.parseJson(userData.replace('\'', '"'), "test"));
		AddressBook.getInstance().addAccount(account);
	}

	@Test
	void jsonTransformRunsTheFlowOfTheId() throws Exception
	{
		// The jsonTransform flow returns the object unchanged. An unknown flow answers 200 with an
		// empty body, and a top-level array is refused with 500.
		assertEquals(json.readTree("{\"a\":{\"b\":[1,2]}}"), ok("POST", "json-transform?transformerId=jsonTransform", "{'a':{'b':[1,2]}}"));
		assertEquals(null, ok("POST", "json-transform?transformerId=nosuchflow", "{'a':1}"));
		assertEquals(500, call("POST", "json-transform?transformerId=jsonTransform", "[1,2]").statusCode());
	}

	@Test
	void transformAccountJsonReplacesAccountReferencesByTheAccounts() throws Exception
	{
		addPluginAccount("dbgTarget", "Target logs", "{'directory':'/tmp'}");
		// The source names one account by name in "account" and two by id in "accounts"; one of
		// those ids does not exist.
		addPluginAccount("dbgSource", "Source logs", "{'directory':'/var/log','account':'Target logs','accounts':['dbgTarget','nosuch']}");

		// Each reference is replaced by the referenced account's user data, and the unknown id
		// "nosuch" is kept as plain text.
		JsonNode expected = json.readTree("{\"directory\":\"/var/log\",\"account\":{\"directory\":\"/tmp\"},\"accounts\":[{\"directory\":\"/tmp\"},\"nosuch\"]}");
		assertEquals(expected, ok("GET", "transform-account-json?transformerId=accountRef&accountId=dbgSource", null));
		// With an unknown id the account is found by its name instead, which gives the same
		// result.
		assertEquals(expected, ok("GET", "transform-account-json?transformerId=accountRef&accountId=nosuch&accountName=Source%20logs", null));
	}

	@Test
	void reloadJsScriptsTakesAChangedCommonScriptAndNewFlows() throws Exception
	{
		Path common = Path.of(AccountsTestHome.root(), "conf/scripts/common.js");
		String original = Files.readString(common);
		AccountsTestHome.write("conf/dataflow/shout.json", "{'components':[{'component':{'name':'javascript',"
				+ "'script':'function transform(e){e.result = {m: typeof shout == \\'function\\' ? shout(e.data.m) : e.data.m}; return e;}'}}]}");
		try
		{
			// The first reload lists the new shout flow in its answer.
			assertTrue(ok("GET", "reload-js-scripts", null).toString().contains("shout"));
			assertEquals("hi", ok("POST", "json-transform?transformerId=shout", "{'m':'hi'}").get("m").asText());

			Files.writeString(common, original + "\nfunction shout(s) { return s.toUpperCase(); }\n");
			// The changed common.js has no effect until the next reload, so the answer is still
			// "hi".
			assertEquals("hi", ok("POST", "json-transform?transformerId=shout", "{'m':'hi'}").get("m").asText());
			ok("GET", "reload-js-scripts", null);
			assertEquals("HI", ok("POST", "json-transform?transformerId=shout", "{'m':'hi'}").get("m").asText());
		}
		finally
		{
			// Restoring the file and reloading keeps shout out of the scripts that other tests
			// see.
			Files.writeString(common, original);
			ok("GET", "reload-js-scripts", null);
		}
	}

	@Test
	void reloadPluginManagerFindsAPluginInstalledAfterStart() throws Exception
	{
		Path plugin = AccountsTestHome.write("plugins/dbgPlugin/plugin.json", "{'id':'dbgPlugin','displayName':'Debug','version':'1.0','subparts':[]}");
		try
		{
			// JSON array equality depends on order, so the reload must list the new plugin and the
			// directory plugin in exactly this order.
			assertEquals(json.readTree("[\"dbgPlugin\",\"directory\"]"), ok("GET", "reload-plugin-manager", null));
		}
		finally
		{
			Files.delete(plugin);
			// The plugin's folder is removed along with its file, and the reload afterwards drops
			// the plugin from the manager.
			Files.delete(plugin.getParent());
			ok("GET", "reload-plugin-manager", null);
		}
	}

	@Test
	void debugIncomingRestEchoesTheCall() throws Exception
	{
		JsonNode echo = ok("POST", "debug-incoming-rest?x=1", "{'a':[1]}");
		assertEquals("POST", echo.get("method").asText());
		assertEquals("x=1", echo.get("query").asText());
		assertEquals(json.readTree("{\"a\":[1]}"), echo.get("body"));
		// Without a body, the echo's body field is JSON null rather than absent.
		assertTrue(ok("GET", "debug-incoming-rest", null).get("body").isNull());
	}
}
