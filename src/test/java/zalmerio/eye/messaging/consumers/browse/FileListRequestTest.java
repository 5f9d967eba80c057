/*
 * Lists a small temporary tree through FileSystemAPIHelper.getFiles with FileListRequest options,
 * always from node A of the test cluster. The local test covers entry details, the
 * directories-only mode and the roots list for an empty directory. It also covers the error for a
 * missing path and a traversal config that filters files. The remote test asks node B for the same
 * path, both directly and through a RemoteXplgMedia bound to B's account.
 */
package zalmerio.eye.messaging.consumers.browse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import zalmerio.eye.cloud.TestCluster;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.RemoteXplgMedia;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.api.FileSystemAPIHelper;
import zalmerio.eye.messaging.producers.browse.FileListRequest;

/**
 * The fileListRequest message, answered by node A itself and by node B for A.
 */
class FileListRequestTest
{
	/**
	 * Creates a folder sub, a.log of 5 bytes and b.txt of 1 byte in a fresh temporary directory.
	 */
	static Path tree() throws Exception
	{
		Path dir = Files.createTempDirectory("browse");
		Files.createDirectories(dir.resolve("sub"));
		Files.writeString(dir.resolve("a.log"), "12345");
		Files.writeString(dir.resolve("b.txt"), "x");
		return dir;
	}

	@Test
	void localNodeListsADirectoryTheRootsAndWhatATraversalConfigKeeps() throws Throwable
	{
		// The tree is made here and its path passed to listOnA, which runs inside node A.
		TestCluster.get().a.call(FileListRequestTest.class, "listOnA", tree().toString());
	}

	static void listOnA(String dir) throws Exception
	{
		XFileInfo[] files = FileSystemAPIHelper.getFiles(FileListRequest.builder().directory(dir).build(), null, null);
		assertEquals(List.of("a.log", "b.txt", "sub"), names(files));
		XFileInfo log = Arrays.stream(files).filter(f -> f.getName().equals("a.log")).findFirst().get();
		// An entry's directory is the directory that was listed.
		assertEquals(dir, log.getDirectory());
		assertEquals(5, log.getSize());
		// The last update is the file's modification time in milliseconds.
		assertEquals(Files.getLastModifiedTime(Path.of(dir, "a.log")).toMillis(), log.getLastUpdate());
		assertFalse(log.isDirectory());
		assertTrue(Arrays.stream(files).filter(f -> f.getName().equals("sub")).findFirst().get().isDirectory());

		// mode 1: directories only
		assertEquals(List.of("sub"), names(FileSystemAPIHelper.getFiles(FileListRequest.builder().directory(dir).mode(1).build(), null, null)));

		// An empty directory lists the file-system roots: here a single / whose own directory is
		// empty.
		XFileInfo[] roots = FileSystemAPIHelper.getFiles(FileListRequest.builder().directory("").build(), null, null);
		assertEquals(List.of("/"), names(roots));
		assertEquals("", roots[0].getDirectory());
		assertTrue(roots[0].isDirectory());

		RuntimeException e = assertThrows(RuntimeException.class, () -> FileSystemAPIHelper.getFiles(FileListRequest.builder().directory(dir + "/nosuch").build(), null, null));
		// A missing path fails with a RuntimeException whose message names the path.
		assertEquals("Cannot access " + dir + "/nosuch: No such file or directory", e.getMessage());

		String config = "{\"fileRules\":{\"include\":[{\"type\":\"GLOB\",\"pattern\":\"*.log\"}]}}";
		// The include rule keeps only *.log files, yet sub is still listed, so directories are not
		// held to the file rule.
		assertEquals(List.of("a.log", "sub"), names(FileSystemAPIHelper.getFiles(FileListRequest.builder().directory(dir).traversalConfig(config).build(), null, null)));
	}

	@Test
	void remoteNodeListsItsDirectoryForTheAccountOfTheNode() throws Throwable
	{
		TestCluster.get().a.call(FileListRequestTest.class, "listOnB", tree().toString());
	}

	static void listOnB(String dir) throws Exception
	{
		// A node path of b sends the request to node B; the names match A's, so B must see the
		// same tree.
		assertEquals(List.of("a.log", "b.txt", "sub"), names(FileSystemAPIHelper.getFiles(FileListRequest.builder().directory(dir).build(), null, "b")));

		RemoteXplgMedia media = new RemoteXplgMedia();
		media.setAccount(AddressBook.getInstance().getAccountById("b"));
		// A RemoteXplgMedia bound to B's account lists the same entries.
		assertEquals(List.of("a.log", "b.txt", "sub"), names(media.getList(FileListRequest.builder().directory(dir).build())));
	}

	static List<String> names(XFileInfo[] files)
	{
		// Sorted so the comparisons don't depend on the order getFiles returns.
		return Arrays.stream(files).map(XFileInfo::getName).sorted().collect(Collectors.toList());
	}
}
