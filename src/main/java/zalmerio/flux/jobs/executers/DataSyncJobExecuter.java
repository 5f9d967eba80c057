/*
 * Runs one queued data-sync job. It reads the job's DataSyncJobExecuterInfo from the job details
 * and translates the DataSync model for one source and destination account pair into node and
 * repository configurations. A SyncLogsNodeRunner is then driven with them. The runner is held in
 * a field so that stop, called separately while execute runs, can reach it, and execute always
 * disposes of it and clears the field when it ends.
 */
package zalmerio.flux.jobs.executers;

import java.io.File;

import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsNodeConfiguration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsNodeRunner;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.flux.model.DataSync;
import zalmerio.flux.model.legacy.DataSyncTranslator;
import zalmerio.middleware.bl.commons.core.ExecutionType;

public class DataSyncJobExecuter extends ZalmeRioQueueJobExecuter {

    /**
     * Key under which the job details hold the DataSyncJobExecuterInfo record that execute
     * requires.
     */
    public static final String DATA_SYNC_EXECUTER_JOB_INFO = "data-sync-executer-job-info";
    protected SyncLogsNodeRunner runner = null;

    @Override
    public ZalmeRioJobTaskResponse execute() throws Exception {
        var executerInfo = (DataSyncJobExecuterInfo) getDetailsData(DATA_SYNC_EXECUTER_JOB_INFO);
        ExecutionType executionType = getJobDetails().getExecutionType();
        DataSync dataSync = executerInfo.dataSync();
        String taskId = dataSync.getPathId(executerInfo.sourceAccountId(), executerInfo.destinationAccountId());
        SyncLogsNodeConfiguration config = DataSyncTranslator.translateNode(dataSync, executerInfo.sourceAccountId(), executerInfo.destinationAccountId());
        config.setExecutionType(executionType);
        var repositoryConfig = DataSyncTranslator.translateRepository(dataSync);
        runner = new SyncLogsNodeRunner();
        runner.setConfig(config);
        runner.setRepositoryConfig(repositoryConfig);
        // The cache directory is named by the path id, so each source and destination pair of one
        // sync gets its own folder under platform/tasks.
        File cacheDir = new File(Configuration.ZALMERIO_ROOT_PATH + "platform/tasks/" + taskId);
        runner.setCacheDirectory(cacheDir);
        runner.setJobId(executerInfo.jobId());
        try {
            status.addStatus("Executing sync log " + getJob().getJobName());
            runner.setJobName(getJob().getJobName());
            runner.setStatus(getStatus());
            runner.execute();
            // A FAILURE response carries a message.
            return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.SUCCESS);

        } catch (Throwable e) {
            String msg = String.format("Failed to execute log sync job %s (%s)",
                    getJob() == null ? "" : getJob().getJobName(), runner.getUniqueKey());
            log.error(msg, e);
            return new ZalmeRioJobTaskResponse(
                    ZalmeRioJobTaskResponse.FAILURE, msg);
        } finally {
            dispose();
        }
    }

    public synchronized void stop() throws Exception {
        if (runner != null)
            runner.stop();
    }

    public synchronized void dispose() throws Exception {
        if (runner != null) {
            runner.dispose();
            runner = null;
        }
    }

}
