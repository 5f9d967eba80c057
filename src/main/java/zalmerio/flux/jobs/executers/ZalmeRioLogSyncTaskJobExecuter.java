/*
 * Finishes a log-sync task group. It takes the SyncLogsTask from the job details, runs its doFinal
 * step and deletes the task's force files. When the task asks for data cleaning, it hands a
 * repository cleaner to the shared cache thread pool. Unlike the runner executer, it leaves the
 * task in the job details, and dispose only clears the field without releasing anything.
 */
package zalmerio.flux.jobs.executers;

import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsRepositoryCleaner;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTaskJobWrapper;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.flux.migration.SyncLogTasksHelper;

public class ZalmeRioLogSyncTaskJobExecuter extends ZalmeRioQueueJobExecuter {

    public static final String LOG_SYNC_TASK_ATT = "logsyncTask";
    protected SyncLogsTask runner = null;

    @Override
    public ZalmeRioJobTaskResponse execute() throws Exception {

        SyncLogsTaskJobWrapper logsyncWrapper = (SyncLogsTaskJobWrapper) getDetailsData(LOG_SYNC_TASK_ATT);
        if (logsyncWrapper == null || logsyncWrapper.getTask() == null) {
            return new ZalmeRioJobTaskResponse(
                    ZalmeRioJobTaskResponse.FAILURE, "No log sync runner was supplied");
        }
        try {
            runner = logsyncWrapper.getTask();
            status.addStatus("Executing sync log group  " + getJob().getJobName());
            logsyncWrapper.getTask().doFinal();
            SyncLogTasksHelper.deleteAllForceFiles(runner);
            if (runner.isCleanData() ){
                // The cleaner runs asynchronously, so success is returned without waiting for
                // cleaning to finish, and the cleaner's failures never reach this response.
                Configuration.generalCacheThreadPool.submit(
                        SyncLogsRepositoryCleaner.builder().task(runner).build());
            }
            return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.SUCCESS);

        } catch (Throwable e) {
            log.error("Failed to execute log sync group task job " + (getJob() == null ? "" : getJob().getJobName()) + "(" + runner.getId() + ")", e);
            return new ZalmeRioJobTaskResponse(
                    ZalmeRioJobTaskResponse.FAILURE,
                    "Failed to execute log sync group  " + (getJob() == null ? "" : getJob().getJobName()) + "(" + runner.getId() + ")");
        } finally {
            dispose();
        }
    }

    /**
     * stop passes through to the task only while execute holds it; after dispose the field is null
     * and stop does nothing.
     */
    public synchronized void stop() throws Exception {
        if (runner != null)
            runner.stop();
    }

    public synchronized void dispose() throws Exception {
        if (runner != null) {
            runner = null;
        }
        runner = null;
    }

}
