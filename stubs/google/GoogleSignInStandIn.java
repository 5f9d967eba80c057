/*
 * Stand-in for Google's sign-in service (an outside sign-in service), for the Google App Engine
 * accounts' verify: a loopback HTTP server taking the ClientLogin form (Email, Passwd) and
 * answering 200 with an Auth token for its one e-mail and password, else 403
 * Error=BadAuthentication. Run: GoogleSignInStandIn <port> <email> <password>, and point the
 * setting media.gae.loginUrl at http://127.0.0.1:<port>/accounts/ClientLogin.
 */
package google;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GoogleSignInStandIn
{
	private final String email;
	private final String password;
	private final HttpServer server;

	public GoogleSignInStandIn(int port, String email, String password) throws Exception
	{
		this.email = email;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/accounts/ClientLogin", this::handle);
		server.start();
	}

	public String getLoginUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/accounts/ClientLogin";
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws java.io.IOException
	{
		Map<String, String> form = new HashMap<>();
		for (String param : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
		{
			int eq = param.indexOf('=');
			if (eq > 0)
				form.put(param.substring(0, eq), URLDecoder.decode(param.substring(eq + 1), StandardCharsets.UTF_8));
		}
		boolean ok = "POST".equals(exchange.getRequestMethod()) && email.equals(form.get("Email")) && password.equals(form.get("Passwd"));
		byte[] bytes = (ok ? "Auth=" + UUID.randomUUID() : "Error=BadAuthentication").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(ok ? 200 : 403, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	public static void main(String[] args) throws Exception
	{
		System.out.println("Google sign-in stand-in at " + new GoogleSignInStandIn(Integer.parseInt(args[0]), args[1], args[2]).getLoginUrl());
	}
}
