package zalmerio.eye.media;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import zalmerio.config.Configuration;
import zalmerio.eye.site.startup.ZalmeRioServer;

/**
 * The home folder of the accounts tests: the checkout's home/ copied to a temporary folder, made
 * the root unless another test has already set a root of its own that holds the shipped plugin.
 */
public final class AccountsTestHome
{
	public static synchronized String root() throws Exception
	{
		File checkoutHome = new File("home").getAbsoluteFile();
		if (Configuration.ZALMERIO_ROOT_PATH.equals(Configuration.toRootPath(checkoutHome.getPath()))
				|| !new File(Configuration.ZALMERIO_ROOT_PATH + "plugins/directory/plugin.json").isFile())
		{
			Path temp = Files.createTempDirectory("accountsHome");
			try (Stream<Path> files = Files.walk(checkoutHome.toPath()))
			{
				for (Path p : (Iterable<Path>) files::iterator)
				{
					Path target = temp.resolve(checkoutHome.toPath().relativize(p).toString());
					if (Files.isDirectory(p))
						Files.createDirectories(target);
					else if (!p.getFileName().toString().equals("addressBook.xml"))
						Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
			System.setProperty(Configuration.ROOT_PATH_PROPERTY, temp.toString());
			Configuration.ZALMERIO_ROOT_PATH = Configuration.toRootPath(temp.toString());
		}
		return Configuration.ZALMERIO_ROOT_PATH;
	}

	/** Starts the program on a free port in the tests' home folder. */
	public static ZalmeRioServer start() throws Exception
	{
		root();
		System.setProperty(ZalmeRioServer.PORT_PROPERTY, "0");
		ZalmeRioServer server = new ZalmeRioServer();
		server.start();
		return server;
	}

	/** A JSON file under the home folder. */
	public static Path write(String relativePath, String json) throws Exception
	{
		Path path = Path.of(root(), relativePath);
		Files.createDirectories(path.getParent());
		return Files.writeString(path, json.replace('\'', '"'));
	}
}
