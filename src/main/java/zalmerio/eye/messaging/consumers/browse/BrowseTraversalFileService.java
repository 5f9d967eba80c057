/*
 * Lists what lies under a path using a traversal configuration given as a string. A regular file
 * returns just itself, as long as the user's file filter accepts it. For a directory, the
 * optimizer proposes traversal start paths. If every one of them lies strictly below the root, the
 * distinct first-level children they pass through are returned without scanning. If any one does
 * not, findFilesOptimized supplies the entries. In both cases the root itself is dropped and the
 * security filter is applied before each path is converted to an XFileInfo.
 */
package zalmerio.eye.messaging.consumers.browse;

import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import lombok.Builder;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.security.ResourcesSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.FileSystemUtils;
import zalmerio.eye.util.files.traversal.EnhancedFileTraversalService;
import zalmerio.eye.util.files.traversal.SmartTraversalOptimizer;
import zalmerio.eye.util.files.traversal.TraversalConfig;

/**
 * @apiInfo BrowseTraversalFileService:  Traversal file Optimizes implementation
 *
 */
@Builder
public class BrowseTraversalFileService {
	

	String path;
	UserContext userContext;
	/**
	 * Parsed into a TraversalConfig by loadConfigFromString on each call.
	 */
	String traversalConfig;
	
	/**
	 * @apiInfo loadFiles :  load files from filtered paths
	 * @wrkFlw : loadFiles | BrowseTraversalFileService | 
	 * @return	XFileInfo[]
	 */	
	public XFileInfo[] loadFiles() throws Exception {
		
		path = FileSystemUtils.normalizePath(path, true);
		
        // Convert string path to Path
        Path rootPath = Paths.get(path);
        
        FileFilter internalFileFilter = ResourcesSecurityManager.getInstance().createFilefilter(null, userContext);
        
        // Check if path is a file or directory
        if (Files.isRegularFile(rootPath)) {
        	// Without a filter the file is always returned.
        	if (internalFileFilter != null && !internalFileFilter.accept(rootPath.toFile())) {
        		return new XFileInfo[0];
        	}
        	return new XFileInfo[] { convertPathToFileInfo(rootPath) };
        	
        } else {
		
	        // Create enhanced traversal service
	        EnhancedFileTraversalService optimizedFileTraversalService = new EnhancedFileTraversalService();
	        
	        // Load configuration
	        TraversalConfig config = optimizedFileTraversalService.loadConfigFromString(traversalConfig);
	
	        // Stays true when the optimizer returns no traversals, and the result is then an empty
	        // array.
	        boolean useRootPath = true;
	        List<SmartTraversalOptimizer.OptimalTraversal> optimalTraversals = optimizedFileTraversalService.getOptimizer().optimizeTraversalPaths(rootPath, config);
	        // A set, so start paths sharing a first child give it once; the order of the result is
	        // not kept.
	        Set<Path> set = new HashSet<>();
	        for (SmartTraversalOptimizer.OptimalTraversal optimalTraversal : optimalTraversals) {
	        	// Reset for each traversal and set again only if its start path lies below the
	        	// root.
	        	useRootPath = false;
	        	
	        	// Collect the first path element below the root for each traversal start path
	        	if (optimalTraversal.getStartPath() != null && optimalTraversal.getStartPath().startsWith(rootPath)
	        	        && !optimalTraversal.getStartPath().equals(rootPath)) {
	        	    // For root /data and start /data/a/b, relative is a/b, its first name is a,
	        	    // and /data/a is added.
	        	    Path relative = rootPath.relativize(optimalTraversal.getStartPath());
	        	    if (relative.getNameCount() > 0) {
	        	        Path firstAfterRoot = relative.getName(0);
	        	        Path fullPath = rootPath.resolve(firstAfterRoot);
	        	        set.add(fullPath);
	        	        useRootPath = true;
	        	    }
	        	}
	        	// One start path that is null, equal to the root or outside it discards the
	        	// collected children and switches to the full search.
	        	if (!useRootPath) {
	        		set.clear();
	        		break;
	        	}
	        }
	        
	        Stream<Path> files = null;
	        
	        if (useRootPath) {
	        	files = set.stream();
	        } else {
		        files = optimizedFileTraversalService.findFilesOptimized(rootPath, config, 1);
	        }
	        
	        // Convert paths to XFileInfo
	        XFileInfo[] fileInfos = files.filter(path -> !path.equals(rootPath))
	        		.filter(path -> internalFileFilter == null || internalFileFilter.accept(path.toFile()))
	        		.map(path -> convertPathToFileInfo(path)).toArray(XFileInfo[]::new); 
	        return fileInfos;
		}
    }
	
	/**
	 * Splits the path into parent directory and file name, then reads basic attributes for type,
	 * modification time and size.
	 */
	protected XFileInfo convertPathToFileInfo(Path path) {
		XFileInfo fileInfo = new XFileInfo();
		String fileName = path.getFileName().toString();
        Path parent = path.getParent();
        
		if (fileName.isEmpty()) {
			//// Root should be empty
			fileInfo.setDirectory("");
			fileInfo.setName(path.toString());
		} else {
			// A path without a parent gets an empty directory.
			fileInfo.setDirectory(parent == null ? "" : parent.toString());
			fileInfo.setName(fileName);
		}
		
        // If the attributes cannot be read, the info is returned with only directory and name set.
        try {
            BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
            fileInfo.setIsDirectory(attrs.isDirectory());
            fileInfo.setLastUpdate(attrs.lastModifiedTime().toMillis());
            fileInfo.setSize(attrs.size());
        } catch (IOException e) {
        }
        return fileInfo;
	}
}
