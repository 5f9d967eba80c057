/*
 * Builds one file tree in a static temporary directory before all tests: a.log, b.txt, old.log set
 * ten days back, sub/c.log and sub/deep/d.log with one byte each, and big.log with 2048 bytes.
 * Each test runs findFilesOptimized with a config, loaded from JSON or built in code, and compares
 * the set of regular files found as paths relative to the root with forward slashes. Files are
 * chosen by include and exclude rules on the name or the full path, joined with a logic, and by
 * depth, size and time constraints; the service also keeps stats for the last run.
 */
package zalmerio.eye.util.files.traversal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnhancedFileTraversalServiceTest
{
	/**
	 * Static so that the tree made once in tree() serves every test.
	 */
	@TempDir
	static Path root;

	@BeforeAll
	static void tree() throws Exception
	{
		Files.createDirectories(root.resolve("sub/deep"));
		for (String f : new String[] { "a.log", "b.txt", "old.log", "sub/c.log", "sub/deep/d.log" })
		{
			Files.writeString(root.resolve(f), "x");
		}
		Files.write(root.resolve("big.log"), new byte[2048]);
		Files.setLastModifiedTime(root.resolve("old.log"), FileTime.fromMillis(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10)));
	}

	private static Set<String> files(EnhancedFileTraversalService service, TraversalConfig config) throws Exception
	{
		try (Stream<Path> s = service.findFilesOptimized(root, config))
		{
			// Directories are dropped and separators turned into forward slashes, so the expected
			// sets hold on any platform.
			return s.filter(Files::isRegularFile).map(p -> root.relativize(p).toString().replace('\\', '/')).collect(Collectors.toSet());
		}
	}

	/**
	 * Includes files matching the glob *.log and applies the given constraints, which may be null.
	 */
	private static TraversalConfig logs(TraversalConfig.Constraints constraints)
	{
		TraversalConfig config = new TraversalConfig();
		config.getFileRules().setInclude(List.of(new TraversalConfig.Rule().setType(TraversalConfig.PatternType.GLOB).setPattern("*.log")))
				.setConstraints(constraints);
		return config;
	}

	@Test
	void patternsDepthAndStats() throws Exception
	{
		EnhancedFileTraversalService service = new EnhancedFileTraversalService();
		// At depth 2, with OR logic, a file is included by the case-insensitive glob *.LOG or by
		// the regex b\.txt, then removed if it matches the glob old*.
		TraversalConfig config = service.loadConfigFromString("{\"maxDepth\":2,\"fileRules\":{\"logic\":\"OR\","
				+ "\"include\":[{\"type\":\"GLOB\",\"pattern\":\"*.LOG\",\"caseSensitive\":false},{\"type\":\"REGEX\",\"pattern\":\"b\\\\.txt\"}],"
				+ "\"exclude\":[{\"type\":\"GLOB\",\"pattern\":\"old*\"}]}}");
		assertEquals(Set.of("a.log", "b.txt", "big.log", "sub/c.log"), files(service, config));
		TraversalStats stats = service.getStats();
		assertEquals("5", stats.getMetricsMap().get("stats.files")); // a, b, big, old, sub/c; nothing deeper
		// old.log is the one file removed by the exclude rule.
		assertEquals("1", stats.getMetricsMap().get("stats.excluded"));
		assertTrue(stats.getReport().contains("Files: 5"));
	}

	@Test
	void sizeAndTimeConstraints() throws Exception
	{
		EnhancedFileTraversalService service = new EnhancedFileTraversalService();
		// Only big.log reaches 1 KB; the other log files have one byte each.
		assertEquals(Set.of("big.log"), files(service, logs(new TraversalConfig.Constraints().setMinSize("1KB"))));
		// The size unit is read in either case, and big.log is above the limit.
		assertEquals(Set.of("a.log", "old.log", "sub/c.log", "sub/deep/d.log"), files(service, logs(new TraversalConfig.Constraints().setMaxSize("1kb"))));
		// "within the last 2 days": modified after now - 2d, or before it
		assertEquals(Set.of("a.log", "big.log", "sub/c.log", "sub/deep/d.log"),
				files(service, logs(new TraversalConfig.Constraints().setModifiedAfterWithinLast("2d"))));
		// Only the ten-day-old file is older than two days.
		assertEquals(Set.of("old.log"), files(service, logs(new TraversalConfig.Constraints().setModifiedBeforeWithinLast("2d"))));
	}

	@Test
	void aFullPathRuleDoesNotHideWhatTheNameRulesMatchOrExclude() throws Exception
	{
		EnhancedFileTraversalService service = new EnhancedFileTraversalService();
		TraversalConfig config = new TraversalConfig();
		config.getFileRules().setLogic(TraversalConfig.LogicType.OR).setInclude(List.of(
				new TraversalConfig.Rule().setType(TraversalConfig.PatternType.GLOB).setPattern(root + "/sub/*.log").setMatchFullPath(true),
				new TraversalConfig.Rule().setType(TraversalConfig.PatternType.GLOB).setPattern("b.txt")));
		assertEquals(Set.of("b.txt", "sub/c.log"), files(service, config));

		config = new TraversalConfig();
		config.getFileRules().setInclude(List.of(new TraversalConfig.Rule().setType(TraversalConfig.PatternType.GLOB).setPattern(root + "/sub/**").setMatchFullPath(true)))
				.setExclude(List.of(new TraversalConfig.Rule().setType(TraversalConfig.PatternType.GLOB).setPattern("d.log")));
		assertEquals(Set.of("sub/c.log"), files(service, config));
	}

	@Test
	void verdictsOfOneConfigDoNotLeakIntoTheNext() throws Exception
	{
		EnhancedFileTraversalService service = new EnhancedFileTraversalService();
		// All five .log files are found when there are no constraints.
		assertEquals(5, files(service, logs(null)).size());
		TraversalConfig txt = new TraversalConfig();
		txt.getFileRules().getInclude().add(new TraversalConfig.Rule().setType(TraversalConfig.PatternType.GLOB).setPattern("*.txt"));
		// The same service with a new config finds only b.txt, so choices made under the first
		// config are not reused.
		assertEquals(Set.of("b.txt"), files(service, txt));
	}
}
