/*
 * HTTP client of the node message protocol, over java.net.HttpURLConnection. A message takes two
 * calls to <protocol>://<host>:<port>/<context>/message/api: action=send posts the serialized
 * message (an int 1, the message object, its attached files), action=receive fetches the response
 * (an int, the response object, its attached files; gzipped unless compressTraffic is false), both
 * under the same messageId. connect() sends a "createConnection" message with the user and
 * password and keeps the session id of the answer; later messages carry it.
 * Properties: host, port, context, protocol (default http), connectionTimeoout and readTimeoout
 * (milliseconds, spelled so by XplgNode; -1 or 0 = no limit), compressTraffic (default true).
 */
package zalmerio.common.messaging.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.common.messaging.util.MessageFileUtil;

public class ZalmeRioHttpClientCommunication extends ZalmeRioClientCommunication
{
	public static final String CREATE_CONNECTION_KEY = "createConnection";
	public static final String MESSAGE_ENDPOINT = "message/api";
	/** The classes that an answer read from a node may hold: the program's own, the Java base module's and json-simple's. */
	protected static final ObjectInputFilter ANSWER_CLASSES = ObjectInputFilter.Config.createFilter("zalmerio.**;java.base/*;org.json.simple.**;!*");
	/** Those, and the exception of an error answer, whatever its library. */
	public static final ObjectInputFilter ANSWER_FILTER = info -> info.serialClass() != null && Throwable.class.isAssignableFrom(info.serialClass())
			? ObjectInputFilter.Status.ALLOWED : ANSWER_CLASSES.checkInput(info);

	public ZalmeRioHttpClientCommunication()
	{
	}

	@Override
	public void connect() throws Exception
	{
		ZalmeRioMessage message = new ZalmeRioMessage();
		message.setHandlerKey(CREATE_CONNECTION_KEY);
		Map<String, String> data = new HashMap<String, String>();
		data.put("user", user);
		data.put("password", password);
		message.setData(data);
		ZalmeRioMessageExecuter executer = createZalmeRioMessageExecuter();
		executer.sendMessage(message);
		ZalmeRioMessage response = executer.receiveMessage();
		if (response.containsError())
		{
			throw new Exception("Failed to connect to " + getMessageUrl() + ": " + response.getError(), response.getException());
		}
		sessionId = response.getSessionId();
	}

	@Override
	public ZalmeRioMessageExecuter createZalmeRioMessageExecuter()
	{
		return new HttpMessageExecuter();
	}

	/**
	 * The URL of the node's message endpoint, without query.
	 */
	public String getMessageUrl()
	{
		String context = properties.getProperty("context", "");
		while (context.startsWith("/"))
			context = context.substring(1);
		if (context.length() > 0 && !context.endsWith("/"))
			context += "/";
		String protocol = properties.getProperty("protocol", "http").toLowerCase();
		return protocol + "://" + properties.getProperty("host") + ":" + properties.getProperty("port") + "/" + context + MESSAGE_ENDPOINT;
	}

	protected boolean isCompressTraffic()
	{
		return !"false".equalsIgnoreCase(properties.getProperty("compressTraffic", "true").trim());
	}

	protected int getTimeout(String key)
	{
		try
		{
			return Integer.parseInt(properties.getProperty(key, "-1").trim());
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	/**
	 * Posts the body to the URL and returns the bytes of the answer; an answer other than 200 is an
	 * IOException carrying the status.
	 */
	protected byte[] post(String url, byte[] body) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		int connectTimeout = getTimeout("connectionTimeoout");
		int readTimeout = getTimeout("readTimeoout");
		if (connectTimeout > 0)
			con.setConnectTimeout(connectTimeout);
		if (readTimeout > 0)
			con.setReadTimeout(readTimeout);
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/octet-stream");
		con.getOutputStream().write(body);
		con.getOutputStream().close();
		int status = con.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK)
		{
			throw new IOException("HTTP " + status + " from " + url);
		}
		try (InputStream in = con.getInputStream())
		{
			return in.readAllBytes();
		}
	}

	protected static byte[] toWire(ZalmeRioMessage message) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (ObjectOutputStream os = new ObjectOutputStream(baos))
		{
			os.writeInt(1);
			os.writeObject(message);
			MessageFileUtil.writeFiles(os, message);
		}
		return baos.toByteArray();
	}

	protected ZalmeRioMessage fromWire(byte[] answer) throws Exception
	{
		InputStream in = new ByteArrayInputStream(answer);
		if (isCompressTraffic())
			in = new GZIPInputStream(in);
		try (ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(in)))
		{
			ois.setObjectInputFilter(ANSWER_FILTER);
			ois.readInt();
			ZalmeRioMessage response = (ZalmeRioMessage) ois.readObject();
			MessageFileUtil.readFiles(ois, response);
			return response;
		}
	}

	/**
	 * Executer of this communication: remembers the id of the last message sent, so that
	 * receiveMessage fetches its response.
	 */
	protected class HttpMessageExecuter implements ZalmeRioMessageExecuter
	{
		protected String messageId;

		protected String url(String action)
		{
			return getMessageUrl() + "?messageId=" + messageId + "&action=" + action + "&compressTraffic=" + isCompressTraffic();
		}

		@Override
		public void sendMessage(ZalmeRioMessage message) throws Exception
		{
			messageId = UUID.randomUUID().toString();
			if (message.getSessionId() == null)
				message.setSessionId(sessionId);
			post(url("send"), toWire(message));
		}

		@Override
		public ZalmeRioMessage receiveMessage() throws Exception
		{
			return fromWire(post(url("receive"), new byte[0]));
		}
	}
}
