/*
 * The connection pool policy of an SSH account. Durations are in milliseconds, with the unit
 * ("min", "hours") the UI shows them in; -1 means no limit (or, for pooled sessions, no pooling).
 * A default policy stands for the node's default (TelShActivityManager).
 */
package zalmerio.eye.media.telsh;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.AccountPolicy;
import zalmerio.eye.util.XMLUtil;

/**
 * Pool and session limits of one SSH account, saved as one attribute per field on top of what
 * AccountPolicy writes. Each load default equals the field's initial value, so a missing attribute
 * gives the same value a new policy has.
 */
public class TelnetAccountPolicy extends AccountPolicy
{
	private static final long serialVersionUID = 1L;

	/**
	 * True until a caller or a loaded configuration sets it to false.
	 */
	protected boolean isDefault = true;
	protected long poolTimeoutInterval = -1;
	protected String poolTimeoutIntervalValueType = "min";
	protected long sessionTimeoutInterval = -1;
	protected String sessionTimeoutIntervalValueType = "min";
	protected int pooledSessions = -1;
	protected long pooledSessionTimeoutInterval = -1;
	protected String pooledSessionTimeoutIntervalValueType = "min";
	/**
	 * Defaults to 0, unlike the -1 of the other limits, and loading also falls back to 0.
	 */
	protected int maxSessionsPerConnection = 0;
	protected int maxConnections = -1;
	protected int agentForwardPort = -1;
	/**
	 * Sixty seconds in milliseconds, used both as the initial value and as the load default.
	 */
	protected long agentForwardTimeout = 60000;

	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("isDefault", String.valueOf(isDefault));
		elem.setAttribute("poolTimeoutInterval", String.valueOf(poolTimeoutInterval));
		// String.valueOf writes a null unit as the text "null", and setConfiguration then reads
		// that text back as the unit.
		elem.setAttribute("poolTimeoutIntervalValueType", String.valueOf(poolTimeoutIntervalValueType));
		elem.setAttribute("sessionTimeoutInterval", String.valueOf(sessionTimeoutInterval));
		elem.setAttribute("sessionTimeoutIntervalValueType", String.valueOf(sessionTimeoutIntervalValueType));
		elem.setAttribute("pooledSessions", String.valueOf(pooledSessions));
		elem.setAttribute("pooledSessionTimeoutInterval", String.valueOf(pooledSessionTimeoutInterval));
		elem.setAttribute("pooledSessionTimeoutIntervalValueType", String.valueOf(pooledSessionTimeoutIntervalValueType));
		elem.setAttribute("maxSessionsPerConnection", String.valueOf(maxSessionsPerConnection));
		elem.setAttribute("maxConnections", String.valueOf(maxConnections));
		elem.setAttribute("agentForwardPort", String.valueOf(agentForwardPort));
		elem.setAttribute("agentForwardTimeout", String.valueOf(agentForwardTimeout));
		return elem;
	}

	@Override
	public void setConfiguration(Element elem)
	{
		// Fields are assigned in this order, so a non-numeric number makes parseLong or parseInt
		// throw NumberFormatException after the earlier fields have already been replaced.
		isDefault = XMLUtil.getAttribute(elem, "isDefault", true);
		poolTimeoutInterval = Long.parseLong(XMLUtil.getAttribute(elem, "poolTimeoutInterval", "-1"));
		poolTimeoutIntervalValueType = XMLUtil.getAttribute(elem, "poolTimeoutIntervalValueType", "min");
		sessionTimeoutInterval = Long.parseLong(XMLUtil.getAttribute(elem, "sessionTimeoutInterval", "-1"));
		sessionTimeoutIntervalValueType = XMLUtil.getAttribute(elem, "sessionTimeoutIntervalValueType", "min");
		pooledSessions = Integer.parseInt(XMLUtil.getAttribute(elem, "pooledSessions", "-1"));
		pooledSessionTimeoutInterval = Long.parseLong(XMLUtil.getAttribute(elem, "pooledSessionTimeoutInterval", "-1"));
		pooledSessionTimeoutIntervalValueType = XMLUtil.getAttribute(elem, "pooledSessionTimeoutIntervalValueType", "min");
		maxSessionsPerConnection = Integer.parseInt(XMLUtil.getAttribute(elem, "maxSessionsPerConnection", "0"));
		maxConnections = Integer.parseInt(XMLUtil.getAttribute(elem, "maxConnections", "-1"));
		agentForwardPort = Integer.parseInt(XMLUtil.getAttribute(elem, "agentForwardPort", "-1"));
		agentForwardTimeout = Long.parseLong(XMLUtil.getAttribute(elem, "agentForwardTimeout", "60000"));
	}

	public boolean isDefault()
	{
		return isDefault;
	}

	public void setDefault(boolean isDefault)
	{
		this.isDefault = isDefault;
	}

	/**
	 * Returns a primitive long, while the session, pooled-session and agent-forward getters return
	 * a boxed Long.
	 */
	public long getPoolTimeoutInterval()
	{
		return poolTimeoutInterval;
	}

	/**
	 * Null is no limit.
	 */
	public void setPoolTimeoutInterval(Long poolTimeoutInterval)
	{
		// Null maps to -1: setPoolTimeoutInterval(null) stores -1, and setPoolTimeoutInterval(5L)
		// stores 5.
		this.poolTimeoutInterval = poolTimeoutInterval == null ? -1 : poolTimeoutInterval;
	}

	public String getPoolTimeoutIntervalValueType()
	{
		return poolTimeoutIntervalValueType;
	}

	public void setPoolTimeoutIntervalValueType(String poolTimeoutIntervalValueType)
	{
		this.poolTimeoutIntervalValueType = poolTimeoutIntervalValueType;
	}

	/**
	 * Boxes the primitive field, so the result is never null, and no limit comes back as -1.
	 */
	public Long getSessionTimeoutInterval()
	{
		return sessionTimeoutInterval;
	}

	public void setSessionTimeoutInterval(Long sessionTimeoutInterval)
	{
		// Same rule as setPoolTimeoutInterval: null becomes -1, and any other value is unboxed as
		// is.
		this.sessionTimeoutInterval = sessionTimeoutInterval == null ? -1 : sessionTimeoutInterval;
	}

	public String getSessionTimeoutIntervalValueType()
	{
		return sessionTimeoutIntervalValueType;
	}

	public void setSessionTimeoutIntervalValueType(String sessionTimeoutIntervalValueType)
	{
		this.sessionTimeoutIntervalValueType = sessionTimeoutIntervalValueType;
	}

	public int getPooledSessions()
	{
		return pooledSessions;
	}

	public void setPooledSessions(int pooledSessions)
	{
		this.pooledSessions = pooledSessions;
	}

	/**
	 * Boxed from the primitive field like getSessionTimeoutInterval, so it is never null.
	 */
	public Long getPooledSessionTimeoutInterval()
	{
		return pooledSessionTimeoutInterval;
	}

	/**
	 * Takes a primitive long, so unlike the other interval setters there is no null case, and
	 * callers pass -1 themselves.
	 */
	public void setPooledSessionTimeoutInterval(long pooledSessionTimeoutInterval)
	{
		this.pooledSessionTimeoutInterval = pooledSessionTimeoutInterval;
	}

	public String getPooledSessionTimeoutIntervalValueType()
	{
		return pooledSessionTimeoutIntervalValueType;
	}

	public void setPooledSessionTimeoutIntervalValueType(String pooledSessionTimeoutIntervalValueType)
	{
		this.pooledSessionTimeoutIntervalValueType = pooledSessionTimeoutIntervalValueType;
	}

	public int getMaxSessionsPerConnection()
	{
		return maxSessionsPerConnection;
	}

	public void setMaxSessionsPerConnection(int maxSessionsPerConnection)
	{
		this.maxSessionsPerConnection = maxSessionsPerConnection;
	}

	public int getMaxConnections()
	{
		return maxConnections;
	}

	public void setMaxConnections(int maxConnections)
	{
		this.maxConnections = maxConnections;
	}

	public int getAgentForwardPort()
	{
		return agentForwardPort;
	}

	public void setAgentForwardPort(int agentForwardPort)
	{
		this.agentForwardPort = agentForwardPort;
	}

	/**
	 * Boxed from the primitive field, and 60000 until it is set or loaded otherwise.
	 */
	public Long getAgentForwardTimeout()
	{
		return agentForwardTimeout;
	}

	public void setAgentForwardTimeout(long agentForwardTimeout)
	{
		this.agentForwardTimeout = agentForwardTimeout;
	}
}
