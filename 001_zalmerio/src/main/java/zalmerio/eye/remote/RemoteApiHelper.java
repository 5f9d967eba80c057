/*
 * Calls on a remote ZalmeRio node named by a remote account. verifyRemote checks that the node
 * answers at the account's address (protocol, host, port and context).
 */
package zalmerio.eye.remote;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.apache.log4j.Logger;

import zalmerio.eye.media.remote.RemoteXplgAccount;

public class RemoteApiHelper {
	private static final Logger log = Logger.getLogger(RemoteApiHelper.class);
	private static final Duration TIMEOUT = Duration.ofSeconds(10);

	/**
	 * True when the node answers; a node that can't be reached throws, with the reason.
	 */
	public static boolean verifyRemote(RemoteXplgAccount account, boolean debugMode) throws Exception {
		String protocol = RemoteXplgAccount.HTTPS.equalsIgnoreCase(account.getConType()) ? "https" : "http";
		String url = protocol + "://" + account.getHostName() + ":" + account.getHttpPort() + "/" + account.getContext() + "/";
		HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
		try {
			HttpResponse<Void> response = client.send(HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT).GET().build(),
					HttpResponse.BodyHandlers.discarding());
			if (debugMode)
				log.info("Remote ZalmeRio " + url + " answered " + response.statusCode());
			return true;
		} catch (Exception e) {
			throw new Exception("Could not reach remote ZalmeRio at " + url + ": " + e, e);
		}
	}
}
