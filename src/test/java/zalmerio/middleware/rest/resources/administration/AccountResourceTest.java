package zalmerio.middleware.rest.resources.administration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.media.AccountsTestHome;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.site.startup.ZalmeRioServer;

/** The accounts REST API, called over HTTP on the running server. */
class AccountResourceTest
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

	static HttpResponse<String> call(String method, String path, String body, String... headers) throws Exception
	{
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/logeye/api/accounts" + path))
				.header("Content-Type", "application/json")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.replace('\'', '"')));
		if (headers.length > 0)
			request.headers(headers);
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	static JsonNode ok(String method, String path, String body) throws Exception
	{
		HttpResponse<String> response = call(method, path, body);
		assertEquals(200, response.statusCode(), response.body());
		return json.readTree(response.body());
	}

	/** Saves an SSH account through its form and answers its id. */
	static String saveSsh(String name) throws Exception
	{
		JsonNode view = ok("POST", "/form?sourceType=ssh", "{'values':{'name':'" + name + "','netaddress':'host1','port':2222,'username':'u','password':'p'}}");
		return view.get("selectedIds").get(0).asText();
	}

	static JsonNode field(JsonNode form, String id)
	{
		for (JsonNode section : form.get("sections"))
			for (JsonNode field : section.get("fields"))
				if (field.get("id").asText().equals(id))
					return field.get("value");
		return null;
	}

	@Test
	void views() throws Exception
	{
		String id = saveSsh("view1");
		JsonNode table = ok("GET", "", null);
		assertEquals("Table", table.get("viewType").asText());
		assertTrue(table.get("data").findValuesAsText("name").contains("view1"));
		// the new-account actions are those of the configured types; verifyDebug is hidden
		assertTrue(table.toString().contains("\"sourceType\":\"ssh\"") && !table.toString().contains("\"verifyDebug\""));
		assertEquals(1, ok("GET", "?filterType=ssh", null).get("tableActionResponses").get(1).get("actions").size());
		assertTrue(ok("GET", "?filterType=gae", null).get("data").findValuesAsText("name").isEmpty());

		JsonNode tree = ok("GET", "?viewType=tree", null);
		assertTrue(tree.get("nodes").findValuesAsText("name").contains("view1"));
		assertTrue(ok("GET", "?viewType=slidingtree", null).get("nodes").findValuesAsText("name").contains("view1"));
		// the remote filter keeps the remote-node accounts only (other tests of this JVM may have added some)
		int remotes = AddressBook.getInstance().getAccountsByFilter(new zalmerio.eye.media.remote.RemoteXplgAccountFilter(), null).size();
		assertEquals(remotes, ok("GET", "?viewType=slidingtree&filterType=remote", null).get("nodes").size());

		JsonNode selected = ok("POST", "/fetch-with-selected-ids?viewType=tree", "{'ids':[{'id':'" + id + "'}]}");
		for (JsonNode node : selected.get("nodes"))
			assertEquals(node.get("data").get("id").asText().equals(id), node.get("data").get("selected").asBoolean());

		JsonNode byAppTag = ok("GET", "/apptag/7", null);
		assertEquals("Table", byAppTag.get("viewType").asText());
		assertEquals(0, byAppTag.get("selectedIds").size());
	}

	@Test
	void forms() throws Exception
	{
		JsonNode empty = ok("GET", "/type/ssh/new", null);
		assertEquals("SSH", empty.get("displayName").asText());
		assertTrue(field(empty, "name").isNull());
		assertEquals(404, call("GET", "/type/nosuch/new", null).statusCode());
		assertEquals(400, call("GET", "/type/%2E%2E/new", null).statusCode());
		assertEquals(400, call("GET", "/type/a%5Cb/new", null).statusCode());

		String id = saveSsh("form1");
		JsonNode form = ok("GET", "/form?accountId=" + id, null);
		assertEquals("form1", field(form, "name").asText());
		assertEquals(2222, field(form, "port").asInt());

		JsonNode duplicate = ok("GET", "/duplicate?duplicate=true&accountId=" + id, null);
		assertEquals("form1 - duplicated", field(duplicate, "name").asText());
		assertEquals("host1", field(duplicate, "netaddress").asText());
		// the stored account keeps its id and name
		JsonNode stored = ok("GET", "/account/" + id, null);
		assertEquals("form1", stored.get("name").asText());
		assertEquals(id, stored.get("id").asText());

		assertEquals("SSH", ok("GET", "/account-types", null).get("ssh").asText());
	}

	@Test
	void saving() throws Exception
	{
		String id = saveSsh("save1");
		assertEquals("save1", AddressBook.getInstance().getAccountById(id).getAccountName());
		HttpResponse<String> again = call("POST", "/form?sourceType=ssh", "{'values':{'name':'save1','netaddress':'h'}}");
		assertEquals(400, again.statusCode());
		assertTrue(again.body().contains("Account name 'save1' already exists"), again.body());
		assertEquals(400, call("POST", "/form?sourceType=..%2Fx", "{'values':{'name':'x'}}").statusCode());

		// edit: a custom pool policy, read back in the units it was given
		ok("PUT", "/form?accountId=" + id, "{'values':{'name':'save1b','netaddress':'host2','accountPolicyType':'custom','sshPoolTimeoutInterval':{'field':2,'dropdown':'hours'},"
				+ "'sshSessionTimeoutInterval':{'field':5,'dropdown':'min'},'sshMaxSessionsPerConnection':3,'sshMaxConnections':4,'sshAgentForwardTimeout':{'field':30,'dropdown':'sec'}}}");
		JsonNode ssh = ok("GET", "/account/" + id, null);
		assertEquals("save1b", ssh.get("name").asText());
		assertEquals("custom", ssh.get("accountPolicyType").asText());
		assertEquals("{\"field\":2,\"dropdown\":\"hours\"}", ssh.get("sshPoolTimeoutInterval").toString());
		assertEquals("{\"field\":5,\"dropdown\":\"min\"}", ssh.get("sshSessionTimeoutInterval").toString());
		assertEquals(3, ssh.get("sshMaxSessionsPerConnection").asInt());
		assertEquals(4, ssh.get("sshMaxConnections").asInt());
		assertEquals("{\"field\":30,\"dropdown\":\"sec\"}", ssh.get("sshAgentForwardTimeout").toString());
		assertEquals("p", AddressBook.getInstance().getAccountById(id).getPassword());

		// an account as JSON of its type; the SNMP version is read back as it was given
		JsonNode snmp = ok("POST", "?sourceType=snmp", "{'type':'snmp','name':'trap1','host':'h','port':162,'version':'VERSION_1'}");
		assertEquals("VERSION_1", snmp.get("version").asText());
		assertEquals("VERSION_1", ok("GET", "/account/" + snmp.get("id").asText(), null).get("version").asText());
		ok("POST", "/form?sourceType=snmp&accountId=" + snmp.get("id").asText(), "{'values':{'name':'trap1','host':'h2','port':163,'version':'VERSION_2'}}");
		assertEquals("VERSION_2", ok("GET", "/account/" + snmp.get("id").asText(), null).get("version").asText());

		JsonNode update = ok("POST", "/form-update?groupType=other", "{'values':{'name':'db1','driverName':'org.Driver'}}");
		assertEquals("org.Driver", field(update, "driverName").asText());
		assertEquals("other", field(update, "dbType").asText());

		String audit = Files.readString(AuditManager.getInstance().getAuditFile().toPath());
		assertTrue(audit.contains("saveAccountform-ssh") && !audit.contains("accountsByView-"));
	}

	@Test
	void enableAndDelete() throws Exception
	{
		String a = saveSsh("bulk1");
		String b = saveSsh("bulk2");
		JsonNode disabled = ok("POST", "/enable", "{'ids':['nosuch','" + a + "'],'enabled':false}");
		assertFalse(disabled.get("success").asBoolean());
		assertEquals(1, disabled.get("errorMessages").size());
		assertTrue(disabled.get("errorMessages").get(0).asText().contains("nosuch"));
		assertFalse(AddressBook.getInstance().getAccountById(a).isEnabled());
		assertEquals("DISABLED", ok("GET", "/account/" + a, null).get("status").asText());
		assertTrue(ok("POST", "/enable", "{'ids':['" + a + "'],'enabled':true}").get("success").asBoolean());

		JsonNode deleted = ok("POST", "/delete", "{'ids':['" + a + "','nosuch2']}");
		assertFalse(deleted.get("success").asBoolean());
		assertTrue(deleted.get("errorMessages").get(0).asText().contains("nosuch2"));
		assertNull(AddressBook.getInstance().getAccountById(a));
		assertTrue(ok("POST", "/delete", "{'ids':['" + b + "']}").get("success").asBoolean());
		assertNull(AddressBook.getInstance().getAccountById(b));
	}

	@Test
	void verifyAndDrivers() throws Exception
	{
		String id = saveSsh("verify1");
		assertTrue(ok("POST", "/form/verify?sourceType=ssh", "{'values':{'name':'verify2','netaddress':'h'}}").asBoolean());
		assertTrue(ok("POST", "/verify?accountId=" + id, null).asBoolean());
		assertEquals(404, call("POST", "/verify?accountId=nosuch", null).statusCode());

		JsonNode types = ok("GET", "/db-types", null);
		assertEquals("postgresql", types.get(0).get("type").asText());
		assertFalse(types.get(0).get("available").asBoolean());
		assertEquals("field", ok("GET", "/form?sourceType=db&groupType=postgresql", null).get("header").get("title").asText().contains("not installed") ? "field" : "");
		assertTrue(ok("POST", "/upload-driver?fileName=pg.jar&groupType=postgresql", "jar").get("success").asBoolean());
		assertTrue(ok("GET", "/db-types", null).get(0).get("available").asBoolean());
		assertNotNull(field(ok("GET", "/form?sourceType=db&groupType=postgresql", null), "machineAddress"));
		assertEquals(400, call("POST", "/upload-driver?fileName=..%2Fpg.jar&groupType=postgresql", "jar").statusCode());
	}

	@Test
	void securedByCredentials() throws Exception
	{
		Files.writeString(java.nio.file.Path.of(Configuration.ZALMERIO_ROOT_PATH + ZalmerioSecurityManager.USERS_FILE), "admin.password=secret\nadmin.admin=true\n");
		Configuration.getInstance().getPropertiesManager().setProperty(ZalmerioSecurityManager.SECURITY_ENABLED_PROPERTY, "true");
		try
		{
			assertEquals(401, call("GET", "/account-types", null).statusCode());
			assertEquals(401, call("GET", "/account-types", null, "Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:wrong".getBytes())).statusCode());
			assertEquals(200, call("GET", "/account-types", null, "Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes())).statusCode());
		}
		finally
		{
			Configuration.getInstance().getPropertiesManager().setProperty(ZalmerioSecurityManager.SECURITY_ENABLED_PROPERTY, "false");
		}
	}
}
