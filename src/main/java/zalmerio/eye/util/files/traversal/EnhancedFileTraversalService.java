/*
 * Splits one requested traversal into the traversals chosen by SmartTraversalOptimizer and runs
 * each through the inherited findFiles. The results are merged into one stream without duplicates.
 */
package zalmerio.eye.util.files.traversal;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * File traversal service that applies smart traversal optimization.
 */
public class EnhancedFileTraversalService extends OptimizedFileTraversalService {
	
	/**
	 * One optimizer per service instance, shared by every call and exposed through getOptimizer
	 * for direct use.
	 */
	protected final SmartTraversalOptimizer optimizer = new SmartTraversalOptimizer();
	
	/**
	 * Get the smart optimizer for manual optimization control
	 */
	public SmartTraversalOptimizer getOptimizer() {
		return optimizer;
	}
	
	/**
	 * Find files with smart optimization applied
	 */
	public Stream<Path> findFilesOptimized(Path requestedStart, TraversalConfig config) throws IOException {
		return findFilesOptimized(requestedStart, config, -1);
	}
	
	/**
	 * Find files with smart optimization and an explicit maximum depth;
	 * a non-positive depth uses each traversal's configured depth
	 */
	public Stream<Path> findFilesOptimized(
			Path requestedStart,
			TraversalConfig config,
			int maxDepth) throws IOException {
		
		// Split the requested traversal into optimized traversals
		List<SmartTraversalOptimizer.OptimalTraversal> optimizedTraversals = 
			optimizer.optimizeTraversalPaths(requestedStart, config);
		
		// If multiple traversals optimized, combine results
		List<Stream<Path>> streams = new ArrayList<>();
		for (SmartTraversalOptimizer.OptimalTraversal traversal : optimizedTraversals) {
			// Each traversal uses its own start path and config. A positive maxDepth overrides
			// every config's depth, so the -1 passed by the shorter overload keeps the configured
			// depths.
			Stream<Path> stream;
			try {
				stream = super.findFiles(traversal.getStartPath(), traversal.getConfig(), maxDepth > 0 ? maxDepth : traversal.getConfig().getMaxDepth());
			} catch (Throwable e) {
				streams.forEach(Stream::close);
				throw e;
			}
			streams.add(stream);
		}
		
		// flatMap concatenates the results in traversal order and closes each inner stream once
		// its contents have been passed on. distinct drops paths reached by overlapping
		// traversals, but it holds every path seen in memory until the stream ends.
		return streams.stream().flatMap(stream -> stream).distinct().onClose(() -> streams.forEach(Stream::close));
	}
}
