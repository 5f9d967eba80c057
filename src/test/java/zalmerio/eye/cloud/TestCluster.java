package zalmerio.eye.cloud;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Three nodes for the multi-node tests, each a real ZalmeRioServer on a loopback port chosen by the
 * system, with its own temporary home folder. The program keeps its state in singletons and in the
 * static root path, so each node runs in its own class loader over the test class path: the
 * nodes share nothing but the JVM. Test code runs on a node through {@link TestNode#call}, which
 * invokes a static method of a test class as that node's class loader loads it.
 * A (security off) knows B as account "b"; B (security on, user admin/secret) knows C as "c"; C
 * knows A as "a". Each home holds the plugins of the checkout's home folder.
 */
public final class TestCluster
{
	public static final String USER = "admin", PASSWORD = "secret";

	private static TestCluster cluster;

	public final TestNode a, b, c;

	private TestCluster() throws Throwable
	{
		c = new TestNode("C", "");
		b = new TestNode("B", "security.enabled=true\n");
		Files.writeString(Files.createDirectories(b.home.resolve("conf/security")).resolve("users.properties"),
				USER + ".password=" + PASSWORD + "\n" + USER + ".admin=true\n");
		a = new TestNode("A", "");
		b.call(TestCluster.class, "addRemote", "c", "NodeC", c.port, null, null);
		a.call(TestCluster.class, "addRemote", "b", "NodeB", b.port, USER, PASSWORD);
		c.call(TestCluster.class, "addRemote", "a", "NodeA", a.port, null, null);
	}

	public static synchronized TestCluster get() throws Throwable
	{
		if (cluster == null)
			cluster = new TestCluster();
		return cluster;
	}

	public static final class TestNode
	{
		public final Path home;
		public final int port;
		private final ClassLoader loader;

		/** A node whose home holds its settings and the files given as pairs of path and content. */
		public TestNode(String name, String properties, String... homeFiles) throws Throwable
		{
			home = Files.createTempDirectory("node" + name);
			Files.writeString(Files.createDirectories(home.resolve("conf/general")).resolve("zalmerio.properties"), "server.httpPort=0\n" + properties);
			for (int i = 0; i < homeFiles.length; i += 2)
			{
				Files.createDirectories(home.resolve(homeFiles[i]).getParent());
				Files.writeString(home.resolve(homeFiles[i]), homeFiles[i + 1]);
			}
			Path plugins = Path.of("home/plugins");
			if (Files.isDirectory(plugins))
				try (var files = Files.walk(plugins))
				{
					for (Path file : (Iterable<Path>) files::iterator)
						Files.copy(file, home.resolve(file.toString().substring("home/".length())));
				}
			String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
			List<URL> urls = new ArrayList<>();
			for (String entry : classPath.split(File.pathSeparator))
				urls.add(new File(entry).toURI().toURL());
			loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
			String root = System.getProperty("zalmerio.root.path");
			System.setProperty("zalmerio.root.path", home.toString());
			try
			{
				port = (Integer) call(TestCluster.class, "startServer");
			}
			finally
			{
				if (root == null)
					System.clearProperty("zalmerio.root.path");
				else
					System.setProperty("zalmerio.root.path", root);
			}
		}

		/** Runs the static method of the test class as this node loads it; its failures are thrown here. */
		public Object call(Class<?> testClass, String method, Object... args) throws Throwable
		{
			Thread thread = Thread.currentThread();
			ClassLoader previous = thread.getContextClassLoader();
			thread.setContextClassLoader(loader);
			try
			{
				for (Method m : loader.loadClass(testClass.getName()).getDeclaredMethods())
				{
					if (m.getName().equals(method) && m.getParameterCount() == args.length)
					{
						m.setAccessible(true);
						return m.invoke(null, args);
					}
				}
				throw new NoSuchMethodException(method);
			}
			catch (InvocationTargetException e)
			{
				throw e.getCause();
			}
			finally
			{
				thread.setContextClassLoader(previous);
			}
		}
	}

	/** A connection (not yet connected) to the message endpoint of the node at the port. */
	public static zalmerio.eye.messaging.http.ZalmeRioServerHttpClientCommunication communication(int port, String user, String password)
	{
		zalmerio.eye.messaging.http.ZalmeRioServerHttpClientCommunication comm = new zalmerio.eye.messaging.http.ZalmeRioServerHttpClientCommunication();
		java.util.Properties properties = new java.util.Properties();
		properties.setProperty("host", "127.0.0.1");
		properties.setProperty("port", String.valueOf(port));
		properties.setProperty("context", "logeye");
		comm.setProperties(properties);
		comm.setUser(user);
		comm.setPassword(password);
		return comm;
	}

	/** On a node: adds to its address book the remote-node account of the node at the port. */
	static void addRemote(String id, String name, Integer port, String user, String password)
	{
		zalmerio.eye.media.remote.RemoteXplgAccount account = new zalmerio.eye.media.remote.RemoteXplgAccount();
		account.setId(id);
		account.setAccountName(name);
		account.setHostName("127.0.0.1");
		account.setHttpPort(String.valueOf(port));
		account.setUserName(user);
		account.setPwd(password);
		zalmerio.eye.media.AddressBook.getInstance().addAccount(account);
	}

	static int startServer() throws Exception
	{
		zalmerio.eye.site.startup.ZalmeRioServer server = new zalmerio.eye.site.startup.ZalmeRioServer();
		server.start();
		return server.getPort();
	}
}
