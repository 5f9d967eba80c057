/*
 * Stand-in for an HDFS name node (a Hadoop cluster can't be had here), for the HDFS accounts'
 * verify: a loopback HTTP server speaking the WebHDFS call GETFILESTATUS of its root folder. With
 * simple authentication, it answers the file status to its one user (user.name) and to calls
 * without a user, and 403 with a RemoteException to any other user. Run: WebHdfsStandIn <port>
 * <user>.
 */
package hdfs;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WebHdfsStandIn
{
	private final String user;
	private final HttpServer server;

	public WebHdfsStandIn(int port, String user) throws Exception
	{
		this.user = user;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/webhdfs/v1/", this::handle);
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
		String query = String.valueOf(exchange.getRequestURI().getQuery());
		String caller = null;
		for (String param : query.split("&"))
			if (param.startsWith("user.name="))
				caller = param.substring("user.name=".length());
		int status = 200;
		String body = "{\"FileStatus\":{\"type\":\"DIRECTORY\",\"pathSuffix\":\"\",\"owner\":\"" + user + "\",\"permission\":\"755\",\"length\":0}}";
		if (!query.contains("op=GETFILESTATUS") || !exchange.getRequestURI().getPath().equals("/webhdfs/v1/"))
		{
			status = 400;
			body = "{\"RemoteException\":{\"exception\":\"IllegalArgumentException\",\"message\":\"Only GETFILESTATUS of / is served\"}}";
		}
		else if (caller != null && !caller.equals(user))
		{
			status = 403;
			body = "{\"RemoteException\":{\"exception\":\"AccessControlException\",\"message\":\"Permission denied: user=" + caller + "\"}}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	public static void main(String[] args) throws Exception
	{
		System.out.println("WebHDFS stand-in on port " + new WebHdfsStandIn(Integer.parseInt(args[0]), args[1]).getPort());
	}
}
