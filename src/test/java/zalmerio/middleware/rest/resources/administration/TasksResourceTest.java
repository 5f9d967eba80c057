/*
 * Exercises the tasks REST API over HTTP against a server that start launches once and stop shuts
 * down after all tests. Requests go through call, which builds the URL from the server's port and
 * the /logeye/api/tasks base path, or through ok, which also requires status 200 and parses the
 * body as JSON. Tests register tasks in the process-wide XpoTaskManager and remove them in finally
 * blocks. The form tests delete the settings file and write the alerts file under
 * Configuration.ZALMERIO_ROOT_PATH, putting back the alerts content after a deliberately broken
 * save.
 */
package zalmerio.middleware.rest.resources.administration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;
import zalmerio.eye.media.AccountsTestHome;
import zalmerio.eye.site.startup.ZalmeRioServer;
import zalmerio.middleware.bl.manager.administration.Tasks.XpoTaskModelConverter;
import zalmerio.middleware.bl.manager.administration.Tasks.pojo.TaskModel;

/** The tasks REST API, called over HTTP on the running server. */
class TasksResourceTest
{
	static ZalmeRioServer server;
	static final HttpClient http = HttpClient.newHttpClient();
	static final ObjectMapper json = new ObjectMapper();

	/** A task naming its own model converter class, as a log-sync task names its handler. */
	public static class ConvertedTask extends XpoTask
	{
		private static final long serialVersionUID = 1L;

		public void execute()
		{
		}

		public String getType()
		{
			return "converted";
		}

		/**
		 * The list endpoint turns this task into a row through the class named here, which is why
		 * the listing shows "converted conv" rather than "conv".
		 */
		public String getModelConverterClass()
		{
			return Converter.class.getName();
		}
	}

	public static class Converter implements XpoTaskModelConverter
	{
		public TaskModel convert(XpoTask task)
		{
			TaskModel model = new TaskModel();
			model.setId(task.getId());
			// The prefix tells the converter's output apart from the raw task name: task "conv" is
			// listed as "converted conv".
			model.setName("converted " + task.getName());
			return model;
		}
	}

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
		// Single quotes in the body become double quotes, so tests can write JSON inside Java
		// strings; a null body sends no body at all, which a save answers with 400.
		return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/logeye/api/tasks" + path))
				.header("Content-Type", "application/json")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.replace('\'', '"'))).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	static JsonNode ok(String method, String path, String body) throws Exception
	{
		HttpResponse<String> response = call(method, path, body);
		// The response body is the failure message, so a wrong status shows the server's error
		// text.
		assertEquals(200, response.statusCode(), response.body());
		return json.readTree(response.body());
	}

	/**
	 * Walks each section's fields and returns the value of the first field with the given id;
	 * returns null when no field matches, so a caller that dereferences the result fails on a
	 * missing field.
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
	void taskListsByConverterFilterSelectionAndAppTag() throws Exception
	{
		SyncLogsTask sync = new SyncLogsTask();
		sync.setId("t-sync");
		sync.setName("sync");
		ConvertedTask converted = new ConvertedTask();
		converted.setId("t-conv");
		converted.setName("conv");
		XpoTaskManager.getInstance().addXpoTask(sync, null);
		XpoTaskManager.getInstance().addXpoTask(converted, null);
		try
		{
			JsonNode table = ok("GET", "", null);
			assertEquals("Table", table.get("viewType").asText());
			List<String> names = table.get("data").findValuesAsText("name");
			// each task through the converter it names (the log-sync task's is DataSyncTasksHandler), typed as its task
			assertTrue(names.contains("sync") && names.contains("converted conv"), names.toString());
			for (JsonNode task : table.get("data"))
				if (task.get("id").asText().startsWith("t-"))
					assertEquals(task.get("id").asText().equals("t-sync") ? "syncLogs" : "converted", task.get("type").asText(), task.toString());
			// A plain GET with no selection posted carries no selectedIds.
			assertTrue(table.get("selectedIds") == null);
			assertEquals(List.of("converted conv"), ok("GET", "?filterType=converted", null).get("data").findValuesAsText("name"));

			// The POST body names the ids to mark; each row's selected flag must then equal
			// whether its id is t-conv.
			JsonNode selected = ok("POST", "", "{'ids':[{'id':'t-conv'}]}");
			for (JsonNode task : selected.get("data"))
				assertEquals(task.get("id").asText().equals("t-conv"), task.get("selected").asBoolean(), task.toString());

			// an app tag selects the tasks it holds (the node keeps no memberships: none)
			assertEquals(0, ok("GET", "/apptag/7", null).get("selectedIds").size());
		}
		finally
		{
			// Removing the tasks in finally keeps the shared manager clean for other tests even
			// when an assertion fails.
			XpoTaskManager.getInstance().removeTask("t-sync", null);
			XpoTaskManager.getInstance().removeTask("t-conv", null);
		}
	}

	@Test
	void alertFormsFilledSavedAndRefused() throws Exception
	{
		// Deleting the settings leaves no mail server configured, which is what makes the e-mail
		// form below come back as the mail server's.
		new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/settings.xml").delete();
		// no mail server yet: the e-mail alert's form is the mail server's
		assertEquals("Mail server", ok("GET", "/form?type=email", null).get("displayName").asText());
		// A form request without a type is answered with 404.
		assertEquals(404, call("GET", "/form", null).statusCode());

		// Without shouldSaveAlert the alert is only built, not stored: host h0 is echoed, the port
		// defaults to 162, the id is null, and the file check below shows trap0 never reached the
		// alerts file.
		JsonNode unsaved = ok("POST", "/form?type=snmp", "{'values':{'name':'trap0','host':'h0'}}").get("data").get(0);
		assertEquals("h0", unsaved.get("host").asText());
		assertEquals(162, unsaved.get("port").asInt());
		assertNull(unsaved.get("id").textValue());

		// With shouldSaveAlert=true the alert is stored and gets an id, which then loads its form
		// with host h1.
		String id = ok("POST", "/form?type=snmp&shouldSaveAlert=true", "{'values':{'name':'trap1','host':'h1'}}").get("data").get(0).get("id").asText();
		JsonNode form = ok("GET", "/form?type=snmp&taskId=" + id, null);
		assertEquals("h1", field(form, "host").asText());
		assertFalse(Files.readString(new File(Configuration.ZALMERIO_ROOT_PATH + "conf/alerts/alerts.xml").toPath()).contains("trap0"));

		HttpResponse<String> noBody = call("POST", "/form?type=snmp&shouldSaveAlert=true", null);
		assertEquals(400, noBody.statusCode(), noBody.body());

		// a save rewrites the alerts file, so one that can not be read whole is left as it is
		File alerts = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/alerts/alerts.xml");
		String stored = Files.readString(alerts.toPath());
		// Dropping the comma after trap1's name breaks the stored content, so the next save must
		// fail with 500 and write nothing.
		Files.writeString(alerts.toPath(), stored.replace("\"name\":\"trap1\",", "\"name\":\"trap1\""));
		try
		{
			assertEquals(500, call("POST", "/form?type=snmp&shouldSaveAlert=true", "{'values':{'name':'trap2','host':'h2'}}").statusCode());
			assertTrue(Files.readString(alerts.toPath()).contains("trap1") && !Files.readString(alerts.toPath()).contains("trap2"));
		}
		finally
		{
			// The original content is written back so that later saves in other tests can read the
			// file.
			Files.writeString(alerts.toPath(), stored);
		}
	}

	@Test
	void emailAddressesAndSnmpVariables() throws Exception
	{
		// The 'to' value holds two addresses separated by "; ", and the emails endpoint must list
		// each one on its own.
		ok("POST", "/form?type=email&shouldSaveAlert=true", "{'values':{'name':'mail1','to':'a@x.org; b@x.org'}}");
		List<String> emails = json.convertValue(ok("GET", "/emails", null).get("data"), List.class);
		assertTrue(emails.containsAll(List.of("a@x.org", "b@x.org")), emails.toString());
		assertTrue(ok("GET", "/snmp-variables", null).get("data").findValuesAsText("id").contains("alertName"));
	}
}
