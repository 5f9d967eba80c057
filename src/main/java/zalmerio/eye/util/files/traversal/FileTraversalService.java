/*
 * Loads a TraversalConfig from JSON and runs it as a Files.find walk, with the predicate from
 * FileTraversalPredicateBuilder choosing which paths come back. findFiles is the core method: the
 * Only variants narrow its stream by type, and processFiles drives a callback over it. The
 * returned streams hold open directory handles, so callers must close them.
 */
package zalmerio.eye.util.files.traversal;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Stream;

public class FileTraversalService {

	private final FileTraversalPredicateBuilder predicateBuilder = new FileTraversalPredicateBuilder();
	private final ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * Load configuration from JSON file
	 */
	public TraversalConfig loadConfig(String configPath) throws IOException {
		return objectMapper.readValue(Paths.get(configPath).toFile(), TraversalConfig.class);
	}

	/**
	 * Load configuration from JSON string
	 */
	public TraversalConfig loadConfigFromString(String json) throws IOException {
		return objectMapper.readValue(json, TraversalConfig.class);
	}

	/**
	 * Perform file system traversal with the given configuration
	 */
	public Stream<Path> findFiles(Path startPath, TraversalConfig config) throws IOException {
		BiPredicate<Path, BasicFileAttributes> predicate = predicateBuilder.buildPredicate(config);

		// Without FOLLOW_LINKS, symbolic links are reported as links and never entered.
		Set<FileVisitOption> options = config.isFollowSymlinks() ? EnumSet.of(FileVisitOption.FOLLOW_LINKS) : EnumSet.noneOf(FileVisitOption.class);

		// Files.find fails at once if startPath cannot be read. Later I/O errors surface as
		// UncheckedIOException while the stream is consumed. A maxDepth of 0 visits only
		// startPath.
		return Files.find(startPath, config.getMaxDepth(), predicate, options.toArray(new FileVisitOption[0]));
	}

	/**
	 * Find only files (not directories) matching the criteria
	 */
	public Stream<Path> findFilesOnly(Path startPath, TraversalConfig config) throws IOException {
		// Because of NOFOLLOW_LINKS, a symbolic link to a regular file is dropped even when the
		// walk follows links.
		return findFiles(startPath, config).filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS));
	}

	/**
	 * Find only directories matching the criteria
	 */
	public Stream<Path> findDirectoriesOnly(Path startPath, TraversalConfig config) throws IOException {
		return findFiles(startPath, config).filter(path -> Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS));
	}

	/**
	 * Process each file with a custom handler
	 */
	public void processFiles(Path startPath, TraversalConfig config, FileProcessor processor) throws IOException {
		// The try-with-resources block closes the walk's directory handles once iteration ends or
		// fails.
		try (Stream<Path> stream = findFiles(startPath, config)) {
			stream.forEach(path -> {
				try {
					// Unlike the check in findDirectoriesOnly, this one follows links, so a link
					// to a directory is reported as a directory.
					boolean isDirectory = Files.isDirectory(path);
					processor.process(path, isDirectory);
				}
				catch (Exception e) {
					// A processor failure is reported and the walk moves on to the next path.
					// Errors raised by the walk itself are not caught here and end the call.
					System.err.println("Error processing " + path + ": " + e.getMessage());
				}
			});
		}
	}

	@FunctionalInterface
	public interface FileProcessor {
		/**
		 * Receives every path the predicate accepted, directories included.
		 */
		void process(Path path, boolean isDirectory) throws Exception;
	}

}
