/*
 * Runs a queued log-sync job whose ready-made SyncLogsNodeRunner arrives in the job details under
 * LOG_SYNC_RUNNER_ATT. The runner is taken out of the details, given the job status, executed and
 * then disposed of in every case. Failure is detected both from thrown errors and from the status
 * the runner updates while it runs.
 */
package zalmerio.flux.jobs.executers;

import zalmerio.eye.automation.tasks.logssync.SyncLogsNodeRunner;
import zalmerio.eye.automation.tasks.logssync.SyncLogsNodeRunnerJobWrapper;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.eye.util.StringUtil;

public class ZalmeRioLogSyncJobExecuter extends ZalmeRioQueueJobExecuter {

    public static final String LOG_SYNC_RUNNER_ATT = "logsyncRunner";
    protected SyncLogsNodeRunner runner = null;

    @Override
    public ZalmeRioJobTaskResponse execute() throws Exception {

        SyncLogsNodeRunnerJobWrapper logsyncWrapper = (SyncLogsNodeRunnerJobWrapper) getDetailsData(LOG_SYNC_RUNNER_ATT);
        if (logsyncWrapper == null || logsyncWrapper.getNodeRunner() == null) {
            return new ZalmeRioJobTaskResponse(
                    ZalmeRioJobTaskResponse.FAILURE, "No log sync runner was supplied");
        }

        try {
            runner = logsyncWrapper.getNodeRunner();
            // Removing the entry means the job details no longer reference the runner that this
            // executer will dispose of.
            removeFromDetailsData(LOG_SYNC_RUNNER_ATT);
            JobStatus status = getStatus();
            status.addStatus("Executing sync log " + getJob().getJobName());
            runner.setStatus(status);
            runner.execute();
            // The runner can report failure through the status without throwing. The status's
            // current text becomes the message when it is not empty; otherwise a generic message
            // names the job and the runner's unique key.
            if (status.isFailed()) {
                return new ZalmeRioJobTaskResponse(
                        ZalmeRioJobTaskResponse.FAILURE,StringUtil.isNotEmpty(status.getCurrentStatus())? status.getCurrentStatus() :
                        "Failed to execute log sync job "
                                + (getJob() == null ? "" : getJob().getJobName()) + "(" + runner.getUniqueKey() + ")");
            }
            return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.SUCCESS);

        } catch (Throwable e) {
            log.error("Failed to execute log sync job " + (getJob() == null ? "" : getJob().getJobName()) + "(" + runner.getUniqueKey() + ")", e);
            return new ZalmeRioJobTaskResponse(
                    ZalmeRioJobTaskResponse.FAILURE,
                    "Failed to execute log sync job " + (getJob() == null ? "" : getJob().getJobName()) + "(" + runner.getUniqueKey() + ")");
        } finally {
            dispose();
        }

    }

    public synchronized void stop() throws Exception {
        if (runner != null)
            runner.stop();
    }

    /**
     * A second call finds runner null and does nothing.
     */
    public synchronized void dispose() throws Exception {
        if (runner != null) {
            runner.dispose();
            runner = null;
        }
        runner = null;
    }

}
