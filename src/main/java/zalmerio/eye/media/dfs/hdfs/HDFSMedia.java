/*
 * The HDFS media: verify asks the name node at the account's host and port (its HTTP port) for
 * the status of the root folder over WebHDFS, as the user of the account's parameter user.name
 * when it has one.
 */
package zalmerio.eye.media.dfs.hdfs;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;

public class HDFSMedia implements Media
{
	private static final Logger log = Logger.getLogger(HDFSMedia.class);

	private String lastErrorMessage;

	@Override
	public boolean verify(Account account, boolean debugMode)
	{
		lastErrorMessage = null;
		HDFSAccount hdfs = (HDFSAccount) account;
		String url = "http://" + hdfs.getHost() + ":" + hdfs.getPort() + "/webhdfs/v1/?op=GETFILESTATUS";
		String user = hdfs.getParameters() == null ? null : hdfs.getParameters().getProperty("user.name");
		if (user != null)
			url += "&user.name=" + URLEncoder.encode(user, StandardCharsets.UTF_8);
		try
		{
			HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			int status = connection.getResponseCode();
			try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream())
			{
				String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
				if (status != HttpURLConnection.HTTP_OK)
					throw new Exception("HTTP " + status + " " + body);
				if (debugMode)
					log.info("HDFS " + url + ": " + body);
			}
			return true;
		}
		catch (Exception e)
		{
			lastErrorMessage = "Could not reach HDFS at " + hdfs.getHost() + ":" + hdfs.getPort() + ": " + (e.getMessage() == null ? e.toString() : e.getMessage());
			log.debug(lastErrorMessage, e);
			return false;
		}
	}

	@Override
	public String getLastErrorMessage()
	{
		return lastErrorMessage;
	}
}
