/*
 * Lists and checks files for a browse dialog, either on this machine or through a remote medium
 * reached by the account given to setAccountId. Whether access is local is worked out on each call
 * from the helper's SSH, HDFS and external flags. That choice drives path normalization, separator
 * handling and which listing route is used. getFileList normalizes the path, lists the entries,
 * keeps only directories in directory-only mode, and sorts the converted results. The verify
 * methods report problems by throwing middleware exceptions rather than returning false.
 */
package zalmerio.middleware.bl.manager.administration.comps.filebrowse;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.api.FileSystemAPIHelper;
import zalmerio.eye.media.auth.AuthenticationMedia;
import zalmerio.eye.media.auth.win.WinAuthenticationMedia;
import zalmerio.eye.messaging.producers.browse.FileListRequest;
import zalmerio.eye.security.ResourcesSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.tree.SysFilesRendererHelper;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.bl.exceptions.MiddlewareIllegalArgumentException;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.exceptions.MiddlewareNotDirectoryException;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.executers.DirsRootsFirstComparator;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.executers.FilesInfoComparator;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.pojo.FileInfo;

public class FileBrowseHandler {

    public static DirsRootsFirstComparator rootsComp = new DirsRootsFirstComparator();

    protected SysFilesRendererHelper helper;
    protected FileFilter fileFilter;
    protected FileListRequest listRequest;
    protected FileFilter internalFileFilter;
    protected UserContext userContext;
    protected String fileFilterConfig;
    protected String accountId;
    protected boolean directoryOnly = false;

    public FileBrowseHandler(UserContext userContext, FileFilter fileFilter) {
        this.fileFilter = fileFilter;
        this.userContext = userContext;
        helper = new SysFilesRendererHelper();
        // The internal filter combines the given filter with the user's resource permissions. It
        // is built only here, so a later setFileFilter does not change it.
        internalFileFilter = ResourcesSecurityManager.getInstance().createFilefilter(fileFilter, userContext);
    }

    public String getFileFilterConfig() {
        return fileFilterConfig;
    }

    public void setFileFilterConfig(String fileFilterConfig) {
        this.fileFilterConfig = fileFilterConfig;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
        helper.setAccountId(accountId);
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * Local means the helper uses none of SSH, HDFS or external media. The account set through
     * setAccountId reaches the helper, so changing the account can change this answer.
     */
    public boolean isLocal() {
        return  !helper.isUseSsh() && !helper.isUseHdfs() && !helper.isUseExternal();
    }

    public List<FileInfo> getFileList(String filePath, HashMap fileTypes) throws Exception {

        List<FileInfo> result = new ArrayList<>();
        filePath = validatePath(filePath);

        XFileInfo[] filesInfoList = null;
        // mode 1 lists directories only, 0 lists everything
        FileListRequest request = FileListRequest.builder()
                .directory(filePath)
                .traversalConfig(fileFilterConfig)
                .mode(isDirectoryOnly() ? 1 : 0)
                .build();
        if (isLocal() || helper.isXplgRemote()) {
            createFileFromPath(filePath);
            try {
                // A local listing passes a null account so the request runs on this machine;
                // otherwise the account id selects the remote.
                filesInfoList = FileSystemAPIHelper.getFiles(request, userContext, isLocal() ? null : getAccountId());
            } catch (Exception e) {
                // The message is taken from the cause when the cause is an IOException, becomes a
                // generic Cannot access message for any other cause, and stays the exception's own
                // message when there is no cause.
                String message = e.getMessage();
                if (e.getCause() != null) {
                    if (e.getCause() instanceof IOException) {
                        message = e.getCause().getMessage();
                    } else {
                        message = "Cannot access " + filePath;
                    }
                }
                throw new MiddlewareIllegalArgumentException(message);
            }
        } else {
            createFileFromPath(filePath);
            filesInfoList = helper.getFileList(filePath, fileTypes, request);
            if (filesInfoList != null && filesInfoList.length > 1) {
                Arrays.sort(filesInfoList, helper.sshComp);
            }
        }

        if (filesInfoList != null) {
            for (XFileInfo file : filesInfoList) {
                // In directory-only mode, files are also dropped here, after the request mode has
                // already asked for directories only.
                if (!isDirectoryOnly() || file.isDirectory()) {
                    FileInfo info = convertFile(file);
                    result.add(info);
                }
            }
        }
        if (result.size() > 1) {
            FilesInfoComparator comp = new FilesInfoComparator();
            result.sort(comp);
        }
        return result;
    }

    /**
     * Remote paths lose one trailing slash unless they are a single character: /var/log/ becomes
     * /var/log, while / stays as it is. A local bare drive such as C: becomes C:/ so that it names
     * the drive root. Null passes through unchanged.
     */
    private String validatePath(String filePath) {
        if (!isLocal() && filePath != null && filePath.length() > 1) {
            if(filePath.lastIndexOf("/") == filePath.length() - 1){
                filePath = filePath.substring(0, filePath.length() - 1);
            }
        } else if(isLocal() && filePath!= null && filePath.length() == 2 && filePath.endsWith(":")){
            filePath =  filePath + "/";
        }
        return filePath;
    }

    /**
     * For remote access, a selectedId starting with a slash or backslash becomes the only root,
     * with backslashes turned into slashes, so \logs\app becomes /logs/app. Otherwise, an ZalmeRio
     * remote returns the names of the entries listed at the empty path. Other remotes return /,
     * after checking that / is a reachable directory. Local roots come from FileUtil.
     */
    public List<String> getRootDirs(String selectedId) throws Exception {
        List<String> rootDirs = new ArrayList<String>();
        if (!isLocal()) {
            if (selectedId != null && (selectedId.indexOf("\\") == 0 || selectedId.indexOf("/") == 0)) {
                selectedId = selectedId.replaceAll("\\\\", "/");
                rootDirs.add(selectedId);
            } else {
                selectedId = helper.isUseSsh()  ? helper.getSshMedia().getHomeDir(): helper.isUseHdfs() ? helper.getHdfsMedia().getHomeDir() : helper.getRemoteMedia().getHomeDir();
                if (helper.isXplgRemote()) {

                    List<FileInfo> fileList = getFileList("", new HashMap<>());
                    if (fileList != null) {
                        for (FileInfo fileInfo : fileList) {
                            rootDirs.add(fileInfo.getName());
                        }
                    }
                } else {
                    rootDirs.add("/");
                    verifyPath("/", true);
                }
            }
        } else {
            return FileUtil.getRootDirs();
        }
        return rootDirs;
    }

    public FileInfo convertFile(File file) {
        FileInfo result = convertFileBasic(file);
        result.setDirectory(file.isDirectory());
        result.setSize(file.length());
        result.setLastModified(file.lastModified());
        return result;
    }

    /**
     * The id keeps the original separators, while remote names and paths are converted to slashes.
     * A root such as / has an empty name, so the path is used as the name, and longer names lose
     * one trailing separator. The final constructor argument is false; convertFile and the
     * directory helpers set the directory flag afterwards.
     */
    public FileInfo convertFileBasic(File file) {
        String id = file.getPath();
        String name = file.getName();
        String path = file.getPath();
        if (!isLocal()) {
            path = path.replaceAll("\\\\", "/");
            name = name.replaceAll("\\\\", "/");
        }
        if (name.isEmpty()) {
            name = path;
        }

        if (name.length() > 1 && (name.endsWith("/") || name.endsWith("\\"))) {
            name = name.substring(0, name.length() - 1);
        }

        return new FileInfo(id, name, path, false);
    }

    private FileInfo convertFile(XFileInfo xFile) {
        String path = getPath(xFile);
        return new FileInfo(path, getFileNameFromPath(path), path, xFile.getLastUpdate(), xFile.getSize(), xFile.isDirectory());
    }

    /**
     * Directory and name are joined with exactly one slash. For example, /var/log and a.log give
     * /var/log/a.log, / and a.log give /a.log, and an empty directory gives just a.log.
     */
    protected String getPath(XFileInfo xFile) {
        String directory = xFile.getDirectory();
        StringBuilder builder = new StringBuilder();
        if (directory != null && !directory.isEmpty()) {
            builder.append(directory);
            if (!directory.endsWith("/")) {
                builder.append("/");
            }
        }
        builder.append(xFile.getName());
        return builder.toString();
    }

    /**
     * Runs only when the helper has an authentication medium. A file that already exists is
     * accepted without connecting, unless its path must be forced through net use. An exception
     * during connect is wrapped with the account name. A failed connect throws its last error
     * message, flattened to one line, and passes without throwing when there is no message.
     */
    protected void verifyLocalAuthPath(File file) throws Exception {
        AuthenticationMedia authMedia = helper.getAuthMedia();
        if (authMedia != null) {
            boolean forceNetUse = WinAuthenticationMedia.isForceNetUse(file.getAbsolutePath());
            if (!forceNetUse && file.exists()) {
                return;
            }
            boolean connected;
            String error = null;
            try {
                authMedia.setPath(file.getAbsolutePath());
                connected = authMedia.connect();
                if (!connected) {
                    error = authMedia.getLastErrorMessage();
                    if (error != null && !error.isEmpty()) {
                        error = error.replaceAll("[\\r\\n]+", " "); //dont allow a new line message
                    }

                }
            } catch (Exception e) {
                throw new MiddlewareIllegalArgumentException("Cannot access path using account " + helper.getAuthAccount().getAccountName(), e);
            }
            if (error != null) {
                throw new MiddlewareIllegalArgumentException(error);
            }
        }
    }

    /**
     * Locally, the authentication check runs first, so a network share can be connected before its
     * existence is tested. Remotely, the helper checks the path and its message chooses the
     * exception. A message containing Invalid directory becomes a not-directory error, any other
     * non-empty message is thrown as is, and no message gives a generic invalid-path error. The
     * method only ever returns true.
     */
    public boolean verifyPath(String path, boolean checkForDirectory) throws Exception {
        File file = createFileFromPath(path);
        if (isLocal()) {
            verifyLocalAuthPath(file);
            if (!file.exists()) {
                throw new MiddlewareIllegalArgumentException("Cannot access " + path + ": No such file or directory");
            }
            if (checkForDirectory && !file.isDirectory()) {
                throw new MiddlewareNotDirectoryException("Invalid directory " + path);
            }
        } else {
            if (!helper.verifyRemotePath(path, checkForDirectory)) {
                String message = helper.getMessage();
                if (message != null && !message.isEmpty()) {
                    if (message.contains("Invalid directory")) {
                        throw new MiddlewareNotDirectoryException("Invalid path " + path);
                    } else {
                        throw new MiddlewareIllegalArgumentException(message);
                    }
                } else {
                    throw new MiddlewareIllegalArgumentException("Invalid path " + path);
                }
            }
        }
        return true;
    }

    /**
     * Only the not-a-directory error becomes false; a missing path or an access failure still
     * propagates as an exception.
     */
    public boolean isDirectoryWithVerify(String path) throws Exception {
        try {
            verifyPath(path, true);
            return true;

        } catch (MiddlewareNotDirectoryException e) {
            return false;

        }
    }

    public FileInfo createDirectoryInfo(String path) throws Exception {
        File file = createFileFromPath(path);
        FileInfo info = convertFile(file);
        info.setDirectory(true);
        return info;
    }

    /**
     * Environment variables in the path are expanded before validatePath applies its local or
     * remote normalization.
     */
    protected File createFileFromPath(String path) {
        String tmpPath = ZalmerioUtil.replaceWithEnvVariables(path);
        tmpPath = validatePath(tmpPath);
        return new File(tmpPath);
    }

    /**
     * Returns the ancestors of the path from the root downward, without the path itself. For
     * example, /a/b/c.txt gives /, /a and /a/b, each marked as a directory. A path with no parent
     * gives an empty array.
     */
    public FileInfo[] createDirectoriesToRoot(String path) {
        File file = createFileFromPath(path);
        LinkedList<FileInfo> list = new LinkedList<FileInfo>();
        file = file.getParentFile();

        while (file != null) {
            FileInfo info = convertFile(file);
            info.setDirectory(true);
            list.addFirst(info);
            file = file.getParentFile();
        }

        return list.toArray(new FileInfo[0]);
    }

    /**
     * One trailing separator is dropped before the last segment is taken, so /var/log/app.log
     * gives app.log and /var/log/ gives log, while / is returned as is. Remote paths split only on
     * slashes. Local paths split at whichever of slash or backslash comes last, so C:\logs\a.txt
     * gives a.txt.
     */
    public String getFileNameFromPath(String path) {
        if ((path.length() > 1 && path.endsWith("/")) || path.endsWith("\\")) {
            path = path.substring(0, path.length() - 1);
        } else if (path.length() == 1 && path.endsWith("/")) {
            return path;
        }
        int slash;
        if (!isLocal()) {
            slash = path.lastIndexOf("/");
        } else {
            slash = Math.max(path.lastIndexOf("\\"), path.lastIndexOf("/"));
        }
        if (slash != -1) {
            path = path.substring(slash + 1);
        }
        return path;
    }

    /**
     * Remote paths get slashes in place of backslashes and stay relative; only local paths are
     * made absolute against the working directory.
     */
    public File getFileFromPath(String path) {
        path = updatePath(path);
        File f = new File(path);
        if (isLocal()) {
            f = f.getAbsoluteFile();
        }
        return f;
    }

    public String updatePath(String path) {
        if (!isLocal() && path != null) {
            path = path.replaceAll("\\\\", "/");
        }
        return path;
    }

    public boolean isExternalMedia() {
        return !isLocal() && helper != null && helper.isUseExternal();
    }

    public void setFileFilter(FileFilter fileFilter){
        this.fileFilter = fileFilter;
    }

    public FileFilter getFileFilter() {
        return fileFilter;
    }

    /**
     * Equality is decided by the account id and the traversal configuration alone, and null
     * matches null.
     */
    public boolean isEquals(String accountId, FileFilter filter,  String fileFilterConfig){
        if(!Objects.equals(accountId, getAccountId())){
            return false;
        }
        if(!Objects.equals(fileFilterConfig, getFileFilterConfig())){
            return false;
        }
        return true;
    }

    public void setDirectoryOnly(boolean directoryOnly) {
        this.directoryOnly = directoryOnly;
    }

    public boolean isDirectoryOnly() {
        return directoryOnly;
    }
}
