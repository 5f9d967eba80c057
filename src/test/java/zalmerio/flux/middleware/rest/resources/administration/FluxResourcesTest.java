/*
 * Drives the flux administration and flux accounts REST endpoints over HTTP against one server
 * started for the whole class. It then checks state on the server side directly, through the task
 * manager singleton and DataSyncTasksHandler. Request bodies are written with single quotes, and
 * call turns them into JSON; ok also requires status 200 and parses the body. A task is saved,
 * read back as a SyncLogsTask, given a scan configuration, and then edited under the same id, and
 * the edit is checked for which fields change and which stay.
 */
package zalmerio.flux.middleware.rest.resources.administration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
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

import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.automation.tasks.logssync.LogsRepositoryScanConfiguration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;
import zalmerio.eye.media.AccountsTestHome;
import zalmerio.eye.site.startup.ZalmeRioServer;
import zalmerio.flux.middleware.pojo.DataSyncTaskModel;

/**
 * The flux-admin REST API over HTTP on the running server: triggers, alert actions, saving a data-sync task
 * (and its refusals), running a task (refused by the licence check); the flux/accounts REST API.
 */
class FluxResourcesTest
{
	/**
	 * Shared by the helpers and the tests, and used only to parse response bodies.
	 */
	static final ObjectMapper json = new ObjectMapper();
	static ZalmeRioServer server;

	@BeforeAll
	static void start() throws Exception
	{
		// One server serves every test of the class, so tasks and accounts saved by one test stay
		// visible to the others.
		server = AccountsTestHome.start();
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
	}

	static HttpResponse<String> call(String method, String path, String body) throws Throwable
	{
		// Every path is relative to /logeye/api/ on the loopback port the server reports. Because
		// each single quote in a body becomes a double quote, a value can never contain a literal
		// single quote.
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/logeye/api/" + path))
				.header("Content-Type", "application/json")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.replace('\'', '"'))).build();
		// A new HttpClient is built for each request.
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	static JsonNode ok(String method, String path, String body) throws Throwable
	{
		HttpResponse<String> response = call(method, path, body);
		// The response body is the failure message, so a non-200 answer shows the server's error
		// text.
		assertEquals(200, response.statusCode(), response.body());
		return json.readTree(response.body());
	}

	@Test
	void triggersAndAlertActions() throws Throwable
	{
		JsonNode triggers = ok("GET", "flux-admin/triggers", null);
		// The triggers come back in a fixed order: scheduler first, then alert.
		assertEquals("scheduler", triggers.get("data").get(0).get("id").asText());
		assertEquals("alert", triggers.get("data").get(1).get("id").asText());

		JsonNode alerts = ok("GET", "flux-admin/alerts", null);
		assertEquals("actionGroup", alerts.get(0).get("type").asText());
		assertEquals("email", alerts.get(0).get("actions").get(0).get("actionType").asText());
	}

	@Test
	void taskIsSavedEditedAndRefused() throws Throwable
	{
		// The file must exist and end in .xml, as the refusal cases below require; an empty
		// SyncLogsConfiguration element is enough to pass both checks.
		Path config = Files.writeString(Files.createTempFile("sync", ".xml"), "<SyncLogsConfiguration/>");
		// The HOURS interval with every set to 2 is shown as the schedule text "Every 2 hours" in
		// checkSavedAndScan.
		String id = ok("POST", "flux-admin/task", "{'name':'sync one','desc':'d','confFilePath':'" + config + "','scheduler':{'interval':'HOURS','every':2}}")
				.get("taskId").asText();
		checkSavedAndScan(id);

		// an edit (the task's id) updates the stored task: its scan configuration stays, its new file and no schedule apply
		Path moved = Files.writeString(config.resolveSibling("moved-" + config.getFileName()), "<SyncLogsConfiguration><SyncLogsRepository repositoryDirectory='moved'/></SyncLogsConfiguration>");
		ok("POST", "flux-admin/task", "{'taskId':'" + id + "','name':'sync renamed','confFilePath':'" + moved + "','scheduler':{'interval':'NEVER'}}");
		checkEdited(id);

		// Each pair is a request body and the exact message expected with status 400. The .txt
		// path also names a file that does not exist, yet it gets the format message, so the
		// format check runs before the existence check.
		String[][] refused = {{"{'desc':'x','confFilePath':'" + config + "'}", "no name was provided"},
				{"{'name':'x'}", "No configuration file or account provided"},
				{"{'name':'x','confFilePath':'" + config.resolveSibling("sync.txt") + "'}", "Configuration file must be in XML format"},
				{"{'name':'x','confFilePath':'" + config.resolveSibling("none.xml") + "'}", "Configuration file does not exist"}};
		for (String[] call : refused)
		{
			HttpResponse<String> response = call("POST", "flux-admin/task", call[0]);
			assertEquals(400, response.statusCode());
			assertEquals(call[1], json.readTree(response.body()).get("message").asText());
		}
	}

	/**
	 * Converts the stored task the way the REST layer does and checks how a fresh task is shown:
	 * enabled, idle, in green. It then sets a scan configuration with scanLogs on the stored task,
	 * which the later edit must keep. The empty XML file yields no repository configuration.
	 */
	static void checkSavedAndScan(String id)
	{
		SyncLogsTask task = (SyncLogsTask) XpoTaskManager.getInstance().getXpoTaskById(id);
		DataSyncTaskModel model = (DataSyncTaskModel) new DataSyncTasksHandler().convert(task);
		assertEquals("sync one", model.getName());
		assertEquals("Every 2 hours", model.getSchedule());
		assertEquals("IDLE", model.getStatus());
		assertEquals("ENABLED", model.getState());
		assertEquals("#2e7d32", model.getForegroundColor());
		LogsRepositoryScanConfiguration scan = new LogsRepositoryScanConfiguration();
		scan.setScanLogs(true);
		task.setLogsRepositoryScanConfig(scan);
		assertNull(task.loadSyncLogsConfiguration().getRepositoryConfig());
	}

	/**
	 * Runs after the edit: the new name and the moved file apply, the scan flag set in
	 * checkSavedAndScan survives, and the NEVER interval leaves no scheduled operation.
	 */
	static void checkEdited(String id)
	{
		SyncLogsTask task = (SyncLogsTask) XpoTaskManager.getInstance().getXpoTaskById(id);
		DataSyncTaskModel model = (DataSyncTaskModel) new DataSyncTasksHandler().convert(task);
		assertEquals("sync renamed", model.getName());
		assertTrue(model.isScanLogs());
		assertNull(task.getSchedOp());
		assertEquals("moved", task.loadSyncLogsConfiguration().getRepositoryConfig().getRepositoryDirectory());
	}

	@Test
	void runTaskIsRefusedByTheLicence() throws Throwable
	{
		// The repository is only a path under a new temporary directory and is never created here,
		// so its absence afterwards shows the task did not run.
		Path repository = Files.createTempDirectory("repo").resolve("r");
		Path config = Files.writeString(Files.createTempFile("sync", ".xml"),
				"<SyncLogsConfiguration><SyncLogsRepository repositoryDirectory='" + repository + "'/></SyncLogsConfiguration>");
		// The answer still echoes the id, but its config is null.
		JsonNode task = ok("POST", "flux-admin/run-task", "{'id':'now','name':'run now','syncLogsConfigurationFilePath':'" + config + "'}");
		assertEquals("now", task.get("id").asText());
		assertTrue(task.get("config").isNull());
		assertFalse(Files.exists(repository));
	}

	@Test
	void pluginAccountIsSavedListedAndDeleted() throws Throwable
	{
		Path directory = Files.createTempDirectory("logs");
		// Saving an account of the directory plugin answers with its plugin key, whose subpartId
		// is directorySource.
		JsonNode account = ok("POST", "flux/accounts/directory", "{'name':'flux logs','userData':{'directory':'" + directory + "'}}");
		assertEquals("directorySource", account.get("pluginKey").get("subpartId").asText());
		String id = account.get("id").asText();
		assertTrue(ok("GET", "flux/accounts/directory", null).toString().contains(id));
		// The third field of the first form section is the directory field.
		assertEquals("directory", ok("GET", "flux/accounts/form/directory", null).get("sections").get(0).get("fields").get(2).get("id").asText());
		// An account of the directory type does not appear in the repository listing.
		assertFalse(ok("GET", "flux/accounts/repository", null).toString().contains(id));

		assertTrue(ok("POST", "flux/accounts/delete", "{'ids':['" + id + "']}").get("success").asBoolean());
		assertFalse(ok("GET", "flux/accounts/directory", null).toString().contains(id));
		// Deleting an id that is already gone answers 200 with success false, not an error status.
		assertFalse(ok("POST", "flux/accounts/delete", "{'ids':['" + id + "']}").get("success").asBoolean());
	}
}
