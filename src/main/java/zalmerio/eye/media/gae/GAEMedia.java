/*
 * The Google App Engine media: verify signs in with the account's e-mail and password at the
 * sign-in service of the setting media.gae.loginUrl (ClientLogin form: Email, Passwd); the
 * service answers 200 for a good sign-in.
 */
package zalmerio.eye.media.gae;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;

/**
 * lastErrorMessage is shared between verify and getLastErrorMessage. It holds the result of the
 * latest verify call on this instance: null after a success, the failure text otherwise.
 */
public class GAEMedia implements Media
{
	private static final Logger log = Logger.getLogger(GAEMedia.class);

	private String lastErrorMessage;

	@Override
	public boolean verify(Account account, boolean debugMode)
	{
		lastErrorMessage = null;
		GAEAccount gae = (GAEAccount) account;
		// The sign-in URL comes from the setting media.gae.loginUrl, falling back to the
		// ClientLogin address.
		String url = Configuration.getInstance().getPropertiesManager().getProperty("media.gae.loginUrl", "https://www.google.com/accounts/ClientLogin");
		try
		{
			HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod("POST");
			// Must be set before getOutputStream, because HttpURLConnection refuses to open an
			// output stream without it.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The values are URL-encoded so that an '&' or '=' in the e-mail or password can't
			// split the form.
			String form = "accountType=HOSTED_OR_GOOGLE&service=ah&source=zalmerio&Email=" + URLEncoder.encode(String.valueOf(gae.getEmail()), StandardCharsets.UTF_8)
					+ "&Passwd=" + URLEncoder.encode(String.valueOf(gae.getPassword()), StandardCharsets.UTF_8);
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			// Statuses of 400 and above put the body on the error stream, which may be null; the
			// body is then empty.
			try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream())
			{
				String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
				// Any status other than 200 fails. The message is the server's body, or "HTTP 403"
				// (for example) when the body is empty.
				if (status != HttpURLConnection.HTTP_OK)
					throw new Exception(body.isEmpty() ? "HTTP " + status : body);
			}
			if (debugMode)
				log.info("Google account " + gae.getEmail() + " signed in at " + url);
			return true;
		}
		catch (Exception e)
		{
			// Timeouts after 30 s, I/O errors and refused sign-ins all end here, and the method
			// returns false.
			lastErrorMessage = "Google account " + gae.getEmail() + " could not sign in: " + (e.getMessage() == null ? e.toString() : e.getMessage());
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
