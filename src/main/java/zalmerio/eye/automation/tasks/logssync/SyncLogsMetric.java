/*
 * Builds the attribute maps and sends the metric and event records for one directory sync run to
 * the shared MetricRecorder. Call init() after building so the run-wide attributes (task, app
 * tags, source node, job id and name, scope) are computed once, and only while metrics are
 * switched on globally. metricEvent and metricInfo then merge those shared attributes into any
 * per-call map, such as the per-file map from createAttributesForSyncLogsFileResult, before
 * recording. Times passed in are in milliseconds and are sent as nanoseconds.
 */
package zalmerio.eye.automation.tasks.logssync;

import static zalmerio.eye.automation.tasks.logssync.SyncLogsMetricsConstants.*;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.util.MetricRecorder;

@Data
@Builder
public class SyncLogsMetric{
    /**
     * Source of the request, settings, key and repository root; buildMetricAttributes and
     * createAttributesForSyncLogsFileResult read it without a null check on the directoryRunner
     * itself.
     */
    protected SyncLogsDirectoryRunner directoryRunner;
    protected String key = null;
    protected String taskId = null;
    protected String taskName = null;
    protected String remoteAccId;
    protected String remoteAccName;
    /**
     * Run-wide attributes shared by every recorded event and metric; null until init() runs with
     * metrics enabled.
     */
    protected Map<String, String> attributes;
    /**
     * Per-instance switch, recomputed only inside buildMetricAttributes from the request settings.
     */
    @Builder.Default
    protected boolean isEnabled = true;

    /**
     * Builds the attributes only once, so calling init() again keeps the first map and its job id.
     */
    public SyncLogsMetric init(){
        if(MetricRecorder.isMetricEnabled() && this.attributes == null){
            this.attributes = buildMetricAttributes();
        }
        return this;
    }
    /**
     * Both the global recorder switch and the per-instance flag must be true for anything to be
     * recorded.
     */
    protected boolean isEnabled() {
        return MetricRecorder.isMetricEnabled() && this.isEnabled;
    }

    public Map<String, String> buildMetricAttributes(){
        if(MetricRecorder.isMetricEnabled()) {
            // Stays true when there is no runner, request or settings; otherwise the
            // "flux.metrics.enabled" setting decides, with the current flag passed as the fallback
            // value.
            isEnabled = directoryRunner == null || directoryRunner.getRequest() == null
                    || directoryRunner.getRequest().getSettings() == null
                    || directoryRunner.getRequest().getSettings().getBoolean("flux.metrics.enabled", isEnabled);
            SynclogsDiretoryRequest request = this.directoryRunner.getRequest();
            SyncLogsDirectoryConfiguration config = request != null ? request.getConfig() : null;

            MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
            // App tags are looked up only when a task id exists; with none the attribute becomes
            // an empty string.
            HashSet<MetaData> appTags = this.taskId != null ? metaDataMgr.getMetaDatasByXplgObject("Task",this.taskId) : null;
            String appTagsString = appTags == null ? "" : appTags.stream().map(t -> t.getName()).collect(Collectors.joining(","));

            String directoryRunnerKey = directoryRunner.getDirectoryRunnerKey();
            String name = this.taskName == null ? getKey() : this.taskName+" "+directoryRunnerKey;
            // The current time makes each build unique, e.g. taskId "T1", runner key "dirA" and
            // 1000 ms give "T1_dirA_1000".
            String processId = (this.taskId != null ? this.taskId + "_" : "") + directoryRunnerKey + "_"+System.currentTimeMillis();
            String processName = this.taskName == null ? directoryRunnerKey : this.taskName+" "+directoryRunnerKey;

            // Explicit remote account values win; otherwise they come from the request, and null
            // becomes "".
            if(remoteAccId == null) {
                remoteAccId = request != null ? request.getRemoteAccountId() : null;
                if (remoteAccId == null) {
                    remoteAccId = "";
                }
            }
            if(remoteAccName == null) {
                remoteAccName = request != null ? request.getRemoteAccountName() : null;
                if (remoteAccName == null) {
                    remoteAccName = "";
                }
            }
            // Map.of rejects null values, which is why every entry is first replaced by "" when
            // missing; the result is immutable.
            Map<String, String> attributes = Map.of(
                        ATTR_NAME_TASK_NAME, getTaskName() != null ? getTaskName() : "",
                        ATTR_NAME_TASK_ID, getTaskId() != null ? getTaskId() : "",
                        ATTR_NAME_APP_TAGS, appTagsString,
                        ATTR_NAME_SOURCE_NODE_ID, remoteAccId,
                        ATTR_NAME_SOURCE_NODE_NAME, remoteAccName,
                        ATTR_NAME_JOB_ID, processId,
                        ATTR_NAME_JOB_NAME, processName,
                        ATTR_SCOPE, SCOPE_NAME
                    );
            return attributes;
        }
        return new HashMap<>();
    }
    /**
     * Returns a mutable HashMap so metricEvent or metricInfo can merge the shared attributes into
     * it.
     */
    public Map<String, String> createAttributesForSyncLogsFileResult(SyncLogsFileResult syncLogsFileResult){
        File repositoryRootDirectory = directoryRunner.getRepositoryRootDirectory();
        SynclogsDiretoryRequest request = directoryRunner.getRequest();
        SyncLogsFileMeta meta = syncLogsFileResult.getFileMeta();

        int type = syncLogsFileResult.getType();
        String state = getSyncFileTypeName(type);
        // An unset repository root is reported as an empty directory.
        String path = repositoryRootDirectory != null && repositoryRootDirectory.getPath() != null ? repositoryRootDirectory.getPath() : "";
        Map<String, String> attributes = new HashMap<>(Map.of(
                ATTR_NAME_DIRECTORY, path,
                ATTR_NAME_FILENAME, meta.getFileName(),
                ATTR_NAME_FILE_LENGTH, String.valueOf(meta.getLength()),
                ATTR_NAME_START_POS, String.valueOf(syncLogsFileResult.getStartPos()),
                ATTR_DATA_SYNC_FILE_STATE, state
        ));
        return attributes;
    }

    // maps a sync file result type code to its state name
    protected String getSyncFileTypeName(int type) {
        switch (type) {
            case 1:
                return "NEW";
            case 2:
                return "NOT CHANGE";
            case 3:
                return "UPDATE";
            case 4:
                return "DELETE";
            case 5:
                return "FAIL";
            case 6:
                return "CHANGE";
            case 7:
                return "CHECKSUM";
            case 8:
                return "COMPLETED";
            default:
                return "";
        }
    }

    public void metricEvent(String event, String eventName, Map<String, String> extraAttributes){
        if(isEnabled()) {
            // With no per-call map the shared map is sent as is; otherwise the shared entries are
            // copied into the caller's map, replacing any with the same key, so that map must be
            // mutable.
            if (extraAttributes == null) {
                extraAttributes = this.attributes;
            } else {
                if (this.attributes != null) {
                    extraAttributes.putAll(this.attributes);
                }
            }
            MetricRecorder.MetricEvent metricEvent = MetricRecorder.MetricEvent.builder()
                    .event(event)
                    .eventName(eventName)
                    .timeUnixNano(convertTimeToNano(System.currentTimeMillis()))
                    .attributes(extraAttributes)
                    .build();
            MetricRecorder.getInstance().logEvent(metricEvent);
        }
    }
    /**
     * startTime is in milliseconds and becomes the metric's start, while the end is taken as now.
     */
    public void metricInfo(String metric, long startTime, Number value, Map<String, String> extraAttributes){
        if(isEnabled()) {
            if (extraAttributes == null) {
                extraAttributes = this.attributes;
            } else {
                if (this.attributes != null) {
                    extraAttributes.putAll(this.attributes);
                }
            }
            MetricRecorder.MetricInfo info = MetricRecorder.MetricInfo.builder()
                    .metric(metric)
                    .startTimeUnixNano(convertTimeToNano(startTime))
                    .timeUnixNano(convertTimeToNano(System.currentTimeMillis()))
                    .value(value)
                    .attributes(extraAttributes)
                    .build();
            MetricRecorder.getInstance().logMetric(info);
        }
    }

    /**
     * Integer division drops the sub-millisecond part, e.g. 1,500,345,678 ns gives 1500 ms.
     */
    public long convertNanoToMillisconds(long time){
        return time / 1000000;
    }
    /**
     * For example time 1500 ms and nanoTime 2,345,678 give 1,500,000,000 + 345,678 =
     * 1,500,345,678.
     */
    public long convertTimeToNano(long time, long nanoTime){
        // milliseconds to nanoseconds, plus the sub-millisecond part of nanoTime
        return time * 1000000 + (nanoTime % 1000000);
    }
    /**
     * Passes zero as nanoTime, so the result is an exact multiple of one million.
     */
    public long convertTimeToNano(long time){
        return convertTimeToNano(time, 0);
    }
}
