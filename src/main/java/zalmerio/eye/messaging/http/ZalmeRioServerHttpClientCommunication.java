/*
 * HTTP client of the node message protocol (see ZalmeRioHttpClientCommunication) over
 * java.net.http.HttpClient, one client per communication. The timeouts connectionTimeoout and
 * readTimeoout (milliseconds; -1 or 0 = no limit) become the client's connect timeout and each
 * request's timeout.
 */
package zalmerio.eye.messaging.http;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import zalmerio.common.messaging.http.ZalmeRioHttpClientCommunication;

public class ZalmeRioServerHttpClientCommunication extends ZalmeRioHttpClientCommunication
{
	protected HttpClient httpClient;

	public ZalmeRioServerHttpClientCommunication()
	{
	}

	protected synchronized HttpClient getHttpClient()
	{
		if (httpClient == null)
		{
			HttpClient.Builder builder = HttpClient.newBuilder();
			int connectTimeout = getTimeout("connectionTimeoout");
			if (connectTimeout > 0)
				builder.connectTimeout(Duration.ofMillis(connectTimeout));
			httpClient = builder.build();
		}
		return httpClient;
	}

	@Override
	protected byte[] post(String url, byte[] body) throws Exception
	{
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
				.header("Content-Type", "application/octet-stream")
				.POST(HttpRequest.BodyPublishers.ofByteArray(body));
		int readTimeout = getTimeout("readTimeoout");
		if (readTimeout > 0)
			request.timeout(Duration.ofMillis(readTimeout));
		HttpResponse<byte[]> response = getHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
		if (response.statusCode() != 200)
		{
			throw new IOException("HTTP " + response.statusCode() + " from " + url);
		}
		return response.body();
	}
}
