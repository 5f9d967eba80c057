/*
 * Runs an extended data forwarder over a log's store and checks what a syslog receiver on
 * loopback, run by the test, gets after each commit. It also checks which jobs a commit queues for
 * each log's flags. setUp writes the forwarder configuration and starts the jobs manager. commit()
 * appends records to the store file and passes the commit to the log's handler. The tests then
 * wait on the queued jobs and on the received lines.
 */
package zalmerio.eye.data.forwarders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.data.forwarders.extended.managers.ExtendedDataForwarderManager;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.data.store.file.DetailedFileBlockInfo;
import zalmerio.eye.data.store.file.FileBlocksInfo;
import zalmerio.eye.data.store.file.StoreFileInfo;
import zalmerio.eye.data.store.file.StoreFilesInfo;
import zalmerio.eye.data.store.file.ZalmerioFilesInfo;
import zalmerio.eye.data.store.log.LogDataHandler;
import zalmerio.eye.data.store.log.LogDataHandlerRequest;
import zalmerio.eye.data.store.log.LogDataInfo;
import zalmerio.eye.data.store.log.LogFileDataCommit;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.media.AccountsTestHome;

/**
 * A log's store data forwarded, after each commit, by an extended forwarder to a syslog receiver
 * on loopback that the test runs.
 */
class DataForwardingTest {
	static ServerSocket receiver;
	/**
	 * Written by the accept thread and read by the test thread, so it uses a thread-safe list.
	 */
	static final List<String> received = new CopyOnWriteArrayList<String>();
	/**
	 * Kept across commits so that each save of the block index holds every block written so far.
	 */
	static final FileBlocksInfo blocks = new FileBlocksInfo((byte) 2);
	static File storeDir;
	/**
	 * Incremented before each commit is processed, so the first commit carries id 1 while its
	 * block is added under id 0.
	 */
	static long commitId = 0;

	@BeforeAll
	static void setUp() throws Exception {
		String root = AccountsTestHome.root();
		// Set before checkForChanged loads the forwarders; tearDown clears it again.
		System.setProperty("extended.data.forwarders.enabled", "true");
		receiver = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		// Serves one connection at a time and stores each line it reads until the sender closes.
		// Errors are ignored, which also covers the accept that fails once tearDown closes the
		// socket.
		Thread accept = new Thread(() -> {
			while (!receiver.isClosed()) {
				try (Socket socket = receiver.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
					for (String line; (line = in.readLine()) != null;) {
						received.add(line);
					}
				} catch (Exception e) {
				}
			}
		});
		// A daemon thread does not keep the JVM running if accept is still blocking.
		accept.setDaemon(true);
		accept.start();
		String output = "<Output type=\"syslog\"><Configuration>{\"host\":\"127.0.0.1\",\"port\":\"" + receiver.getLocalPort() + "\",\"protocol\":\"tcp\"}</Configuration></Output>";
		Path conf = Files.createDirectories(Path.of(root, "conf/forwarders")).resolve("extendedDataForwarders.xml");
		// f1 holds one enabled syslog output and a disabled copy of it, so each record must arrive
		// once. f2 is in the DISABLED state. f3 sends to the port from closedPort().
		Files.writeString(conf, "<ExtendedDataForwarders>"
				+ "<ExtendedDataForwarder id=\"f1\" name=\"To syslog\"><Log id=\"fwdLog\"/>" + output + output.replace("\"syslog\"", "\"syslog\" enabled=\"false\"") + "</ExtendedDataForwarder>"
				+ "<ExtendedDataForwarder id=\"f2\" name=\"Off\" state=\"DISABLED\"><Log id=\"fwdLog\"/>" + output + "</ExtendedDataForwarder>"
				+ "<ExtendedDataForwarder id=\"f3\" name=\"Closed receiver\" adHoc=\"true\"><Log id=\"fwdLog\"/>"
				+ "<Output type=\"syslog\"><Configuration>{\"host\":\"127.0.0.1\",\"port\":\"" + closedPort() + "\",\"protocol\":\"tcp\"}</Configuration></Output></ExtendedDataForwarder>"
				+ "</ExtendedDataForwarders>");
		ExtendedDataForwarderManager.getInstance().checkForChanged(true);
		addLog("fwdLog", "useIndexing", "true");
		addLog("flagsLog", "useDataConsumer", "true");
		// Created here because commit() writes the store file into this folder.
		storeDir = ZalmerioDataStoreManager.getInstance().getLogStoreDirectory("fwdLog");
		storeDir.mkdirs();
		ZalmeRioJobsManager.getInstance().start();
	}

	@AfterAll
	static void tearDown() throws Exception {
		System.clearProperty("extended.data.forwarders.enabled");
		receiver.close();
	}

	/**
	 * Opens a socket on a free port and closes it at once, so the port has no listener when f3
	 * sends to it.
	 */
	static int closedPort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	static void addLog(String id, String flag, String value) throws Exception {
		Element conf = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("Log");
		conf.setAttribute(flag, value);
		LogsManager.getInstance().addLog(new ModuleMember(id, "Log " + id, "log"), null, conf);
	}

	/** Appends a block of records to the store file and commits it through the log's handler. */
	static void commit(LogDataHandler handler, String... records) throws Exception {
		// Appends at the file's current length. The block records that offset and the byte count,
		// and the commit gives the new total length.
		File data = new File(storeDir, "0001.dat");
		byte[] bytes = (String.join("\n", records) + "\n").getBytes(StandardCharsets.UTF_8);
		long position = data.length();
		try (RandomAccessFile out = new RandomAccessFile(data, "rw")) {
			out.seek(position);
			out.write(bytes);
		}
		long now = System.currentTimeMillis();
		DetailedFileBlockInfo block = new DetailedFileBlockInfo(commitId, (int) position, now, now, (byte) 1);
		block.setDataSize(bytes.length);
		block.setDataCount(records.length);
		block.setReadTime(now);
		blocks.addFileBlockInfo(commitId, block);
		blocks.save(new File(storeDir, "0001.dat.fbi"));
		StoreFilesInfo files = new StoreFilesInfo();
		files.addStoreFileInfo(new StoreFileInfo("0001.dat", data.length()));
		commitId++;
		// Passes the new commitId (1 on the first call), which the test then expects as the log's
		// last commit id.
		handler.process(new LogDataHandlerRequest(new LogFileDataCommit(commitId, new ZalmerioFilesInfo(files)), null, true, true, false, true));
	}

	static ZalmeRioQueueJob waitFor(String jobId) throws InterruptedException {
		// Polls every 10 ms, about ten seconds in all, until the job exists and has finished.
		for (int i = 0; i < 1000; i++) {
			ZalmeRioQueueJob job = ZalmeRioJobsManager.getInstance().getJob(jobId);
			if (job != null && job.isFinished()) {
				return job;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("job " + jobId + " did not finish");
	}

	static void waitForRecords(int count) throws InterruptedException {
		for (int i = 0; i < 500 && received.size() < count; i++) {
			Thread.sleep(10);
		}
		// The extra wait lets any duplicate line arrive before the list is compared, so a double
		// send fails the test.
		Thread.sleep(100);
	}

	@Test
	void forwardsEachCommitsNewDataOnceAndNothingThroughADisabledForwarder() throws Exception {
		LogDataHandler handler = new LogDataHandler("fwdLog");
		handler.setLogDataInfo(new LogDataInfo());
		commit(handler, "first", "second");
		assertEquals(1, waitFor("dataForwarding_fwdLog_f1").getResponse().getCode());
		assertEquals(1, LogsManager.getInstance().getLogInfo("fwdLog").getStoreLastCommitId());
		assertNotNull(ZalmeRioJobsManager.getInstance().getJob("indexing_fwdLog"));
		// A commit queues no job for the disabled forwarder f2.
		assertNull(ZalmeRioJobsManager.getInstance().getJob("dataForwarding_fwdLog_f2"));
		waitForRecords(2);
		// Each line arrives with a <13> prefix before the record text.
		assertEquals(List.of("<13>first", "<13>second"), received);

		commit(handler, "third");
		assertEquals(1, waitFor("dataForwarding_fwdLog_f1").getResponse().getCode());
		waitForRecords(3);
		// The second commit sends only the new record, so the list grows by one line.
		assertEquals(List.of("<13>first", "<13>second", "<13>third"), received);

		// A run started for f2 by name finishes with code 1 but sends nothing and creates no
		// forwarding folder. A run for an unknown id queues no group job.
		DataForwardersHelper.runForwardingForOneExtendedForwarder("f2");
		DataForwardersHelper.runForwardingForOneExtendedForwarder("f1");
		DataForwardersHelper.runForwardingForOneExtendedForwarder("unknown");
		waitFor("dataForwarding_f1_group");
		assertEquals(1, waitFor("dataForwarding_fwdLog_f1").getResponse().getCode());
		assertEquals(1, waitFor("dataForwarding_fwdLog_f2").getResponse().getCode());
		assertNull(ZalmeRioJobsManager.getInstance().getJob("dataForwarding_unknown_group"));
		Thread.sleep(200);
		assertEquals(3, received.size());
		assertFalse(ZalmerioDataStoreManager.getInstance().getZalmerioLogDataForwardingDirectory("fwdLog", "f2").exists());

		DataForwardersHelper.runForwardingForOneExtendedForwarder("f3");
		// The receiver port for f3 has no listener, and its job ends with code 2 rather than the
		// code 1 of the other runs.
		assertEquals(2, waitFor("dataForwarding_fwdLog_f3").getResponse().getCode());
	}

	@Test
	void queuesTheJobsTheLogsFlagsAskFor() throws Exception {
		LogDataHandler handler = new LogDataHandler("flagsLog");
		handler.setLogDataInfo(new LogDataInfo());
		// Commit 7 carries no store files, so only the queued jobs and the recorded commit id are
		// checked.
		handler.process(new LogDataHandlerRequest(new LogFileDataCommit(7, new ZalmerioFilesInfo(new StoreFilesInfo())), null, true, true, true, true));
		assertEquals(7, LogsManager.getInstance().getLogInfo("flagsLog").getStoreLastCommitId());
		ZalmeRioJobsManager jobs = ZalmeRioJobsManager.getInstance();
		// flagsLog sets only useDataConsumer, so the commit must queue the data consumer and
		// forwarding jobs but no indexing or dashboard job.
		assertNull(jobs.getJob("indexing_flagsLog"));
		assertNotNull(jobs.getJob("dataConsumer_flagsLog"));
		assertNull(jobs.getJob("dashboard_flagsLog"));
		assertNotNull(jobs.getJob("dataForwarding_flagsLog"));
		assertTrue(waitFor("dataConsumer_flagsLog").isFinished());
	}
}
