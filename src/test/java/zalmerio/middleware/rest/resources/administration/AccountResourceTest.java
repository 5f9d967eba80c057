/*
 * Exercises the accounts REST API end to end against a server started once for the class: list
 * views, forms, saving and editing, bulk enable and delete, verification against real or
 * in-process servers, the attempt limiter, and basic authentication. Requests go through call,
 * which adds the /logeye/api/accounts prefix and accepts single-quoted JSON; ok also demands
 * status 200. Many tests cross-check the HTTP answers against AddressBook, the in-process account
 * store. Tests share the server and do not remove what they save, so assertions look for their own
 * names or ids rather than exact counts.
 */
package zalmerio.middleware.rest.resources.administration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Base64;

import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.command.ConnectionInfo;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.cloud.TestCluster;
import zalmerio.eye.media.AccountsTestHome;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.site.startup.ZalmeRioServer;

/** The accounts REST API, called over HTTP on the running server. */
class AccountResourceTest
{
	static ZalmeRioServer server;
	/**
	 * Shared by call and by the driver upload, which sends its file body without going through
	 * call.
	 */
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

	/**
	 * headers is passed to HttpRequest.Builder.headers, so it must hold pairs of name and value;
	 * with none, only Content-Type is sent.
	 */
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
		// The form answer lists the saved account's id first in selectedIds; the port 2222 sent
		// here is read back in forms.
		JsonNode view = ok("POST", "/form?sourceType=ssh", "{'values':{'name':'" + name + "','netaddress':'host1','port':2222,'username':'u','password':'p'}}");
		return view.get("selectedIds").get(0).asText();
	}

	/**
	 * Searches every section for the field with that id and returns its value node. That node is a
	 * JSON null node when the form leaves the field empty, and the method returns Java null only
	 * when no field has the id.
	 */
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
		// findValuesAsText collects every name in the data tree, so the check holds however many
		// accounts other tests have saved.
		assertTrue(table.get("data").findValuesAsText("name").contains("view1"));
		// the new-account actions are those of the configured types; verifyDebug is hidden
		assertTrue(table.toString().contains("\"sourceType\":\"ssh\"") && !table.toString().contains("\"verifyDebug\""));
		// The second table action response holds the new-account actions, and filtering on ssh
		// leaves exactly one.
		assertEquals(1, ok("GET", "?filterType=ssh", null).get("tableActionResponses").get(1).get("actions").size());
		assertTrue(ok("GET", "?filterType=gae", null).get("data").findValuesAsText("name").isEmpty());

		JsonNode tree = ok("GET", "?viewType=tree", null);
		assertTrue(tree.get("nodes").findValuesAsText("name").contains("view1"));
		assertTrue(ok("GET", "?viewType=slidingtree", null).get("nodes").findValuesAsText("name").contains("view1"));
		// the remote filter keeps the remote-node accounts only (other tests of this JVM may have added some)
		int remotes = AddressBook.getInstance().getAccountsByFilter(new zalmerio.eye.media.remote.RemoteXplgAccountFilter(), null).size();
		assertEquals(remotes, ok("GET", "?viewType=slidingtree&filterType=remote", null).get("nodes").size());

		JsonNode selected = ok("POST", "/fetch-with-selected-ids?viewType=tree", "{'ids':[{'id':'" + id + "'}]}");
		// Only the node whose id was sent comes back with selected true; every other node has
		// false.
		for (JsonNode node : selected.get("nodes"))
			assertEquals(node.get("data").get("id").asText().equals(id), node.get("data").get("selected").asBoolean());

		JsonNode byAppTag = ok("GET", "/apptag/7", null);
		assertEquals("Table", byAppTag.get("viewType").asText());
		// App tag 7 selects no account.
		assertEquals(0, byAppTag.get("selectedIds").size());
	}

	@Test
	void forms() throws Exception
	{
		JsonNode empty = ok("GET", "/type/ssh/new", null);
		assertEquals("SSH", empty.get("displayName").asText());
		assertTrue(field(empty, "name").isNull());
		assertEquals(404, call("GET", "/type/nosuch/new", null).statusCode());
		// An encoded ".." or backslash in the type name is refused with 400, while an unknown
		// plain name gets 404.
		assertEquals(400, call("GET", "/type/%2E%2E/new", null).statusCode());
		assertEquals(400, call("GET", "/type/a%5Cb/new", null).statusCode());

		String id = saveSsh("form1");
		JsonNode form = ok("GET", "/form?accountId=" + id, null);
		assertEquals("form1", field(form, "name").asText());
		assertEquals(2222, field(form, "port").asInt());

		// The duplicate form appends " - duplicated" to the name and copies the other values, such
		// as the network address.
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
		// Account names are unique, so a second save under the same name is refused with that name
		// in the message.
		HttpResponse<String> again = call("POST", "/form?sourceType=ssh", "{'values':{'name':'save1','netaddress':'h'}}");
		assertEquals(400, again.statusCode());
		assertTrue(again.body().contains("Account name 'save1' already exists"), again.body());
		// An encoded "../" in sourceType is refused, just as a bad type is refused in the path
		// segment.
		assertEquals(400, call("POST", "/form?sourceType=..%2Fx", "{'values':{'name':'x'}}").statusCode());

		// edit: a custom pool policy, read back in the units it was given
		ok("PUT", "/form?accountId=" + id, "{'values':{'name':'save1b','netaddress':'host2','accountPolicyType':'custom','sshPoolTimeoutInterval':{'field':2,'dropdown':'hours'},"
				+ "'sshSessionTimeoutInterval':{'field':5,'dropdown':'min'},'sshMaxSessionsPerConnection':3,'sshMaxConnections':4,'sshAgentForwardTimeout':{'field':30,'dropdown':'sec'}}}");
		// Each interval is read back as the same pair of field and dropdown it was sent in, for
		// example 2 with hours rather than a converted 120 with min.
		JsonNode ssh = ok("GET", "/account/" + id, null);
		assertEquals("save1b", ssh.get("name").asText());
		assertEquals("custom", ssh.get("accountPolicyType").asText());
		assertEquals("{\"field\":2,\"dropdown\":\"hours\"}", ssh.get("sshPoolTimeoutInterval").toString());
		assertEquals("{\"field\":5,\"dropdown\":\"min\"}", ssh.get("sshSessionTimeoutInterval").toString());
		assertEquals(3, ssh.get("sshMaxSessionsPerConnection").asInt());
		assertEquals(4, ssh.get("sshMaxConnections").asInt());
		assertEquals("{\"field\":30,\"dropdown\":\"sec\"}", ssh.get("sshAgentForwardTimeout").toString());
		// The edit sent no password, and the one stored by saveSsh is kept.
		assertEquals("p", AddressBook.getInstance().getAccountById(id).getPassword());

		// an account as JSON of its type; the SNMP version is read back as it was given
		JsonNode snmp = ok("POST", "?sourceType=snmp", "{'type':'snmp','name':'trap1','host':'h','port':162,'version':'VERSION_1'}");
		assertEquals("VERSION_1", snmp.get("version").asText());
		assertEquals("VERSION_1", ok("GET", "/account/" + snmp.get("id").asText(), null).get("version").asText());
		// Posting the form with an accountId updates that same account, here from VERSION_1 to
		// VERSION_2.
		ok("POST", "/form?sourceType=snmp&accountId=" + snmp.get("id").asText(), "{'values':{'name':'trap1','host':'h2','port':163,'version':'VERSION_2'}}");
		assertEquals("VERSION_2", ok("GET", "/account/" + snmp.get("id").asText(), null).get("version").asText());

		// form-update rebuilds the form for a group: the entered driverName is kept, and dbType
		// follows the groupType parameter.
		JsonNode update = ok("POST", "/form-update?groupType=other", "{'values':{'name':'db1','driverName':'org.Driver'}}");
		assertEquals("org.Driver", field(update, "driverName").asText());
		assertEquals("other", field(update, "dbType").asText());

		String audit = Files.readString(AuditManager.getInstance().getAuditFile().toPath());
		// A save through the form writes an audit entry named after its type, while the GET views
		// write none.
		assertTrue(audit.contains("saveAccountform-ssh") && !audit.contains("accountsByView-"));
	}

	@Test
	void enableAndDelete() throws Exception
	{
		String a = saveSsh("bulk1");
		String b = saveSsh("bulk2");
		// One unknown id makes the whole answer unsuccessful, but the known id is still disabled;
		// each failed id adds one error message that names it.
		JsonNode disabled = ok("POST", "/enable", "{'ids':['nosuch','" + a + "'],'enabled':false}");
		assertFalse(disabled.get("success").asBoolean());
		assertEquals(1, disabled.get("errorMessages").size());
		assertTrue(disabled.get("errorMessages").get(0).asText().contains("nosuch"));
		assertFalse(AddressBook.getInstance().getAccountById(a).isEnabled());
		assertEquals("DISABLED", ok("GET", "/account/" + a, null).get("status").asText());
		assertTrue(ok("POST", "/enable", "{'ids':['" + a + "'],'enabled':true}").get("success").asBoolean());

		// Delete works the same way: the known account is removed even though the call reports
		// failure.
		JsonNode deleted = ok("POST", "/delete", "{'ids':['" + a + "','nosuch2']}");
		assertFalse(deleted.get("success").asBoolean());
		assertTrue(deleted.get("errorMessages").get(0).asText().contains("nosuch2"));
		assertNull(AddressBook.getInstance().getAccountById(a));
		assertTrue(ok("POST", "/delete", "{'ids':['" + b + "']}").get("success").asBoolean());
		assertNull(AddressBook.getInstance().getAccountById(b));
	}

	/** The answer of POST accounts/form/verify for an account of the type: true, or the error message. */
	static String verify(String type, String values) throws Exception
	{
		// Every account verified here is named "v-" plus its type. A 200 answer is returned as the
		// raw body, such as true; any other status returns the message field of the error JSON.
		HttpResponse<String> response = call("POST", "/form/verify?sourceType=" + type, "{'values':{'name':'v-" + type + "'," + values + "}}");
		return response.statusCode() == 200 ? response.body() : json.readTree(response.body()).get("message").asText();
	}

	static String saved(JsonNode view)
	{
		return view.get("selectedIds").get(0).asText();
	}

	static int closedPort() throws Exception
	{
		// Binding port 0 gets a free port, and the socket is closed on return, so a later
		// connection to that port is expected to be refused.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	static String pg(String password)
	{
		// Host and port come from system properties, with local defaults; the body uses single
		// quotes for call.
		return "{'values':{'name':'pg1','dbType':'postgresql','machineAddress':'" + System.getProperty("zalmerio.test.postgres.host", "127.0.0.1") + "','port':"
				+ System.getProperty("zalmerio.test.postgres.port", "5432") + ",'databaseName':'zalmerio','username':'zalmerio','password':'" + password + "'}}";
	}

	/** Needs the PostgreSQL of .ci/postgres; the driver is the real one, uploaded as a user would. */
	@Test
	void databaseAccounts() throws Exception
	{
		// Before the upload, the PostgreSQL type is listed as unavailable, and verifying reports
		// the driver as not installed.
		assertFalse(ok("GET", "/db-types", null).get(0).get("available").asBoolean());
		assertTrue(call("POST", "/form/verify?sourceType=db&groupType=postgresql", pg("zalmerio")).body().contains("is not installed"));
		// Takes the first file of the driver directory; the directory must exist and hold at least
		// one file, or this line throws.
		File jar = new File(System.getProperty("test.jdbc.drivers", "target/drivers")).listFiles()[0];
		HttpResponse<String> upload = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/logeye/api/accounts/upload-driver?groupType=postgresql&fileName=" + jar.getName()))
				.POST(HttpRequest.BodyPublishers.ofFile(jar.toPath())).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, upload.statusCode(), upload.body());
		assertTrue(ok("GET", "/db-types", null).get(0).get("available").asBoolean());
		// A fileName with an encoded "../" is refused with 400.
		assertEquals(400, call("POST", "/upload-driver?fileName=..%2Fpg.jar&groupType=postgresql", "jar").statusCode());

		assertTrue(ok("POST", "/form/verify?sourceType=db&groupType=postgresql", pg("zalmerio")).asBoolean());
		HttpResponse<String> wrong = call("POST", "/form/verify?sourceType=db&groupType=postgresql", pg("wrong"));
		// With the driver installed, a wrong password reaches the database and comes back as a 500
		// that carries the database's authentication error.
		assertEquals(500, wrong.statusCode());
		assertTrue(wrong.body().contains("password authentication failed"), wrong.body());
		// on save, a disabled account is not connected to
		assertTrue(ok("POST", "/form/verify?sourceType=db&groupType=postgresql&isOnSave=true", pg("wrong").replace("'password'", "'enabled':'disabled','password'")).asBoolean());

		String id = saved(ok("POST", "/form?sourceType=db&groupType=postgresql", pg("zalmerio")));
		// A stored account that connects also verifies when isDebug=true is set.
		assertTrue(ok("POST", "/verify?isDebug=true&accountId=" + id, null).asBoolean());
		assertEquals(404, call("POST", "/verify?accountId=nosuch", null).statusCode());
		// the form of the group again: the values entered over the stored ones
		JsonNode update = ok("POST", "/form-update?groupType=postgresql&accountId=" + id, "{'values':{'port':5433}}");
		// The entered port 5433 replaces the stored 5432, while the stored database name stays.
		assertEquals(5433, field(update, "port").asInt());
		assertEquals("zalmerio", field(update, "databaseName").asText());
	}

	@Test
	void remoteAccounts() throws Throwable
	{
		// Node b of the shared test cluster acts as the remote server.
		int port = TestCluster.get().b.port;
		String node = "'hostAddress':'127.0.0.1','context':'logeye','username':'" + TestCluster.USER + "','port':";
		assertEquals("true", verify("remote", node + port + ",'password':'" + TestCluster.PASSWORD + "'"));
		assertTrue(verify("remote", node + port + ",'password':'wrong'").contains("Failed to authenticate"));
		// A closed port gives a connection error that names the host, which is distinct from the
		// authentication error above.
		assertTrue(verify("remote", node + closedPort() + ",'password':'x'").contains("Could not connect to remote ZalmeRio 127.0.0.1:"));
		// a stored account verifies with its stored password, also after an edit that sends none
		String id = saved(ok("POST", "/form?sourceType=remote", "{'values':{'name':'nodeB'," + node + port + ",'password':'" + TestCluster.PASSWORD + "'}}"));
		assertTrue(ok("POST", "/verify?accountId=" + id, null).asBoolean());
		ok("PUT", "/form?sourceType=remote&accountId=" + id, "{'values':{'name':'nodeB2'," + node + port + "}}");
		assertTrue(ok("POST", "/verify?accountId=" + id, null).asBoolean());
	}

	@Test
	void attemptLimiter() throws Exception
	{
		// localhost, not 127.0.0.1: the closed port may be given again to a server of another test
		String values = "'hostAddress':'localhost','context':'logeye','username':'u','password':'p','port':" + closedPort();
		// Makes MAX_FAILURES minus one failing attempts, each reported as a connection error. The
		// next attempt for the same host and port is then answered by the limiter; if MAX_FAILURES
		// were 5, the first four fail to connect and the fifth gets the limiter text.
		for (int i = 1; i < zalmerio.eye.media.security.account.limiter.AccountVerificationHostPortLimiter.MAX_FAILURES; i++)
			assertTrue(verify("remote", values).startsWith("Could not connect"));
		assertEquals("Too many attempts. Come back later", verify("remote", values));
	}

	@Test
	void pluginAccounts() throws Exception
	{
		assertTrue(field(ok("GET", "/form?sourceType=directorySource", null), "directory").isNull());
		// the plugin's new-account action of the accounts table opens the same form
		JsonNode action = null;
		// Picks the new-account action whose sourceType contains directorySource; if several
		// match, the last one wins.
		for (JsonNode candidate : ok("GET", "", null).get("tableActionResponses").get(1).get("actions"))
			if (candidate.get("sourceType").asText().contains("directorySource"))
				action = candidate;
		// The action URL has a {sourceType} placeholder, which is filled with the URL-encoded
		// source type. Cutting the leading "accounts" then makes the URL relative to the prefix
		// that call adds.
		String url = action.get("url").asText().replace("{sourceType}", java.net.URLEncoder.encode(action.get("sourceType").asText(), "UTF-8"));
		assertTrue(field(ok("GET", url.substring("accounts".length()), null), "directory").isNull());
		String dir = Files.createTempDirectory("pluginDir").toString();
		String good = saved(ok("POST", "/form?sourceType=directorySource", "{'values':{'name':'dir1','directory':'" + dir + "'}}"));
		// A directory that does not exist still saves; only its verification fails, with status
		// 500.
		String missing = saved(ok("POST", "/form?sourceType=directorySource", "{'values':{'name':'dir2','directory':'" + dir + "/nosuch'}}"));
		assertEquals(dir, field(ok("GET", "/form?accountId=" + good, null), "directory").asText());
		assertTrue(ok("POST", "/verify?accountId=" + good, null).asBoolean());
		assertEquals(500, call("POST", "/verify?accountId=" + missing, null).statusCode());
	}

	/** Accounts of outside systems, each verified against a real server in-process or its stand-in of stubs/. */
	@Test
	void outsideSystems() throws Exception
	{
		zalmerio.config.PropertyManager properties = Configuration.getInstance().getPropertiesManager();
		// An SSH server on a free loopback port that accepts only the user tester with the
		// password pw.
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "pw".equals(password));
		sshd.start();
		// Its port is written into the server properties, so the winAuthentication verification
		// connects to it.
		windows.DomainControllerStandIn domain = new windows.DomainControllerStandIn(0, "tester@localhost", "pw");
		properties.setProperty("media.winAuthentication.ldapPort", String.valueOf(domain.getPort()));
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		// The broker filter refuses any connection whose user name or password is not tester and
		// pw, by throwing SecurityException before the connection is added.
		broker.setPlugins(new BrokerPlugin[] { next -> new BrokerFilter(next)
		{
			@Override
			public void addConnection(ConnectionContext context, ConnectionInfo info) throws Exception
			{
				if (!"tester".equals(info.getUserName()) || !"pw".equals(info.getPassword()))
					throw new SecurityException("User name [" + info.getUserName() + "] or password is invalid.");
				super.addConnection(context, info);
			}
		} });
		// The JMS verification reaches the broker through this connector URL.
		String brokerUrl = broker.addConnector("tcp://127.0.0.1:0").getUri().toString();
		broker.start();
		snmp.SnmpAgentStandIn agent = new snmp.SnmpAgentStandIn(0);
		s3.S3StandIn s3 = new s3.S3StandIn(0, "AKIDTEST", "secret");
		// The aws and s3 verifications are pointed at the local S3StandIn through this property.
		properties.setProperty("media.aws.endpoint", "http://127.0.0.1:" + s3.getPort());
		hdfs.WebHdfsStandIn hdfs = new hdfs.WebHdfsStandIn(0, "hdfs");
		google.GoogleSignInStandIn google = new google.GoogleSignInStandIn(0, "tester@example.com", "pw");
		// The gae verification signs in against the login URL of the local sign-in server.
		properties.setProperty("media.gae.loginUrl", google.getLoginUrl());
		try
		{
			String ssh = "'netaddress':'127.0.0.1','port':" + sshd.getPort() + ",'username':'tester','password':";
			assertEquals("true", verify("ssh", ssh + "'pw'"));
			assertTrue(verify("ssh", ssh + "'wrong'").startsWith("Could not open an SSH session to tester@127.0.0.1"));
			assertEquals("true", verify("winAuthentication", "'username':'tester','domain':'localhost','password':'pw'"));
			assertTrue(verify("winAuthentication", "'username':'tester','domain':'localhost','password':'wrong'").contains("could not sign in"));
			String jms = "'jndiContext':'org.apache.activemq.jndi.ActiveMQInitialContextFactory','jndiProvUrl':'" + brokerUrl + "','jmsQFactory':'ConnectionFactory','username':'tester','password':";
			assertEquals("true", verify("jms", jms + "'pw'"));
			assertTrue(verify("jms", jms + "'wrong'").startsWith("Could not connect to JMS"));
			assertEquals("true", verify("snmp", "'host':'127.0.0.1','port':" + agent.getPort() + ",'version':'VERSION_2'"));
			assertTrue(verify("snmp", "'host':'127.0.0.1','port':" + closedPort() + ",'version':'VERSION_1'").startsWith("Could not reach the SNMP agent"));
			// Both types accept the same key pair, and a wrong secret is reported as
			// SignatureDoesNotMatch.
			for (String type : new String[] { "aws", "s3" })
			{
				assertEquals("true", verify(type, "'accessKey':'AKIDTEST','secretKey':'secret'"));
				assertTrue(verify(type, "'accessKey':'AKIDTEST','secretKey':'wrong'").contains("SignatureDoesNotMatch"));
			}
			String stored = saved(ok("POST", "/form?sourceType=s3", "{'values':{'name':'bucket1','accessKey':'AKIDTEST','secretKey':'secret'}}"));
			assertTrue(ok("POST", "/verify?accountId=" + stored, null).asBoolean());
			assertEquals("true", verify("hdfs", "'hostaddress':'127.0.0.1','port':" + hdfs.getPort() + ",'additionalparams':'user.name=hdfs'"));
			assertTrue(verify("hdfs", "'hostaddress':'127.0.0.1','port':" + hdfs.getPort() + ",'additionalparams':'user.name=other'").contains("Permission denied"));
			assertEquals("true", verify("gae", "'email':'tester@example.com','password':'pw'"));
			assertTrue(verify("gae", "'email':'tester@example.com','password':'wrong'").contains("BadAuthentication"));
			String gae = saved(ok("POST", "/form?sourceType=gae", "{'values':{'name':'gae1','email':'tester@example.com','password':'pw'}}"));
			assertTrue(ok("POST", "/verify?accountId=" + gae, null).asBoolean());
		}
		finally
		{
			// Every server is stopped even when an assertion fails, so no port or thread outlives
			// the test.
			sshd.stop();
			domain.stop();
			broker.stop();
			agent.stop();
			s3.stop();
			hdfs.stop();
			google.stop();
		}
	}

	@Test
	void securedByCredentials() throws Exception
	{
		// Writes a users file that gives admin the password secret and admin rights, then turns
		// security on, so requests now need basic credentials.
		Files.writeString(java.nio.file.Path.of(Configuration.ZALMERIO_ROOT_PATH + ZalmerioSecurityManager.USERS_FILE), "admin.password=secret\nadmin.admin=true\n");
		Configuration.getInstance().getPropertiesManager().setProperty(ZalmerioSecurityManager.SECURITY_ENABLED_PROPERTY, "true");
		try
		{
			// No header and a wrong password both get 401; only admin:secret gets 200.
			assertEquals(401, call("GET", "/account-types", null).statusCode());
			assertEquals(401, call("GET", "/account-types", null, "Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:wrong".getBytes())).statusCode());
			assertEquals(200, call("GET", "/account-types", null, "Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes())).statusCode());
		}
		finally
		{
			// Security is turned off again even if an assertion fails, because the server is
			// shared with the other tests of the class.
			Configuration.getInstance().getPropertiesManager().setProperty(ZalmerioSecurityManager.SECURITY_ENABLED_PROPERTY, "false");
		}
	}
}
