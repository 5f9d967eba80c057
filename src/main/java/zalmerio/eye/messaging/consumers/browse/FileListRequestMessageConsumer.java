/*
 * Answers a FileListRequest with the XFileInfo entries of its directory. It expands environment
 * variables in the path and normalizes it, and stops with an error when a non-empty path does not
 * exist. It uses the traversal service when the request has a traversal config and the path is
 * non-empty, and the simple service otherwise. Mode 1 then keeps only directories. Exceptions are
 * logged and returned as the response error naming the path.
 */
package zalmerio.eye.messaging.consumers.browse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.messaging.producers.browse.FileListRequest;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.FileSystemUtils;
import zalmerio.eye.util.ZalmerioUtil;

public class FileListRequestMessageConsumer extends ZalmerioMessageConsumerHandler {

	@Override
	public void messageArrived(ZalmeRioMessage message)  {
		// Get the file list request
		FileListRequest req = (FileListRequest)message.getData();
		// Declared outside the try so the error message can report it; after expansion and
		// normalization it holds the rewritten form.
		String path = req.getDirectory();
		
		try {
			// Generate list
			UserContext userContext = getUserContext(message);
			
			// Replace env variables
			path = ZalmerioUtil.replaceWithEnvVariables(path);

			// Check existance of path
			if (path != null && path.length() > 0) {
				// A null or empty path skips this check and goes to the simple service, which
				// lists root directories when the normalized path is empty.
				path = FileSystemUtils.normalizePath(path, true);
		        Path rootPath = Paths.get(path);
		        if (!Files.exists(rootPath)) {
		        	responseMessage.setError("Cannot access " + rootPath + ": No such file or directory");
		        	return;
		        }
			}
			
			// Load FileInfos
			XFileInfo[] fileInfos = null;
			String traversalConfig = req.getTraversalConfig();
			// Both a traversal config and a non-empty path are needed for the traversal service.
			if (traversalConfig != null && path != null && !path.isEmpty()) {
				fileInfos = BrowseTraversalFileService.builder().path(path).userContext(userContext).traversalConfig(traversalConfig).build().loadFiles();
			} else {
				fileInfos = BrowseSimpleFileService.builder().path(path).userContext(userContext).build().loadFiles();
			}
			
			// mode 1 asks for directories only
			if (req.getMode() == 1) {
				// Filtering happens after loading, so the services always return every permitted
				// entry.
				fileInfos = Arrays.stream(fileInfos).filter(XFileInfo::isDirectory).toArray(XFileInfo[]::new);
			}

			// Response
			responseMessage.setData(fileInfos);
			
		} catch (Exception e) {
			String msg = String.format ("Failed to generate File List for directory %s", path);
			
			log.error(msg, e);
			responseMessage.setError(msg, e);
		}
	}	
}
