/*
 * Helps manage SyncLogs tasks: it builds a task from servlet request parameters, saves it with a
 * schedule and node assignment, and marks or cleans task data. saveTask calls createLogSyncTask
 * and then registers the result with the XpoTaskManager singleton and writes an audit entry. The
 * cache directory of each task holds empty marker files named fullscan, recreateData,
 * checksumUpdate and cleanData. The write methods create these files, and deleteAllForceFiles
 * removes the ones whose matching task flag is set. deleteSyncLogsOldFiles uses the cleanData
 * marker for remote repositories and cleans local repositories directly.
 */
package zalmerio.flux.migration;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.automation.tasks.logssync.LogsRepositoryScanConfiguration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsConfiguration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsRepositoryCleaner;
import zalmerio.eye.automation.tasks.logssync.SyncLogsRepositoryConfiguration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTaskFilter;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.SchedulerHelper;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.util.FileUtil;

public class SyncLogTasksHelper {
    /**
     * Shared logger, also used by deleteAllForceFiles through the class name.
     */
    public static final Logger log = Logger.getLogger(SyncLogTasksHelper.class);
    /**
     * Returns null as soon as validation adds errors, so callers must check errModel as well as
     * the result; errModel must be non-null here because addError is called on it without a check.
     * generateTaskId decides whether a brand-new task with no id gets a time-based one or keeps a
     * null id.
     */
    public static SyncLogsTask createLogSyncTask(HttpServletRequest request, ErrorModel errModel,boolean generateTaskId) {
        String suffix = request.getParameter("suffix");
        // suffix and prefix default to empty, so a form without them reads plain names; with
        // suffix "_2" the name comes from "name_2", and with prefix "a_" the file path comes from
        // "a_fullPath_1".
        if (suffix == null) {
            suffix = "";
        }
        String prefix = request.getParameter("prefix");
        if (prefix == null) {
            prefix = "";
        }

        String globalTaskStr = request.getParameter("global");

        // A missing "global" parameter counts as true; only the exact string "true" or absence
        // gives a global task, so "TRUE" or "yes" makes it non-global.
        boolean globalTask = globalTaskStr == null || globalTaskStr.equals("true"); // by default the task
        // is global

        String taskId = request.getParameter("taskId" + suffix);
        String name = request.getParameter("name" + suffix);
        String description = request.getParameter("description" + suffix);

        // Only the first path field (fullPath_1) is read, and it becomes the configuration file
        // path of the task.
        String confFilePath = request.getParameter(prefix + "fullPath_1");

        String createConfigurationStr = request.getParameter(prefix + "createConfiguration");
        boolean createConfiguration = createConfigurationStr != null && createConfigurationStr.equals("true");

        String parentModuleId = request.getParameter("MODULE_ID");
        String parentApplication = request.getParameter("parentApplication");
        // One trailing '#' is stripped, e.g. "app#" becomes "app"; "app##" becomes "app#".
        if (parentApplication != null && parentApplication.endsWith("#")) {
            parentApplication = parentApplication.substring(0, parentApplication.length() - 1);
        }

        if (name == null || name.equals("")) {
            errModel.addError("Name was not supplied");
        }

        if (confFilePath == null || confFilePath.equals("")) {
            errModel.addError("Configurtion file was not supplied");
        }

        // Both checks run before this return, so a request missing both the name and the file
        // reports two errors at once.
        if (errModel.getErrorCount() != 0) {
            return null;
        }

        SyncLogsTask task = null;

        // An existing task is reused only for global tasks with a non-empty id; otherwise, or when
        // the id is unknown, a new task is created below.
        if (globalTask && taskId != null && taskId.length() > 0) {
            XpoTaskManager taskmgr = XpoTaskManager.getInstance();
            task = (SyncLogsTask) taskmgr.getXpoTaskById(taskId);
        }

        if (task == null) {
            task = new SyncLogsTask();

            // A supplied id that matched no task is kept as the id of the new task. Only when no
            // id was supplied and generateTaskId is true does it become the current epoch
            // milliseconds, e.g. "1700000000000".
            if (taskId == null || taskId.length() == 0) {
                if (generateTaskId) {
                    taskId = String.valueOf(System.currentTimeMillis());
                }
            }
            task.setId(taskId);

        }

        // These setters run for both reused and new tasks, so editing replaces name, description
        // and file path. A null description from the request overwrites the previous one.
        task.setName(name);
        task.setDescription(description);
        task.setSyncLogsConfigurationFilePath(confFilePath);

        // A fresh scan configuration always replaces any earlier one, taking its scan flag from
        // createConfiguration, which is true only for the exact string "true".
        LogsRepositoryScanConfiguration logsRepositoryScanConf = new LogsRepositoryScanConfiguration();
        logsRepositoryScanConf.setScanLogs(createConfiguration);
        logsRepositoryScanConf.setParentModuleId(parentModuleId);
        logsRepositoryScanConf.setParentApplication(parentApplication);

        task.setLogsRepositoryScanConfig(logsRepositoryScanConf);

        return task;
    }
    
    /**
     * taskType must be present, since equals is called on it directly. The method returns the
     * request's unsuffixed "taskId" on any failure, and the saved task's id on success.
     */
    public static String saveTask(HttpServletRequest request, ErrorModel errModel) {
        UserContext userContext = UserEnvironment.getUserContext(request);

        String taskId = request.getParameter("taskId");
        String taskType = request.getParameter("taskType");

        String suffix = request.getParameter("suffix");
        if (suffix == null) {
            suffix = "";
        }
        String schedulerSuffix = request.getParameter("schedulerSuffix");
        if(schedulerSuffix == null) {
            schedulerSuffix = "";
        }
        XpoTask task = null;
        // Only "syncLogs" produces a task, and it is built without generating an id; any other
        // type leaves task null and returns early below.
        if (taskType.equals("syncLogs")) {
            task = createLogSyncTask(request, errModel, false);
        }
        // The null check on errModel guards the error count only; createLogSyncTask itself has
        // already dereferenced errModel by this point.
        if (task == null || (errModel != null && errModel.getErrorCount() > 0)) {
            return taskId;
        }

        // The schedule is read from parameters carrying schedulerSuffix, which is separate from
        // the task suffix, so the two forms can be named independently.
        XpoScheduledOperation schedOp = SchedulerHelper.createScheduledOperation(request, schedulerSuffix, errModel, true);
        if (errModel != null && errModel.getErrorCount() > 0) {
            return taskId;
        }
        task.setSchedOp(schedOp);
        task.setMasterOnly(true);

        String assignedNode = request.getParameter("assignedNode");
        if (assignedNode != null) {
            // "xplgCurrentMaster" clears the assignment. Another node name is applied, and the
            // schedule marked multi-processor, only when Configuration accepts it as a master or
            // processor. A rejected or absent name leaves whatever node a reused task already had.
            if (assignedNode.equals("xplgCurrentMaster")) {
                task.setAssignedNode(null);
            } else if (Configuration.getInstance().isAllowedMasterOrProcessor(assignedNode, true)) {
                task.setAssignedNode(assignedNode);
                if (schedOp != null) {
                    schedOp.setMultiProcessor(true);
                }
            }
        }

        // Registration happens only after validation, scheduling and node assignment have all
        // completed.
        XpoTaskManager taskmgr = XpoTaskManager.getInstance();
        taskmgr.addXpoTask(task, userContext);

        // The audit entry is written after the task is added and names the task type and task
        // name.
        AuditManager.getInstance().write(10, userContext, "CHANGE", "task added/edited",
                "TASKS", taskType + " task added/edited " + task.getName());

        return task.getId();
    }
    
    
    /**
     * Cleans the repositories of all SyncLogs tasks; for remote repositories a clean data
     * file is written to the task cache directory instead
     */
    public static void deleteSyncLogsOldFiles() {
        XpoTaskManager xpoTaskManager = XpoTaskManager.getInstance();

        List syncLogsTasks = xpoTaskManager.getXpoTasksByFilter(new SyncLogsTaskFilter(), null);

        // A null or empty task list means nothing to clean; the raw List is cast to SyncLogsTask
        // element by element.
        if (syncLogsTasks != null && syncLogsTasks.size() > 0) {
            SyncLogsTask task = null;
            SyncLogsConfiguration config = null;
            SyncLogsRepositoryConfiguration repositoryConfig = null;
            for (int i = 0; i < syncLogsTasks.size(); i++) {
                task = (SyncLogsTask) syncLogsTasks.get(i);
                config = task.loadSyncLogsConfiguration();
                if (config != null) {
                    repositoryConfig = config.getRepositoryConfig();
                    if (repositoryConfig != null) {
                        // Check if the repository is a remote repository
                        if(repositoryConfig.getRemoteAccount() != null) {
                            // A remote repository is not cleaned here; a "cleanData" marker is
                            // left in the task cache directory. Tasks without a configuration or
                            // repository configuration are skipped entirely.
                            SyncLogTasksHelper.writeSyncLogsTaskFileByType(task.getId(),"cleanData");
                        }else {
                            // Local repositories are cleaned immediately and synchronously for
                            // each task in turn.
                            SyncLogsRepositoryCleaner.builder()
                                    .task(task)
                                    .build()
                                    .clean();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true when the "fullscan" marker already exists or is created now (with the cache
     * directory of a task that never ran). A failed write is logged and false is returned. An
     * unknown id or a non-SyncLogs task also yields false, each with its own log line.
     */
    public static boolean writeSyncLogsTaskFullScanFile(String id) {
        XpoTask xpoTask = XpoTaskManager.getInstance().getXpoTaskById(id);
        if (xpoTask instanceof SyncLogsTask) {
            File fullScan = new File(((SyncLogsTask) xpoTask).getCacheDir(), "fullscan");
            try {
                fullScan.getParentFile().mkdirs();
                return fullScan.exists() || fullScan.createNewFile();
            } catch (IOException e) {
                log.error("Failed to create full scan file for sync logs task " + xpoTask.getName() + " " + "(" + xpoTask.getId() + ")", e);
            }
        } else if (xpoTask == null) {
            log.error("No task found for id " + id);
        } else {
            log.error("Task with id " + id + " is not a SyncLogs task");
        }
        return false;
    }
    public static boolean writeSyncLogsTaskRecreateDataFile(String id) {
        XpoTask xpoTask = XpoTaskManager.getInstance().getXpoTaskById(id);
        if (xpoTask instanceof SyncLogsTask) {
            File recreateData = new File(((SyncLogsTask) xpoTask).getCacheDir(), "recreateData");
            try {
                // The cache directory is created first when missing, so a task whose directory
                // does not exist yet can still get the marker.
                if(!recreateData.getParentFile().exists()){
                    recreateData.getParentFile().mkdirs();
                }
                return recreateData.exists() || recreateData.createNewFile();
            } catch (IOException e) {
                log.error("Failed to create recreate data file for sync logs task " + xpoTask.getName() + " " + "(" + xpoTask.getId() + ")", e);
            }
        } else if (xpoTask == null) {
            log.error("No task found for id " + id);
        } else {
            log.error("Task with id " + id + " is not a SyncLogs task");
        }
        return false;
    }

    /**
     * Write a file to the SyncLogs task cache directory
     * @param id the task id
     * @param type the file name
     * @return true if the file exists or was created
     */
    private static boolean writeSyncLogsTaskFileByType(String id, String type) {
        // Generic form of the marker writers: type is used directly as the file name inside the
        // task cache directory, and missing parent directories are created.
        XpoTask xpoTask = XpoTaskManager.getInstance().getXpoTaskById(id);
        if (xpoTask instanceof SyncLogsTask) {
            File dataFile = new File(((SyncLogsTask) xpoTask).getCacheDir(), type);
            try {
                if(!dataFile.getParentFile().exists()){
                    dataFile.getParentFile().mkdirs();
                }
                return dataFile.exists() || dataFile.createNewFile();
            } catch (IOException e) {
                log.error("Failed to create "+type+" data file for sync logs task " + xpoTask.getName() + " " + "(" + xpoTask.getId() + ")", e);
            }
        } else if (xpoTask == null) {
            log.error("No task found for id " + id);
        } else {
            log.error("Task with id " + id + " is not a SyncLogs task");
        }
        return false;
    }

    /**
     * Same contract as writeSyncLogsTaskFullScanFile but for the "checksumUpdate" marker.
     */
    public static boolean writeSyncLogsTaskChecksumUpdateFile(String id){
        XpoTask xpoTask = XpoTaskManager.getInstance().getXpoTaskById(id);
        if (xpoTask instanceof SyncLogsTask) {
            File checksumUpdateFile = new File(((SyncLogsTask) xpoTask).getCacheDir(), "checksumUpdate");
            try {
                checksumUpdateFile.getParentFile().mkdirs();
                return checksumUpdateFile.exists() || checksumUpdateFile.createNewFile();
            } catch (IOException e) {
                log.error("Failed to create checksum update file for sync logs task " + xpoTask.getName() + " " + "(" + xpoTask.getId() + ")", e);
            }
        } else if (xpoTask == null) {
            log.error("No task found for id " + id);
        } else {
            log.error("Task with id " + id + " is not a SyncLogs task");
        }
        return false;
    }

    /**
     * Each marker is deleted only when the task reports the matching flag, so a marker whose flag
     * is false stays in place. A failed delete is logged and the remaining markers are still
     * handled.
     */
    public static void deleteAllForceFiles(SyncLogsTask task){
        File taskDir = task.getCacheDir();
        File fullScanFile = new File(taskDir,"fullscan");
        // The file names here must stay identical to those used by the write methods, or set
        // markers would never be removed.
        if(task.isDoFullScan()) {
            try {
                FileUtil.deleteFile(fullScanFile);
            } catch (IOException e) {
                SyncLogTasksHelper.log.error("Failed to delete file " + fullScanFile, e);
            }
        }
        File recreateDataFile = new File(taskDir,"recreateData");
        if(task.isRecreateData()) {
            try {
                FileUtil.deleteFile(recreateDataFile);
            } catch (IOException e) {
                SyncLogTasksHelper.log.error("Failed to delete file " + recreateDataFile, e);
            }
        }
        File checksumUpdateFile = new File(taskDir,"checksumUpdate");
        if(task.isChecksumUpdate()) {
            try {
                FileUtil.deleteFile(checksumUpdateFile);
            } catch (IOException e) {
                SyncLogTasksHelper.log.error("Failed to delete file " + checksumUpdateFile, e);
            }
        }

        File cleanDataFile = new File(taskDir,"cleanData");
        if(task.isCleanData()) {
            try {
                FileUtil.deleteFile(cleanDataFile);
            } catch (IOException e) {
                SyncLogTasksHelper.log.error("Failed to delete file " + cleanDataFile, e);
            }
        }
    }
}
