/*
 * Removes old synchronized log data from each node's folder under the shared repository directory
 * and marks each node for a full rescan. clean loads the task's sync configuration and turns the
 * repository time-to-keep into a cutoff timestamp. For every node it then deletes children older
 * than the cutoff, deletes the node folder itself once it has been empty past a grace period, and
 * creates a fullscan file in the node's cache folder. run only calls clean, and task must be set
 * through the builder or constructor before it runs.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.File;
import java.io.IOException;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileUtil;

@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SyncLogsRepositoryCleaner implements Runnable {

    protected static Logger log = Logger.getLogger(SyncLogsRepositoryCleaner.class);

    protected SyncLogsTask task;

    public void clean() {
        try {
            long now = System.currentTimeMillis();
            // Grace period in milliseconds for an empty node folder, one hour by default. It is
            // compared with the folder's last-modified time, not with timeToKeep.
            long emptyFolderTimeToKeep = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("tasks.logssync.maintenance.emptyFolderTimeToKeep", 3600000L);

            SyncLogsConfiguration config = task.loadSyncLogsConfiguration();
            if (config != null) {
                SyncLogsRepositoryConfiguration repositoryConfig = config.getRepositoryConfig();
                if (repositoryConfig != null) {
                    String repositoryDirectory = repositoryConfig.getRepositoryDirectory();
                    String timeToKeep = repositoryConfig.getTimeToKeep();
                    // Both the repository directory and timeToKeep must be non-blank, otherwise
                    // nothing is cleaned and no marker is written.
                    if (repositoryDirectory != null && repositoryDirectory.trim().length() > 0 && timeToKeep != null && timeToKeep.trim().length() > 0) {
                        File repositoryDir = new File(repositoryDirectory).getAbsoluteFile();
                        long interval = -1;

                        int timeToKeepNumber = -1;
                        try {
                            // A bare number is read as days, so "7" becomes "7d" for DateUtil.
                            // Text that is not an integer, or a number of zero or less, goes to
                            // DateUtil as written.
                            timeToKeepNumber = Integer.parseInt(timeToKeep);
                        }
                        catch (Throwable e) {
                        }
                        if (timeToKeepNumber > 0) {
                            interval = DateUtil.getDescriptiveTimeInterval(timeToKeepNumber + "d");
                        }
                        else {
                            interval = DateUtil.getDescriptiveTimeInterval(timeToKeep);
                        }

                        // Only a positive interval gives a cutoff. For example, if DateUtil
                        // returns 86,400,000 for one day, children older than now minus 86,400,000
                        // ms are removed.
                        if (interval > 0) {
                            long timestamp = now - interval;
                            List<SyncLogsNodeConfiguration> nodesConfig = config.getNodesConfig();
                            if (nodesConfig != null && nodesConfig.size() > 0) {
                                SyncLogsNodeConfiguration nodeConfig = null;
                                String nodeRepositoryDirectory = null;
                                File nodeRepositoryDir = null;
                                for (int j = 0; j < nodesConfig.size(); j++) {
                                    nodeConfig = nodesConfig.get(j);
                                    // This is the same name that getNodeCacheDirectory falls back
                                    // to, resolved against the repository directory. Nodes without
                                    // a name are skipped, including their fullscan marker.
                                    nodeRepositoryDirectory = SyncLogsHelper.getUpdateRepositoryDirectory(nodeConfig);
                                    if (nodeRepositoryDirectory != null && nodeRepositoryDirectory.trim().length() > 0) {
                                        nodeRepositoryDir = new File(repositoryDir, nodeRepositoryDirectory);
                                        if (nodeRepositoryDir.exists()) {
                                            FileUtil.deleteChildrenByTimestamp(nodeRepositoryDir, timestamp, false, false);
                                            File[] filesToDelete = nodeRepositoryDir.listFiles();
                                            // listFiles returns null if the path is not a readable
                                            // directory, and that counts as empty here.
                                            if ((filesToDelete == null || filesToDelete.length == 0) && (now - nodeRepositoryDir.lastModified()) > emptyFolderTimeToKeep) {
                                                try {
                                                    // A failed delete is ignored so the remaining nodes
                                                    // are still processed.
                                                    FileUtil.deleteFile(nodeRepositoryDir);
                                                }
                                                catch (IOException e) {
                                                }
                                            }
                                        }
                                        File nodeCacheDirectory = getNodeCacheDirectory(task.getId(), nodeConfig).getAbsoluteFile();
                                        if (nodeCacheDirectory.exists()) {
                                            // The marker is created only if the cache folder
                                            // already exists. createNewFile does nothing if the
                                            // file is already there.
                                            File fullScanFile = new File(nodeCacheDirectory, "fullscan");
                                            try {
                                                fullScanFile.createNewFile();
                                            }
                                            catch (IOException e) {
                                                log.error("Failed to create file " + fullScanFile, e);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            log.error("Failed to clean logs repository", e);
        }
    }

    /**
     * Picks the cache folder name in this order: the node key, then the node repository directory
     * with slashes, backslashes, whitespace and colons turned into underscores (so "logs/node 1"
     * becomes "logs_node_1"), then "noderunner". The root path is joined by plain string
     * concatenation, so it must end with a separator.
     */
    protected static File getNodeCacheDirectory(String taskId, SyncLogsNodeConfiguration nodeConfig) {
        String key = null;
        if (nodeConfig.getKey() != null && nodeConfig.getKey().length() > 0) {
            key = nodeConfig.getKey();
        }
        else if (nodeConfig.getRepositoryDirectory() != null && nodeConfig.getRepositoryDirectory().length() > 0) {
            key = SyncLogsHelper.getUpdateRepositoryDirectory(nodeConfig);
            key = key.replaceAll("[/\\\\\\s:]", "_");
        }
        else {
            key = "noderunner";
        }
        File cacheDirectory = new File(Configuration.ZALMERIO_ROOT_PATH + "platform/tasks/" + taskId);
        return new File(cacheDirectory, key);
    }

    @Override
    public void run() {
        clean();
    }

}
