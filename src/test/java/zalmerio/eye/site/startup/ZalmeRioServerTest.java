/*
 * Starts the server on a free port, checks that an unknown path under /logeye/api reaches it and
 * gets 404, then stops it and clears the port property.
 */
package zalmerio.eye.site.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class ZalmeRioServerTest
{
	@Test
	void answersUnderLogeyeApi() throws Exception
	{
		// Port 0 lets the server pick a free port, and getPort then reports the port it actually
		// bound.
		System.setProperty(ZalmeRioServer.PORT_PROPERTY, "0");
		ZalmeRioServer server = new ZalmeRioServer();
		server.start();
		try
		{
			HttpResponse<String> response = HttpClient.newHttpClient().send(
					HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/logeye/api/no-such-resource")).build(),
					HttpResponse.BodyHandlers.ofString());
			assertEquals(404, response.statusCode());
		}
		finally
		{
			server.stop();
			System.clearProperty(ZalmeRioServer.PORT_PROPERTY);
		}
	}
}
