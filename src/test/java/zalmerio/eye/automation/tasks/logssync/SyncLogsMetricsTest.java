/*
 * Captures the JSON lines written to the metricinfo and metricevent loggers while a one-node sync
 * runs, and checks the tags and names they carry. An anonymous log4j appender parses each message
 * into a map and adds it to a shared list. sync builds the configuration from JSON, runs the task
 * on the threads runner and checks the copy. The appender is detached in finally, so later tests
 * in the same JVM do not keep feeding the list.
 */
package zalmerio.eye.automation.tasks.logssync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.eye.media.AccountsTestHome;
import zalmerio.eye.util.JSONUtil;

/**
 * With metrics on, each synced file gives the data-sync event and the process, read and CPU
 * metrics, tagged with the task and the file; node settings without flux.metrics.enabled keep
 * them on, flux.metrics.enabled=false turns them off.
 */
public class SyncLogsMetricsTest {

	@TempDir
	Path dir;

	@Test
	public void syncedFileGivesEventAndMetricsUnlessSettingsTurnThemOff() throws Exception {
		AccountsTestHome.root();
		Path source = Files.createDirectories(dir.resolve("src"));
		Files.writeString(source.resolve("m.log"), "0123456789");
		List<Map<?, ?>> lines = new ArrayList<>();
		// The arguments are a name, no filter, no layout and ignoreExceptions set to true. No
		// layout is needed because append reads the formatted message directly and parses it as
		// one JSON object.
		AbstractAppender appender = new AbstractAppender("captureSync", null, null, true, Property.EMPTY_ARRAY) {
			@Override
			public void append(LogEvent event) {
				try {
					lines.add(new ObjectMapper().readValue(event.getMessage().getFormattedMessage(), Map.class));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		};
		// log4j does not deliver events to an appender that has not been started, so it is started
		// before being attached to either logger.
		appender.start();
		((Logger) LogManager.getLogger("metricinfo")).addAppender(appender);
		((Logger) LogManager.getLogger("metricevent")).addAppender(appender);
		try {
			sync("{}", source, "r1");
			List<Object> names = new ArrayList<>();
			// Every captured line must carry the task id, the file name and the data-sync scope
			// under attributes. An event line gives its name under "event" and a metric line under
			// "metric".
			for (Map<?, ?> line : lines) {
				Map<?, ?> attributes = (Map<?, ?>) line.get("attributes");
				assertEquals("r1", attributes.get("task.id"));
				assertEquals("m.log", attributes.get("filename"));
				assertEquals("xplg.flux.data-sync", attributes.get("scope"));
				names.add(line.containsKey("event") ? line.get("event") : line.get("metric"));
			}
			// containsAll allows extra or repeated names; these four only need to appear at least
			// once each.
			assertTrue(names.containsAll(List.of("event.data-sync.file", "process.time", "system.io.bytes.read", "system.io.read.cpu.time")), names.toString());

			lines.clear();
			// Repository r2 is also a new task id and a new target, so the file is synced again
			// and would be logged again if metrics were on. The empty list therefore shows the
			// setting turned them off.
			sync("{\"flux.metrics.enabled\":false}", source, "r2");
			assertEquals(List.of(), lines);
		} finally {
			((Logger) LogManager.getLogger("metricinfo")).removeAppender(appender);
			((Logger) LogManager.getLogger("metricevent")).removeAppender(appender);
		}
	}

	/**
	 * The repository folder name doubles as the task id. The settings string is spliced in raw, so
	 * it must itself be a JSON object. Single quotes become double quotes to make the JSON valid.
	 */
	void sync(String settings, Path source, String repository) throws Exception {
		SyncLogsConfiguration config = JSONUtil.parseJSONFromString(SyncLogsConfiguration.class, ("{'repository':{'directory':'" + dir.resolve(repository)
				+ "'},'nodes':[{'key':'n','dataBlocksSize':4,'settings':" + settings + ",'syncDirectoriesConfig':[{'directory':'" + source + "'}]}]}").replace('\'', '"'));
		SyncLogsTask task = new SyncLogsTask();
		task.setId(repository);
		task.setName("metrics");
		task.setConfig(config);
		task.setFlowRunner(new zalmerio.eye.automation.tasks.logssync.flow.FluxThreadsFlowRunner());
		task.executeScanFromConfigurationFile();
		assertEquals("0123456789", Files.readString(dir.resolve(repository).resolve("m.log")));
	}
}
