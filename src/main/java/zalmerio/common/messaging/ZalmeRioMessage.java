/*
 * A message between a client and a node (or between two nodes): the key of the handler that
 * answers it, the id of the client's session, a data object, string properties, an error (text and
 * exception) and attached files. Messages travel Java-serialized; attached files travel after the
 * message object (MessageFileUtil), so they are not part of its serialized form.
 */
package zalmerio.common.messaging;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ZalmeRioMessage implements Serializable
{
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(ZalmeRioMessage.class);

	/** Property that carries an error set by the messaging layer itself (no handler, handler failure). */
	public static final String ERROR_PROPERTY = "error";

	protected String handlerKey;
	protected String sessionId;
	protected Object data;
	protected HashMap<String, Object> properties = new HashMap<String, Object>();
	protected String error;
	protected Exception exception;
	protected transient File[] attachedFiles;

	public ZalmeRioMessage()
	{
	}

	public String getHandlerKey()
	{
		return handlerKey;
	}

	public void setHandlerKey(String handlerKey)
	{
		this.handlerKey = handlerKey;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public Object getData()
	{
		return data;
	}

	public void setData(Object data)
	{
		this.data = data;
	}

	public Object getProperty(String key)
	{
		return properties.get(key);
	}

	public void setProperty(String key, String value)
	{
		properties.put(key, value);
	}

	/**
	 * The property as a string, or the default when it is absent.
	 */
	public String getPropertyStr(String key, String defaultValue)
	{
		Object value = properties.get(key);
		return value == null ? defaultValue : value.toString();
	}

	public Map<String, Object> getProperties()
	{
		return properties;
	}

	public void setError(String error)
	{
		this.error = error;
	}

	public void setError(String error, Exception exception)
	{
		this.error = error;
		this.exception = exception;
	}

	/**
	 * The error of the handler, else the error the messaging layer put in the "error" property.
	 */
	public String getError()
	{
		return error != null ? error : (String) properties.get(ERROR_PROPERTY);
	}

	public Exception getException()
	{
		return exception;
	}

	public boolean containsError()
	{
		return getError() != null;
	}

	public File[] getAttachedFiles()
	{
		return attachedFiles;
	}

	public void setAttachedFiles(File[] attachedFiles)
	{
		this.attachedFiles = attachedFiles;
	}
}
