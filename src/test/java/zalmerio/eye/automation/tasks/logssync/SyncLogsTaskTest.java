/*
 * Runs SyncLogsTask scans over temporary folders and checks the results. The checks cover which
 * files are copied, appends that are copied from the offset already done, recorded deletes,
 * checksum alerts, maintenance of the repository, where the configuration can come from, and an
 * early stop when repository writes fail. Each test builds its XML with config() and gets a task
 * from task(). Running a second task with the same id shows what a run keeps for later runs.
 */
package zalmerio.eye.automation.tasks.logssync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalmerio.eye.automation.tasks.logssync.flow.FluxThreadsFlowRunner;
import zalmerio.eye.media.AccountsTestHome;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsManager;

/**
 * Log-sync runs behind the licence check of SyncLogsTask.execute() (no licence: it refuses), from
 * executeScanFromConfigurationFile on.
 */
public class SyncLogsTaskTest {

	@TempDir
	Path dir;

	/**
	 * Writes the XML with single quotes, which each caller turns into double quotes before writing
	 * the file. It holds one repository with timeToKeep 1, anything passed in more, and a node n1
	 * whose copies go to node1 and which has one directory whose attributes are given by the
	 * caller.
	 */
	static String config(Path source, Path repository, String directoryAttributes, String more) {
		return "<SyncLogsConfiguration><SyncLogsRepository repositoryDirectory='" + repository + "' timeToKeep='1'/>" + more
				+ "<SyncLogsNode key='n1' repositoryDirectory='node1'><SyncLogsDirectory syncDirectory='" + source + "' " + directoryAttributes
				+ "/></SyncLogsNode></SyncLogsConfiguration>";
	}

	/**
	 * Sets the FluxThreadsFlowRunner on each task, so every scan in these tests runs through the
	 * same flow runner.
	 */
	static SyncLogsTask task(String id, Path configFile) {
		SyncLogsTask task = new SyncLogsTask();
		task.setId(id);
		task.setName("sync " + id);
		task.setSyncLogsConfigurationFilePath(configFile.toString());
		task.setFlowRunner(new FluxThreadsFlowRunner());
		return task;
	}

	@Test
	public void executeRefusesWithoutLicence() throws Exception {
		AccountsTestHome.root();
		Path source = Files.createDirectories(dir.resolve("src"));
		Files.writeString(source.resolve("a.log"), "one\n");
		Path configFile = Files.writeString(dir.resolve("sync.xml"), config(source, dir.resolve("repo"), "", "").replace('\'', '"'));
		SyncLogsTask task = task("lic", configFile);
		// Only execute() checks the licence; the other tests call executeScanFromConfigurationFile
		// directly.
		task.execute();
		// A refused run creates no repository folder and no node runners.
		assertFalse(Files.exists(dir.resolve("repo")));
		assertEquals(null, task.getNodeRunners());
	}

	@Test
	public void copiesMatchingFilesThenOnlyChangesAndRecordsDeletes() throws Exception {
		AccountsTestHome.root();
		Path source = Files.createDirectories(dir.resolve("src/sub/deep"));
		// The deepest folder is created first, so that source can then point back at the top
		// folder src.
		source = dir.resolve("src");
		Files.writeString(source.resolve("a.log"), "line 1\n");
		Files.writeString(source.resolve("b.txt"), "not a log\n");
		Files.writeString(source.resolve("sub/c.log"), "c\n");
		Files.writeString(source.resolve("sub/deep/d.log"), "too deep\n");
		Files.writeString(source.resolve("skip.log"), "excluded\n");
		Files.writeString(source.resolve("old.log"), "too old\n");
		// Dated three days back, older than the one-day timeInterval, so the scan skips it.
		source.resolve("old.log").toFile().setLastModified(System.currentTimeMillis() - 3L * 86400000L);
		Path repo = dir.resolve("repo");
		// Given these rules, only a.log and sub/c.log should be copied. b.txt is not *.log,
		// skip.log matches the exclusion, old.log is too old, and sub/deep/d.log is too deep for
		// scan level 2.
		Path configFile = Files.writeString(dir.resolve("sync.xml"), config(source, repo,
				"filesToInclude='*.log' filesToExclude='skip*' subdirsScanLevel='2' timeInterval='1' timeIntervalUnit='day'", "").replace('\'', '"'));

		task("t1", configFile).executeScanFromConfigurationFile();
		Path node = repo.resolve("node1");
		assertEquals("line 1\n", Files.readString(node.resolve("a.log")));
		assertEquals("c\n", Files.readString(node.resolve("sub/c.log")));
		assertFalse(Files.exists(node.resolve("b.txt")));
		assertFalse(Files.exists(node.resolve("sub/deep/d.log")));
		assertFalse(Files.exists(node.resolve("skip.log")));
		assertFalse(Files.exists(node.resolve("old.log")));

		// appended data is copied after what was copied; a changed copy shows that only the new part is written
		Files.writeString(node.resolve("a.log"), "LINE 1\n");
		Files.writeString(source.resolve("a.log"), "line 2\n", java.nio.file.StandardOpenOption.APPEND);
		Files.delete(source.resolve("sub/c.log"));
		// A new task with the same id t1 must continue from what the first run recorded.
		SyncLogsTask second = task("t1", configFile);
		second.executeScanFromConfigurationFile();
		assertEquals("LINE 1\nline 2\n", Files.readString(node.resolve("a.log")));
		// The deleted file is reported by its path relative to the synced directory.
		assertEquals(java.util.List.of("sub/c.log"), second.getNodeRunners()[0].getDeletedFiles());
	}

	@Test
	public void checksumMismatchRaisesAlert() throws Exception {
		AccountsTestHome.root();
		Path source = Files.createDirectories(dir.resolve("src"));
		Files.writeString(source.resolve("a.log"), "data\n");
		Path repo = dir.resolve("repo");
		// The Checksum element sets the mail recipients that the raised alert must carry.
		Path configFile = Files.writeString(dir.resolve("sync.xml"), config(source, repo, "", "<Checksum mailRecipients='ops@localhost'/>").replace('\'', '"'));
		SyncLogsTask first = task("ck", configFile);
		first.executeScanFromConfigurationFile();
		assertTrue(first.getNodeRunners()[0].getChecksumErrors().isEmpty());

		// The repository copy is changed so that it no longer matches its source.
		Files.writeString(repo.resolve("node1/a.log"), "DATA\n");
		SyncLogsTask second = task("ck", configFile);
		second.setChecksumUpdate(true);
		second.executeScanFromConfigurationFile();
		// Only this run has checksum updates on, and it finds exactly one mismatch, for a.log.
		assertEquals(1, second.getNodeRunners()[0].getChecksumErrors().size());
		// The alert raised last must be keyed by the task id ck and carry the recipients under
		// ALERT_EMAIL_ADDRESSES.
		SystemAlert alert = SystemAlertsManager.getInstance().getAlerts().get(SystemAlertsManager.getInstance().getAlerts().size() - 1);
		assertEquals("syncLogsChecksum_ck", alert.getKey());
		assertEquals("ops@localhost", alert.getExtraData().get("ALERT_EMAIL_ADDRESSES"));
	}

	@Test
	public void maintenanceDeletesOldRepositoryFilesAndEmptyNodeFoldersAndMarksFullScan() throws Exception {
		AccountsTestHome.root();
		Path source = Files.createDirectories(dir.resolve("src"));
		Files.writeString(source.resolve("old.log"), "old\n");
		Files.writeString(source.resolve("new.log"), "new\n");
		Path repo = dir.resolve("repo");
		// Adds a second node, n2, with no directories, so its repository folder stays empty.
		String xml = config(source, repo, "", "").replace("</SyncLogsConfiguration>",
				"<SyncLogsNode key='n2' repositoryDirectory='node2'/></SyncLogsConfiguration>").replace('\'', '"');
		Path configFile = Files.writeString(dir.resolve("sync.xml"), xml);
		SyncLogsTask task = task("ret", configFile);
		task.executeScanFromConfigurationFile();
		Path node = repo.resolve("node1");
		long twoDaysAgo = System.currentTimeMillis() - 2L * 86400000L;
		// Two days is past timeToKeep 1, so only this copy ages out while new.log stays.
		node.resolve("old.log").toFile().setLastModified(twoDaysAgo);
		Path emptyNode = Files.createDirectories(repo.resolve("node2"));
		emptyNode.toFile().setLastModified(twoDaysAgo);

		// Clears the configuration; the later getConfig() call shows that maintenance loads it
		// again from the file.
		task.setConfig(null);
		// Maintenance works on the tasks known to XpoTaskManager, so the task is added for the
		// call and removed in finally.
		zalmerio.eye.automation.tasks.XpoTaskManager.getInstance().addXpoTask(task, null);
		try {
			new zalmerio.flux.DataSyncManagementModule().maintenance();
		} finally {
			zalmerio.eye.automation.tasks.XpoTaskManager.getInstance().removeTask("ret", null);
		}
		assertFalse(Files.exists(node.resolve("old.log")));
		assertTrue(Files.exists(node.resolve("new.log")));
		assertFalse(Files.exists(emptyNode));
		// Maintenance leaves a fullscan marker in the node's cache folder under task id ret.
		assertTrue(Files.exists(SyncLogsHelper.getNodeCacheDirectory("ret", task.getConfig().getNodesConfig().get(0)).toPath().resolve("fullscan")));

		// the full scan copies again what the repository lost while its source is still there
		task("ret", configFile).executeScanFromConfigurationFile();
		// The fresh task with the same id copies old.log again, because its source still exists.
		assertEquals("old\n", Files.readString(node.resolve("old.log")));
	}

	@Test
	public void configFromClasspathStreamAndFromAccountThroughDataFlow() throws Exception {
		AccountsTestHome.root();
		Path source = Files.createDirectories(dir.resolve("src"));
		Files.writeString(source.resolve("a.log"), "a\n");
		Path classes = Path.of(SyncLogsTaskTest.class.getResource("/").toURI());
		// The file is written into the root of the test classes, where the stream: prefix finds it
		// on the class path.
		Files.writeString(classes.resolve("streamSync.xml"), config(source, dir.resolve("repo1"), "", "").replace('\'', '"'));
		// The dir argument is only a placeholder; the path is replaced on the next line.
		SyncLogsTask streamTask = task("stream", dir);
		streamTask.setSyncLogsConfigurationFilePath("stream:streamSync.xml");
		streamTask.executeScanFromConfigurationFile();
		assertEquals("a\n", Files.readString(dir.resolve("repo1/node1/a.log")));

		zalmerio.eye.media.plugins.PluginAccount account = new zalmerio.eye.media.plugins.PluginAccount();
		account.setId("fluxAccount");
		account.setAccountName("flux account");
		// The account data holds the configuration as JSON: the repository repo2 and one node with
		// an include pattern.
		account.setUserData((org.json.simple.JSONObject) new org.json.simple.parser.JSONParser().parse(("{'repository':{'directory':'" + dir.resolve("repo2")
				+ "'},'nodes':[{'key':'n1','repositoryDirectory':'node1','syncDirectoriesConfig':[{'directory':'" + source + "','include':'*.log'}]}]}").replace('\'', '"')));
		zalmerio.eye.media.AddressBook.getInstance().addAccount(account);
		SyncLogsTask accountTask = task("account", dir);
		// With no file path set, the task reads its configuration from the account given by its
		// id.
		accountTask.setSyncLogsConfigurationFilePath("");
		accountTask.setAccountId("fluxAccount");
		accountTask.executeScanFromConfigurationFile();
		assertEquals("a\n", Files.readString(dir.resolve("repo2/node1/a.log")));
	}

	@Test
	public void brokenClasspathStreamConfigFailsTheLoad() throws Exception {
		AccountsTestHome.root();
		Path classes = Path.of(SyncLogsTaskTest.class.getResource("/").toURI());
		// The XML is left unclosed, so loading it must fail with an IOException.
		Files.writeString(classes.resolve("brokenSync.xml"), "<SyncLogsConfiguration><SyncLogsNode>");
		SyncLogsTask task = task("broken", dir);
		task.setSyncLogsConfigurationFilePath("stream:brokenSync.xml");
		assertThrows(IOException.class, task::createSyncLogsConfiguration);
	}

	@Test
	public void failedRepositoryWriteEndsTheDirectoryAtOnce() throws Exception {
		AccountsTestHome.root();
		Path source = Files.createDirectories(dir.resolve("src"));
		Files.writeString(source.resolve("a.log"), "0123456789abcdef\n");
		Path repo = Files.createDirectories(dir.resolve("repo"));
		// a file where the node folder goes: no copy can be written
		Files.writeString(repo.resolve("node1"), "not a folder\n");
		Path configFile = Files.writeString(dir.resolve("sync.xml"), config(source, repo, "", "")
				.replace("<SyncLogsNode ", "<SyncLogsNode maxQueueSize='4' dataBlocksSize='4' ").replace('\'', '"'));
		SyncLogsTask task = task("wf", configFile);
		// The preemptive timeout fails the test if the scan hangs after the failed writes instead
		// of ending the directory.
		assertTimeoutPreemptively(Duration.ofSeconds(60), task::executeScanFromConfigurationFile);
		assertFalse(task.getNodeRunners()[0].getErrors().isEmpty());
	}

	@Test
	public void traversalConfigSelectsTheFiles() throws Exception {
		AccountsTestHome.root();
		Path source = Files.createDirectories(dir.resolve("src/a"));
		source = dir.resolve("src");
		Files.writeString(source.resolve("a/t.log"), "t\n");
		Files.writeString(source.resolve("a/t.txt"), "not\n");
		SyncLogsTask task = task("trav", dir);
		// The configuration is given as JSON. Its traversal rules hold one GLOB include, *.log, in
		// place of the XML attributes.
		task.setConfig(zalmerio.eye.util.JSONUtil.parseJSONFromString(SyncLogsConfiguration.class, ("{'repository':{'directory':'" + dir.resolve("repo")
				+ "'},'nodes':[{'key':'n','syncDirectoriesConfig':[{'directory':'" + source
				+ "','traversalConfig':{'fileRules':{'include':[{'type':'GLOB','pattern':'*.log'}]}}}]}]}").replace('\'', '"')));
		task.executeScanFromConfigurationFile();
		// The node has no repositoryDirectory, so copies go directly under repo and keep their
		// subfolder a.
		assertEquals("t\n", Files.readString(dir.resolve("repo/a/t.log")));
		assertFalse(Files.exists(dir.resolve("repo/a/t.txt")));
	}
}
