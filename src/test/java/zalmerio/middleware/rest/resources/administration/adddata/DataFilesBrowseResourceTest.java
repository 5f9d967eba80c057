/*
 * Checks node A's add-data file browse in two ways: the tree it answers for a directory and a log
 * name, and the verify call on a path, both on A and on node B through account "b". call() returns
 * the raw response without checking the status. answer() reduces each response to its status and
 * message so that success and refusal compare as single strings.
 */
package zalmerio.middleware.rest.resources.administration.adddata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.eye.cloud.TestCluster;

/**
 * The add-data file browse REST API over HTTP on node A: the tree and the verification of a
 * directory path, on A and on node B through A's account "b".
 */
class DataFilesBrowseResourceTest
{
	static final HttpClient http = HttpClient.newHttpClient();
	static final ObjectMapper json = new ObjectMapper();

	static HttpResponse<String> call(String method, String path) throws Throwable
	{
		// No body is sent for either method.
		return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestCluster.get().a.port + "/logeye/api/admin/data/file-browse" + path))
				.method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
	}

	static String q(Object path)
	{
		return URLEncoder.encode(path.toString(), StandardCharsets.UTF_8);
	}

	@Test
	void treeSelectsTheEntryNamedLikeTheLog() throws Throwable
	{
		Path dir = Files.createTempDirectory("adddata");
		Files.writeString(dir.resolve("app.log"), "x");
		Files.writeString(dir.resolve("other.log"), "x");
		HttpResponse<String> response = call("GET", "?selectedLogName=app.log&dirPath=" + q(dir));
		assertEquals(200, response.statusCode(), response.body());
		JsonNode tree = json.readTree(response.body());
		assertEquals("AddDataFileBrowse", tree.get("name").asText());
		// Both the directory and the entry named by selectedLogName are selected. They are
		// compared as sets so their order does not matter.
		assertEquals(Set.of(id(tree, dir), id(tree, dir.resolve("app.log"))), Set.copyOf(json.convertValue(tree.get("selectedIds"), List.class)));
	}

	static String id(JsonNode tree, Path path)
	{
		// findValues collects every "data" field at any depth. get() throws if no node carries the
		// path, which fails the test.
		return tree.findValues("data").stream().filter(d -> d.get("path").asText().equals(path.toString())).findFirst().get().get("id").asText();
	}

	@Test
	void verifyAcceptsADirectoryAndRefusesAMissingPathOrAFile() throws Throwable
	{
		Path dir = Files.createTempDirectory("adddata");
		Files.writeString(dir.resolve("app.log"), "x");
		// An empty accountId verifies on node A itself; "b" verifies on node B.
		for (String account : new String[] {"", "b"})
		{
			assertEquals("200 true", answer(call("GET", "/verify?accountId=" + account + "&path=" + q(dir))));
			assertEquals("200 true", answer(call("POST", "/verify?accountId=" + account + "&path=" + q(dir))));
			assertEquals("400 Cannot access " + dir.resolve("nosuch") + ": No such file or directory", answer(call("GET", "/verify?accountId=" + account + "&path=" + q(dir.resolve("nosuch")))));
		}
		assertEquals("400 Invalid directory " + dir.resolve("app.log"), answer(call("GET", "/verify?path=" + q(dir.resolve("app.log")))));
		// A file is refused on both nodes but with different messages: "Invalid directory" on A,
		// "Invalid path" through account b.
		assertEquals("400 Invalid path " + dir.resolve("app.log"), answer(call("GET", "/verify?accountId=b&path=" + q(dir.resolve("app.log")))));
	}

	static String answer(HttpResponse<String> response) throws Exception
	{
		JsonNode body = json.readTree(response.body());
		// Refusals carry a "message" field. A success body is the JSON true, whose text is "true",
		// giving "200 true".
		return response.statusCode() + " " + (body.has("message") ? body.get("message").asText() : body.asText());
	}
}
