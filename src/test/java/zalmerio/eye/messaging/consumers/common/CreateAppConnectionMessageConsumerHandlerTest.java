package zalmerio.eye.messaging.consumers.common;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import zalmerio.eye.cloud.TestCluster;
import zalmerio.eye.messaging.http.ZalmeRioServerHttpClientCommunication;

class CreateAppConnectionMessageConsumerHandlerTest
{
	static ZalmeRioServerHttpClientCommunication connect(int port, String user, String password) throws Exception
	{
		ZalmeRioServerHttpClientCommunication comm = new ZalmeRioServerHttpClientCommunication();
		Properties properties = new Properties();
		properties.setProperty("host", "127.0.0.1");
		properties.setProperty("port", String.valueOf(port));
		properties.setProperty("context", "logeye");
		comm.setProperties(properties);
		comm.setUser(user);
		comm.setPassword(password);
		comm.connect();
		return comm;
	}

	@Test
	void createConnectionOpensSessionAndChecksThePasswordWhenSecurityIsOn() throws Throwable
	{
		TestCluster cluster = TestCluster.get();
		assertNotNull(connect(cluster.c.port, null, null).getSessionId());
		Exception refused = assertThrows(Exception.class, () -> connect(cluster.b.port, TestCluster.USER, "wrong"));
		assertTrue(refused.getMessage().contains("Failed to authenticate"), refused.getMessage());
		assertNotNull(connect(cluster.b.port, TestCluster.USER, TestCluster.PASSWORD).getSessionId());
	}
}
