/*
 * The JMS media: verify looks up the account's connection factory (the queue connection factory
 * key, else the topic one) in the JNDI context of its context factory and provider URL, and
 * starts a connection with the account's JMS user and password. The provider's JNDI and JMS
 * classes must be on the class path.
 */
package zalmerio.eye.media.jms;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;

import org.apache.log4j.Logger;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.util.StringUtil;

public class JMSMedia implements Media
{
	private static final Logger log = Logger.getLogger(JMSMedia.class);

	private String lastErrorMessage;

	@Override
	public boolean verify(Account account, boolean debugMode)
	{
		lastErrorMessage = null;
		JMSAccount jms = (JMSAccount) account;
		String key = StringUtil.isNotEmpty(jms.getQueueConectionFactoryKey()) ? jms.getQueueConectionFactoryKey() : jms.getTopicConectionFactoryKey();
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, jms.getJndiContextFactory());
		env.put(Context.PROVIDER_URL, jms.getJndiProviderUrl());
		try
		{
			InitialContext context = new InitialContext(env);
			try
			{
				ConnectionFactory factory = (ConnectionFactory) context.lookup(key);
				try (Connection connection = factory.createConnection(jms.getUserName(), jms.getPassword()))
				{
					connection.start();
				}
			}
			finally
			{
				context.close();
			}
			if (debugMode)
				log.info("JMS connection to " + jms.getJndiProviderUrl() + " through " + key + " started");
			return true;
		}
		catch (Exception e)
		{
			lastErrorMessage = "Could not connect to JMS " + jms.getJndiProviderUrl() + " through " + key + ": " + (e.getMessage() == null ? e.toString() : e.getMessage());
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
