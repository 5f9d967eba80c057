/*
 * Loads content through URILoader from a single file, from a directory tree filtered by extension,
 * from a missing path, and from an HTTP URL served on the loopback interface.
 */
package zalmerio.eye.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class URILoaderTest
{
	@Test
	void loadsFilesTreesAndUrls(@TempDir Path dir) throws Exception
	{
		Files.createDirectories(dir.resolve("sub"));
		Files.writeString(dir.resolve("a.js"), "var a;");
		Files.writeString(dir.resolve("sub/b.js"), "var b;");
		Files.writeString(dir.resolve("sub/c.json"), "{\"c\":1}");
		Files.writeString(dir.resolve("d.txt"), "text");

		assertEquals("text", URILoader.DEFAULT.loadContentFromURIString(dir.resolve("d.txt").toString()));
		// The JS loader walks into sub and keeps only the .js files; their order is not fixed, so
		// the result is compared as a set.
		assertEquals(Set.of("var a;", "var b;"), Set.copyOf(URILoader.JS.loadContentFromURIStrings(dir.toString())));
		assertEquals(List.of("{\"c\":1}"), URILoader.JSON.loadContentFromURIs(dir.toUri()));
		// DEFAULT keeps all four files, d.txt included.
		assertEquals(4, URILoader.DEFAULT.loadContentFromURIStrings(dir.toString()).size());
		// A missing path yields an empty list, not an exception.
		assertEquals(List.of(), URILoader.DEFAULT.loadContentFromURIStrings(dir.resolve("missing").toString()));

		// Port 0 picks a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/script.js", exchange -> {
			byte[] body = "print('remote');".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/script.js";
			// Results follow argument order. A file named directly is loaded even though it is not
			// .js, so the extension filter applies only when a directory is walked.
			assertEquals(List.of("print('remote');", "text"), URILoader.JS.loadContentFromURIStrings(url, dir.resolve("d.txt").toString()));
		}
		finally
		{
			server.stop(0);
		}
	}
}
