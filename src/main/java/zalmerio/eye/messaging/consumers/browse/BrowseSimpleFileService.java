/*
 * Lists one directory level as XFileInfo entries. When the normalized path is empty it lists the
 * root directories instead, wrapping each through the file system factory and marking it offline.
 * For any other path it lists the children through the same wrapper, filtered by the security
 * manager's file filter for the user context. Every resulting File is then turned into an
 * XFileInfo with its directory, name, type, modification time and size.
 */
package zalmerio.eye.messaging.consumers.browse;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.List;

import lombok.Builder;
import zalmerio.eye.data.util.ZalmeRioFileWrapper;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.security.ResourcesSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.FileSystemUtils;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.io.ZalmeRioFileSystemFactory;

/**
 * @apiInfo BrowseSimpleFileService:  Used to browse directories and return a list of file-descriptions.
 *
 */
@Builder
public class BrowseSimpleFileService {
	
	/**
	 * Replaced by its normalized form when loadFiles runs; an empty result selects the root
	 * listing.
	 */
	String path;
	UserContext userContext;
	
	/**
	 * @apiInfo loadFiles :  load files from filtered paths
	 * @wrkFlw : loadFiles | BrowseSimpleFileService | 
	 * @return	XFileInfo[]
	 */
	public XFileInfo[] loadFiles() {
		
		path = FileSystemUtils.normalizePath(path, true); 
		File[] files = null;
		
		if (path.equals("")) {
			List<String> rootDirs = FileUtil.getRootDirs();
			files = new File[rootDirs.size()];
			for (int i = 0; i < rootDirs.size(); i++) {
				String root = rootDirs.get(i);
				ZalmeRioFileWrapper zalmeRioFile = ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile(new File(root));
				zalmeRioFile.setOffline(true, true);
				files[i] = zalmeRioFile;
			}
		} else {

			File file = new File(path);
			FileFilter internalFileFilter = ResourcesSecurityManager.getInstance().createFilefilter(null, userContext);
			
			File zalmeRioFile = ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile(file);
					
			// With no filter from the security manager, every entry is accepted.
			files = internalFileFilter == null ? zalmeRioFile.listFiles(pathname -> true) : zalmeRioFile.listFiles(internalFileFilter);
		}
		
		// A null listing gives an empty array, not an error.
		if (files == null) {
			return new XFileInfo[0];
		}
		
		String directory = path;
		
		XFileInfo[] fileInfos = Arrays.stream(files).map(file -> {
			XFileInfo fileInfo = new XFileInfo();
			
			// A root such as File("/") has an empty name, so its path "/" becomes the name and its
			// directory is "".
			if (file.getName().isEmpty()) {
				//// Root should be empty
				fileInfo.setDirectory("");
				fileInfo.setName(file.getPath());
			} else {
				// Other entries share the normalized listing path as their directory.
				fileInfo.setDirectory(directory);
				fileInfo.setName(file.getName());
			}
			fileInfo.setIsDirectory(file.isDirectory());
			fileInfo.setLastUpdate(file.lastModified());
			fileInfo.setSize(file.length());
			return fileInfo;
		}).toArray(XFileInfo[]::new);
		
		return fileInfos;
	}
}
