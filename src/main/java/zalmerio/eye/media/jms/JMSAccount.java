/*
 * A JMS account (type "jms"): the JNDI context factory and provider URL, the connection factory keys and the credentials, both of the account and of JMS.
 */
package zalmerio.eye.media.jms;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.PasswordAttribute;
import zalmerio.eye.util.XMLUtil;

public class JMSAccount extends Account
{
	private static final long serialVersionUID = 1L;
	public static final String TYPE = "jms";

	{
		// This instance initializer makes every JMSAccount name JMSMedia as the media that
		// verifies it.
		mediaClass = JMSMedia.class.getName();
	}

	protected String jndiContextFactory;
	protected String jndiProviderUrl;
	protected String userName;
	protected String password;
	protected String jmsUserName;
	protected String jmsPassword;
	/**
	 * JMSMedia looks up the queue key when it is non-empty, and the topic key otherwise.
	 */
	protected String topicConectionFactoryKey;
	protected String queueConectionFactoryKey;

	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		if (jndiContextFactory != null)
			elem.setAttribute("jndiContextFactory", jndiContextFactory);
		if (jndiProviderUrl != null)
			elem.setAttribute("jndiProviderUrl", jndiProviderUrl);
		if (userName != null)
			elem.setAttribute("userName", userName);
		// The password is stored and read back through PasswordAttribute, the same helper on both
		// sides.
		PasswordAttribute.write(elem, "password", password);
		// jmsPassword has no attribute of its own here; only the JMS user name is written.
		if (jmsUserName != null)
			elem.setAttribute("jmsUserName", jmsUserName);
		if (topicConectionFactoryKey != null)
			elem.setAttribute("topicConectionFactoryKey", topicConectionFactoryKey);
		if (queueConectionFactoryKey != null)
			elem.setAttribute("queueConectionFactoryKey", queueConectionFactoryKey);
		return elem;
	}

	@Override
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		// Each missing attribute is read back as null.
		jndiContextFactory = XMLUtil.getAttribute(elem, "jndiContextFactory", null);
		jndiProviderUrl = XMLUtil.getAttribute(elem, "jndiProviderUrl", null);
		userName = XMLUtil.getAttribute(elem, "userName", null);
		password = PasswordAttribute.read(elem, "password");
		jmsUserName = XMLUtil.getAttribute(elem, "jmsUserName", null);
		// After a read, jmsPassword equals the account password, replacing any value given earlier
		// through setJmsPassword.
		jmsPassword = password;
		topicConectionFactoryKey = XMLUtil.getAttribute(elem, "topicConectionFactoryKey", null);
		queueConectionFactoryKey = XMLUtil.getAttribute(elem, "queueConectionFactoryKey", null);
	}

	@Override
	public String getType()
	{
		return TYPE;
	}

	@Override
	public String getTypeForDisplay()
	{
		return "JMS";
	}

	/**
	 * JMSMedia puts this value under Context.INITIAL_CONTEXT_FACTORY when it builds the JNDI
	 * environment.
	 */
	public String getJndiContextFactory()
	{
		return jndiContextFactory;
	}

	public void setJndiContextFactory(String jndiContextFactory)
	{
		this.jndiContextFactory = jndiContextFactory;
	}

	/**
	 * JMSMedia puts this value under Context.PROVIDER_URL and names it in its log and error
	 * messages.
	 */
	public String getJndiProviderUrl()
	{
		return jndiProviderUrl;
	}

	public void setJndiProviderUrl(String jndiProviderUrl)
	{
		this.jndiProviderUrl = jndiProviderUrl;
	}

	/**
	 * JMSMedia passes this name, together with getPassword, to createConnection on the looked-up
	 * factory.
	 */
	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	/**
	 * Overrides Account's password. It is the value JMSMedia uses to open the JMS connection.
	 */
	@Override
	public String getPassword()
	{
		return password;
	}

	@Override
	public void setPassword(String password)
	{
		this.password = password;
	}

	public void setJmsUserName(String jmsUserName)
	{
		this.jmsUserName = jmsUserName;
	}

	public void setJmsPassword(String jmsPassword)
	{
		this.jmsPassword = jmsPassword;
	}

	public String getTopicConectionFactoryKey()
	{
		return topicConectionFactoryKey;
	}

	public void setTopicConectionFactoryKey(String topicConectionFactoryKey)
	{
		this.topicConectionFactoryKey = topicConectionFactoryKey;
	}

	/**
	 * When this key is null or empty, JMSMedia uses the topic key instead.
	 */
	public String getQueueConectionFactoryKey()
	{
		return queueConectionFactoryKey;
	}

	public void setQueueConectionFactoryKey(String queueConectionFactoryKey)
	{
		this.queueConectionFactoryKey = queueConectionFactoryKey;
	}
}
