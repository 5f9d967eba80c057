/*
 * Stand-in for Amazon S3 (a web service that can't be had here), for the AWS and S3 accounts'
 * verify: a loopback HTTP server that answers the bucket list (GET /) to a request signed with
 * AWS Signature Version 4 by one of its access keys, and 403 to a request with an unknown key or
 * a wrong signature. It holds no buckets. Run: S3StandIn <port> <accessKey> <secretKey>, and point
 * the setting media.aws.endpoint at http://127.0.0.1:<port>.
 */
package s3;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class S3StandIn
{
	private static final Pattern AUTHORIZATION = Pattern.compile("AWS4-HMAC-SHA256 Credential=([^/]+)/([^,]+), ?SignedHeaders=([^,]+), ?Signature=([0-9a-f]+)");

	private final Map<String, String> secretKeys = new ConcurrentHashMap<>();
	private final HttpServer server;

	public S3StandIn(int port, String accessKey, String secretKey) throws Exception
	{
		secretKeys.put(accessKey, secretKey);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws java.io.IOException
	{
		exchange.getRequestBody().readAllBytes();
		String error = check(exchange);
		String body = error == null
				? "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ListAllMyBucketsResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Owner><ID>standin</ID></Owner><Buckets></Buckets></ListAllMyBucketsResult>"
				: "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + error + "</Code><Message>" + error + "</Message></Error>";
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml");
		exchange.sendResponseHeaders(error == null ? 200 : 403, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** The error code of a request whose signature does not hold, or null. */
	private String check(HttpExchange exchange)
	{
		Matcher m = AUTHORIZATION.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
		if (!m.matches())
			return "AccessDenied";
		String secret = secretKeys.get(m.group(1));
		if (secret == null)
			return "InvalidAccessKeyId";
		try
		{
			String scope = m.group(2);
			String[] signed = m.group(3).split(";");
			StringBuilder canonical = new StringBuilder(exchange.getRequestMethod()).append('\n').append(exchange.getRequestURI().getRawPath()).append('\n');
			String query = exchange.getRequestURI().getRawQuery();
			if (query != null)
			{
				String[] params = query.split("&");
				Arrays.sort(params);
				canonical.append(String.join("&", Arrays.stream(params).map(p -> p.contains("=") ? p : p + "=").toArray(String[]::new)));
			}
			canonical.append('\n');
			for (String header : signed)
				canonical.append(header).append(':').append(exchange.getRequestHeaders().getFirst(header).trim()).append('\n');
			canonical.append('\n').append(m.group(3)).append('\n').append(exchange.getRequestHeaders().getFirst("x-amz-content-sha256"));
			String toSign = "AWS4-HMAC-SHA256\n" + exchange.getRequestHeaders().getFirst("x-amz-date") + "\n" + scope + "\n"
					+ HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(canonical.toString().getBytes(StandardCharsets.UTF_8)));
			byte[] key = ("AWS4" + secret).getBytes(StandardCharsets.UTF_8);
			for (String part : scope.split("/"))
				key = hmac(key, part);
			return HexFormat.of().formatHex(hmac(key, toSign)).equals(m.group(4)) ? null : "SignatureDoesNotMatch";
		}
		catch (Exception e)
		{
			return "SignatureDoesNotMatch";
		}
	}

	private static byte[] hmac(byte[] key, String data) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws Exception
	{
		System.out.println("S3 stand-in on port " + new S3StandIn(Integer.parseInt(args[0]), args[1], args[2]).getPort());
	}
}
