/*
 * Drives node A's file-browse endpoints over HTTP against a small temporary tree made by tree(),
 * then flattens each JSON tree with nodes() into "path type" strings so assertions compare plain
 * lists. call() sends each request through a client from session(), whose cookie manager carries
 * the server session. Calls that share one client share the server's per-session cache, while each
 * new session() starts clean. children() and id() walk the same nested "nodes" arrays: the first
 * cuts the flat list below a directory, the second finds the id the server gave a path.
 */
package zalmerio.middleware.rest.resources.administration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.eye.cloud.TestCluster;
import zalmerio.eye.data.dataflow.DataFlowManager;

/**
 * The admin/file-browse REST API over HTTP on node A, with a tree the test makes.
 */
class FilesBrowseResourceTest
{
	static final ObjectMapper json = new ObjectMapper();

	/** Calls node A in one session (the executer cache is per session); answers the body, 200 expected. */
	static JsonNode call(HttpClient http, String method, String path, String body) throws Throwable
	{
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestCluster.get().a.port + "/logeye/api/" + path))
				.header("Content-Type", "application/json")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build();
		HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
		// Any status other than 200 fails the test with the server's body as the message, so
		// callers only get parsed successful answers.
		assertEquals(200, response.statusCode(), response.body());
		return json.readTree(response.body());
	}

	static HttpClient session()
	{
		// Each client has its own cookie manager, so the session cookie from the first call is
		// sent on every later call through that client and is never shared with another client.
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	static String q(Object path)
	{
		// Encodes the whole path as one query value, so its slashes and any braces, as in
		// "{sub,var}", reach the server as part of dirPath.
		return URLEncoder.encode(path.toString(), StandardCharsets.UTF_8);
	}

	/** "path type" of each node of the tree, depth first. */
	static List<String> nodes(JsonNode tree)
	{
		List<String> result = new ArrayList<>();
		// path() gives a missing node rather than null when a node has no "nodes", and iterating
		// it yields nothing, which ends the recursion at leaves.
		for (JsonNode node : tree.path("nodes"))
		{
			result.add(node.get("data").get("path").asText() + " " + node.get("data").get("type").asText());
			// Children are added right after their parent, so a browsed directory's expanded
			// subtree follows its own entry in server order.
			result.addAll(nodes(node));
		}
		return result;
	}

	/** The nodes below the directory's node. */
	static List<String> children(JsonNode tree, Path dir)
	{
		List<String> all = nodes(tree);
		// Everything after the directory's entry counts as below it, which holds when the
		// directory is the last expanded branch. If the entry is absent, indexOf gives -1 and the
		// whole list is returned.
		return all.subList(all.indexOf(dir + " Folder") + 1, all.size());
	}

	static String id(JsonNode tree, Path path)
	{
		for (JsonNode node : tree.path("nodes"))
		{
			if (node.get("data").get("path").asText().equals(path.toString()))
				return node.get("data").get("id").asText();
			// The first match in depth-first order wins; null means no node carries that path.
			String id = id(node, path);
			if (id != null)
				return id;
		}
		return null;
	}

	static Path tree() throws Exception
	{
		// b.log is created before a.txt, so the name order in the assertions comes from the
		// server, not from creation order.
		Path dir = Files.createTempDirectory("browse");
		Files.createDirectories(dir.resolve("sub"));
		Files.writeString(dir.resolve("b.log"), "x");
		Files.writeString(dir.resolve("a.txt"), "x");
		return dir;
	}

	@Test
	void browsesTheTreeOfADirectoryItsAncestorsAndTheRoots() throws Throwable
	{
		Path dir = tree();
		JsonNode tree = call(session(), "GET", "admin/file-browse?dirPath=" + q(dir), null);
		assertEquals("SlidingTree", tree.get("viewType").asText());
		List<String> all = nodes(tree);
		assertEquals("/ Folder", all.get(0));
		// The list ends with the ancestors' tail and the directory's children. Folders come first,
		// then files by name, and both files are typed Log whatever their extension.
		assertEquals(List.of(dir.getParent() + " Folder", dir + " Folder", dir.resolve("sub") + " Folder", dir.resolve("a.txt") + " Log", dir.resolve("b.log") + " Log"),
				all.subList(all.size() - 5, all.size()));
		// Only the browsed directory is selected. Its id is read from the same answer because the
		// server assigns ids.
		assertEquals(List.of(id(tree, dir)), json.convertValue(tree.get("selectedIds"), List.class));

		// The editable view must list the same children as the plain view, while directory-only
		// drops both files.
		assertEquals(children(tree, dir), children(call(session(), "GET", "admin/file-browse/editable?dirPath=" + q(dir), null), dir));
		assertEquals(List.of(dir.resolve("sub") + " Folder"), children(call(session(), "GET", "admin/file-browse/directory-only?dirPath=" + q(dir), null), dir));

		// a file browses its directory and selects the file
		tree = call(session(), "GET", "admin/file-browse?dirPath=" + q(dir.resolve("b.log")), null);
		assertEquals(List.of(id(tree, dir.resolve("b.log"))), json.convertValue(tree.get("selectedIds"), List.class));

		// without a directory: the root "/" with its entries
		tree = call(session(), "GET", "admin/file-browse", null);
		// With no dirPath the root is shown with its entries; this check expects the temporary
		// directory to be under /tmp.
		assertTrue(nodes(tree).contains(dir.getRoot().resolve("tmp") + " Folder"), nodes(tree).toString());
	}

	@Test
	void filteredKeepsWhatTheTraversalConfigOrItsTransformedConfigKeeps() throws Throwable
	{
		Path dir = tree();
		// The include rule keeps only files matching *.log. The expected sub Folder shows that
		// folders are kept regardless.
		String config = "{\"fileRules\":{\"include\":[{\"type\":\"GLOB\",\"pattern\":\"*.log\"}]}}";
		assertEquals(List.of(dir.resolve("sub") + " Folder", dir.resolve("b.log") + " Log"),
				children(call(session(), "POST", "admin/file-browse/filtered?dirPath=" + q(dir), config), dir));

		TestCluster.TestNode a = TestCluster.get().a;
		Files.createDirectories(a.home.resolve("conf/dataflow"));
		// The script rewrites the first include pattern to *.txt and returns the changed config as
		// the result, so the same request body now keeps a.txt instead of b.log.
		Files.writeString(a.home.resolve("conf/dataflow/browseTxt.js"), "function transform(event) { event.data.fileRules.include[0].pattern = '*.txt'; event.result = event.data; return event; }");
		Files.writeString(a.home.resolve("conf/dataflow/browseTxt.json"),
				"{\"components\":[{\"component\":{\"name\":\"javascript\",\"template\":{\"type\":\"fs\",\"uris\":[\"${zalmerio.root.path}conf/dataflow/browseTxt.js\"]}}}]}");
		// The flow files must exist before this reload, or browseTxt is not known as a
		// transformer.
		a.call(FilesBrowseResourceTest.class, "reloadFlows");
		assertEquals(List.of(dir.resolve("sub") + " Folder", dir.resolve("a.txt") + " Log"),
				children(call(session(), "POST", "admin/file-browse/filtered?transformerId=browseTxt&dirPath=" + q(dir), config), dir));
	}

	/**
	 * Reached by name through node A's call, so its name and static signature must stay as they
	 * are.
	 */
	static void reloadFlows()
	{
		DataFlowManager.getInstance().reload();
	}

	@Test
	void oneSessionKeepsModesIdsAndPatternDirectoriesApart() throws Throwable
	{
		Path dir = tree();
		Files.createDirectories(dir.resolve("var/log"));
		Files.createDirectories(dir.resolve("var_log"));
		Files.writeString(dir.resolve("var_log/u.log"), "x");
		HttpClient http = session();

		// a directory-only browse does not leave the next plain browse without its files
		call(http, "GET", "admin/file-browse/directory-only?dirPath=" + q(dir), null);
		// A directory-only browse earlier in the same session must not leave cached entries that
		// hide the files from a plain browse.
		assertTrue(children(call(http, "GET", "admin/file-browse?dirPath=" + q(dir), null), dir).contains(dir.resolve("b.log") + " Log"));

		// expanding "var" and then "var_log" opens each its own directory
		JsonNode tree = call(http, "GET", "admin/file-browse?dirPath=" + q(dir), null);
		String varLog = id(tree, dir.resolve("var_log"));
		// "var" and "var_log" share a prefix, yet each id must open its own directory: var gives
		// var/log, and var_log gives u.log.
		assertEquals(List.of(dir.resolve("var/log") + " Folder"), children(call(http, "GET", "admin/file-browse?selectedId=" + id(tree, dir.resolve("var")), null), dir.resolve("var")));
		assertEquals(List.of(dir.resolve("var_log/u.log") + " Log"), children(call(http, "GET", "admin/file-browse?selectedId=" + varLog, null), dir.resolve("var_log")));

		// a "{" in a directory part browses the first directory above it
		tree = call(http, "GET", "admin/file-browse?dirPath=" + q(dir + "/{sub,var}/x.log"), null);
		// The brace part makes dir the browsed directory, so its children include var and var_log
		// as unexpanded folders.
		assertEquals(List.of(dir.resolve("sub") + " Folder", dir.resolve("var") + " Folder", dir.resolve("var_log") + " Folder", dir.resolve("a.txt") + " Log", dir.resolve("b.log") + " Log"),
				children(tree, dir));
	}

	@Test
	void browsesTheDirectoryOfTheNodeOfARemoteAccount() throws Throwable
	{
		Path dir = tree();
		// accountId=b browses through node B, and the expected children are those of the tree made
		// here, so node B must see the same directory.
		assertEquals(List.of(dir.resolve("sub") + " Folder", dir.resolve("a.txt") + " Log", dir.resolve("b.log") + " Log"),
				children(call(session(), "GET", "admin/file-browse?accountId=b&dirPath=" + q(dir), null), dir));
	}
}
