/*
 * Starts the program in a TestNode that has its own home folder, properties and configuration
 * files. The tests then append to or rewrite the log files and wait for the effects: commits to
 * the store file, index hits, and lines arriving at syslog receivers that the test runs on
 * loopback TCP sockets. The static helpers lastCommitId, found and disableExtendedForwarders are
 * invoked by name through call, so that they run on the node. Each check polls with waitFor,
 * because collection runs on the node's own schedule.
 */
package zalmerio.eye.data.store.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import zalmerio.config.Configuration;
import zalmerio.eye.LogsManager;
import zalmerio.eye.cloud.TestCluster.TestNode;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResults;
import zalmerio.eye.util.search.SearchTerm;

/**
 * A log's files collected into its store by a started program: the new records of each file
 * committed, indexed, and forwarded by an extended forwarder and through the outputs of the log's
 * collection policy, to syslog receivers of the test on loopback.
 */
class LogDataCollectionTest {
	/**
	 * Every record starts with this timestamp, so receivers and store checks can strip it by its
	 * length.
	 */
	static final String TIME = "2026-12-01 10:00:00 ";

	static List<String> receiver(ServerSocket server) {
		// The accepting thread fills this list while the test thread reads it, hence a
		// copy-on-write list.
		List<String> received = new CopyOnWriteArrayList<String>();
		Thread accept = new Thread(() -> {
			// Accepts one connection at a time and strips the prefix <13> plus TIME from each
			// line. Any exception ends the thread, including the one accept throws once the test
			// closes the server socket.
			while (true) {
				try (Socket socket = server.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
					for (String line; (line = in.readLine()) != null;) {
						received.add(line.substring(("<13>" + TIME).length()));
					}
				} catch (Exception e) {
					return;
				}
			}
		});
		// A daemon thread does not keep the JVM alive after the tests.
		accept.setDaemon(true);
		accept.start();
		return received;
	}

	static String output(ServerSocket server, boolean enabled) {
		return "<Output type='syslog' enabled='" + enabled + "'><Configuration>{\"host\":\"127.0.0.1\",\"port\":\"" + server.getLocalPort() + "\",\"protocol\":\"tcp\"}</Configuration></Output>";
	}

	static void append(Path file, String text) throws Exception {
		Files.writeString(file, text, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	static void waitFor(Object expected, Supplier<Object> actual) throws Exception {
		// Polls every 50 ms for about 10 seconds, then asserts once more, so a timeout fails with
		// the last value seen.
		for (int i = 0; i < 200 && !expected.equals(actual.get()); i++) {
			Thread.sleep(50);
		}
		assertEquals(expected, actual.get());
	}

	/** On the node: the log's last commit id, or the records of the log a search finds. */
	static long lastCommitId() {
		return LogsManager.getInstance().getLogInfo("app").getStoreLastCommitId();
	}

	static long found(String word) {
		SearchTerm term = new SearchTerm(word, SearchTerm.TERM_TYPE_FORMATTED, SearchTerm.STRING_TYPE_TEXT);
		long count = 0;
		for (LogSearchResult result : ((LogSearchResults) new DefaultSearcher().search(new LogSearchQuery(new String[] {"app"}, word, term, true, true, false))).getAllResults()) {
			count += result.getSearchTermFrequency();
		}
		return count;
	}

	static void disableExtendedForwarders() {
		Configuration.getInstance().getPropertiesManager().setProperty("extended.data.forwarders.enabled", "false");
	}

	static Object call(TestNode node, String method, Object... args) {
		try {
			// Any Throwable, checked or not, becomes an AssertionError, so callers need no throws
			// clause.
			return node.call(LogDataCollectionTest.class, method, args);
		} catch (Throwable e) {
			throw new AssertionError(e);
		}
	}

	@Test
	void newRecordsOfEachFileAreCommittedIndexedAndForwardedOnce() throws Throwable {
		// Port 0 picks free ports; each socket has a backlog of 10 and is bound to loopback only.
		try (ServerSocket ext = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
				ServerSocket policy = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
				ServerSocket off = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
			List<String> extReceived = receiver(ext), policyReceived = receiver(policy), offReceived = receiver(off);
			// The log app is indexed and tied to policy pol. f1 forwards it to ext, and pol has an
			// enabled output to policy and a disabled one to off.
			TestNode node = new TestNode("Collect", "extended.data.forwarders.enabled=true\ndata.store.collection.interval=200\n",
					"logs/app1.log", TIME + "r1 collected\n",
					"conf/logs/logs.xml", "<Logs><Log id='app' useIndexing='true' logCollectionPolicyId='pol'><DataBuilder>"
							+ "<Files dir='logs' pattern='app.*\\.log' dateFormat='yyyy-MM-dd HH:mm:ss'/></DataBuilder></Log></Logs>",
					"conf/forwarders/extendedDataForwarders.xml", "<ExtendedDataForwarders><ExtendedDataForwarder id='f1' name='ext'><Log id='app'/>" + output(ext, true) + "</ExtendedDataForwarder></ExtendedDataForwarders>",
					"conf/logcollection/policies.xml", "<LogCollectionPolicies><LogCollectionPolicy id='pol'>" + output(policy, true) + output(off, false) + "</LogCollectionPolicy></LogCollectionPolicies>");
			Path first = node.home.resolve("logs/app1.log"), second = node.home.resolve("logs/app2.log");
			waitFor(List.of("r1 collected"), () -> extReceived);
			// The record of the first file makes commit 1.
			assertEquals(1L, call(node, "lastCommitId"));

			append(first, TIME + "r2 collected\n");
			append(second, TIME + "r3 collected\n");
			waitFor(List.of("r1 collected", "r2 collected", "r3 collected"), () -> extReceived);
			// the file that sorts first grows after the second was collected; a line without its end waits
			append(first, TIME + "r4 collected\n" + TIME + "r5 waits for its line end");
			List<String> four = List.of("r1 collected", "r2 collected", "r3 collected", "r4 collected");
			// r4 arrives, but r5, which lacks its line end, is neither forwarded nor stored.
			waitFor(four, () -> extReceived);
			waitFor(4L, () -> call(node, "found", "collected"));
			// The store file holds the four complete records in collection order; the timestamp is
			// stripped for the comparison.
			assertEquals(four, Files.readAllLines(node.home.resolve("data/store/app/0001.dat")).stream().map(line -> line.substring(TIME.length())).toList());
			waitFor(four, () -> policyReceived);

			long commitId = (Long) call(node, "lastCommitId");
			// With no new data for a second, the commit id must not move and nothing is sent
			// twice.
			Thread.sleep(1000);
			assertEquals(commitId, call(node, "lastCommitId"));
			assertEquals(four, extReceived);
			assertEquals(four, policyReceived);

			call(node, "disableExtendedForwarders");
			// A line end completes r5, so the node commits once more and the policy output
			// forwards it. ext, now disabled, does not receive it, and the disabled output never
			// received anything.
			append(first, "\n");
			waitFor(List.of("r1 collected", "r2 collected", "r3 collected", "r4 collected", "r5 waits for its line end"), () -> policyReceived);
			assertEquals(commitId + 1, call(node, "lastCommitId"));
			assertEquals(four, extReceived);
			assertEquals(List.of(), offReceived);
		}
	}

	@Test
	void aFileCutShorterIsCollectedFromItsStart() throws Throwable {
		TestNode node = new TestNode("Cut", "data.store.collection.interval=200\n",
				"logs/app1.log", TIME + "r1 collected before the cut\n",
				"conf/logs/logs.xml", "<Logs><Log id='app'><DataBuilder><Files dir='logs' pattern='app.*\\.log' dateFormat='yyyy-MM-dd HH:mm:ss'/></DataBuilder></Log></Logs>");
		waitFor(1L, () -> call(node, "lastCommitId"));
		// Rewriting the file with shorter content makes the node collect it again from its start,
		// so r2 is committed after r1.
		Files.writeString(node.home.resolve("logs/app1.log"), TIME + "r2 after\n");
		waitFor(2L, () -> call(node, "lastCommitId"));
		assertEquals(List.of(TIME + "r1 collected before the cut", TIME + "r2 after"), Files.readAllLines(node.home.resolve("data/store/app/0001.dat")));
	}

	@Test
	void aStoreFilePastTheBlockIndexPositionsTakesNoBlock() throws Throwable {
		// readme.txt does not match the pattern, so the log starts with no files.
		TestNode node = new TestNode("Full", "data.store.collection.interval=200\n",
				"logs/readme.txt", "",
				"conf/logs/logs.xml", "<Logs><Log id='app'><DataBuilder><Files dir='logs' pattern='app.*\\.log' dateFormat='yyyy-MM-dd HH:mm:ss'/></DataBuilder></Log></Logs>");
		// The store file is created at Integer.MAX_VALUE + 10 bytes before the record is appended.
		Path store = Files.createDirectories(node.home.resolve("data/store/app")).resolve("0001.dat");
		try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(store.toFile(), "rw")) {
			file.setLength(Integer.MAX_VALUE + 10L);
		}
		append(node.home.resolve("logs/app1.log"), TIME + "r1 past the int positions\n");
		Thread.sleep(1500);
		// After 1.5 s the log still has no commit (-1), and the store file has not changed size.
		assertEquals(-1L, call(node, "lastCommitId"));
		assertEquals(Integer.MAX_VALUE + 10L, Files.size(store));
		Files.delete(node.home.resolve("logs/app1.log"));
	}
}
