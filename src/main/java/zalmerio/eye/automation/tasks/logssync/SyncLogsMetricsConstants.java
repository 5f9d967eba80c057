/*
 * Names the scopes, metric names, event and audit names and attribute keys used when recording
 * data-sync telemetry. As interface fields they are implicitly public static final, and
 * SyncLogsMetric imports them statically. Some are used as attribute keys and some are fixed
 * values placed in those attributes.
 */
package zalmerio.eye.automation.tasks.logssync;

public interface SyncLogsMetricsConstants {
    /**
     * Value stored under ATTR_SCOPE in every run-wide attribute map built by SyncLogsMetric.
     */
    String SCOPE_NAME = "xplg.flux.data-sync";
    /**
     * Separate scope from SCOPE_NAME, so records sent under it can be told apart from per-run
     * data-sync records.
     */
    String ADMIN_SCOPE_NAME = "xplg.flux.data-sync.admin";

    /**
     * Names for data volume counted while a sync runs, split into received chunks, compressed and
     * uncompressed bytes and source and destination file bytes.
     */
    String METRIC_SYSTEM_IO_CHUNKS_RECEIVED = "system.io.chunks.received";
    String METRIC_SYSTEM_IO_BYTES_RECEIVED_COMPRESSED = "system.io.bytes.received.compressed";
    String METRIC_SYSTEM_IO_BYTES_RECEIVED_UNCOMPRESSED = "system.io.bytes.received.uncompressed";
    String METRIC_FILESYSTEM_BYTES_SOURCE = "filesystem.bytes.source";
    String METRIC_FILESYSTEM_BYTES_DESTINATION = "filesystem.bytes.destination";

    /**
     * Names for system-wide counts, storage limit and usage, and disk and network byte totals.
     */
    String METRIC_SYSTEM_JOBS_RUNNING_COUNT = "system.jobs.running.count";
    String METRIC_SYSTEM_JOBS_CONFIGURED_COUNT = "system.jobs.configured.count";
    String METRIC_SYSTEM_NODES_SOURCE_COUNT = "system.nodes.source.count";
    String METRIC_SYSTEM_NODES_DESTINATION_COUNT = "system.nodes.destination.count";
    String METRIC_SYSTEM_SOURCE_DIRECTORIES = "system.directories.source.count";
    String METRIC_SYSTEM_FILESYSTEM_BYTES_LIMIT = "system.filesystem.bytes.limit";
    String METRIC_SYSTEM_FILESYSTEM_BYTES_USAGE = "system.filesystem.bytes.usage";
    String METRIC_SYSTEM_IO_BYTES_WRITE = "system.io.bytes.write";
    String METRIC_SYSTEM_IO_BYTES_READ = "system.io.bytes.read";
    String METRIC_SYSTEM_NETWORK_BYTES_READ = "system.network.bytes.read";
    String METRIC_SYSTEM_NETWORK_BYTES_WRITE = "system.network.bytes.write";

    /**
     * Names for duration metrics, which metricInfo sends with a start time and an end time.
     */
    String METRIC_PROCESS_TIME = "process.time";
    String METRIC_PROCESS_WAIT_TIME = "process.wait.time";
    String METRIC_SYSTEM_IO_READ_TIME = "system.io.read.cpu.time";
    String METRIC_SYSTEM_IO_WRITE_TIME = "system.io.write.cpu.time";
    String METRIC_SYSTEM_NETWORK_READ_TIME = "system.network.read.cpu.time";
    String METRIC_SYSTEM_NETWORK_WRITE_TIME = "system.network.write.cpu.time";
    String METRIC_QUEUE_WAIT_TIME = "queue.wait.time";


    String UNIT_BYTES = "bytes";

    /**
     * Event names for the start and end of a sync and for per-file and read states.
     */
    String EVENT_DATA_SYNC_START = "event.data-sync.start";
    String EVENT_DATA_SYNC_END = "event.data-sync.end";
    String EVENT_DATA_SYNC_FILE_STATE = "event.data-sync.file";
    String EVENT_DATA_SYNC_READ_STATE = "event.data-sync.read";

    String DATA_SYNC_ADMIN_SPAN = "span.data-sync-admin";

    /**
     * Audit event names kept apart from the ordinary event names above.
     */
    String AUDIT_DATA_SYNC_CHANGE = "audit.data-sync.change";
    String AUDIT_DATA_SYNC_DELETE = "audit.data-sync.delete";

    /**
     * Attribute keys; these strings appear as keys in the attribute maps attached to each record.
     */
    String ATTR_SCOPE = "scope";
    String ATTR_NAME_SOURCE_NODE_ID = "nodes.source.id";
    String ATTR_NAME_SOURCE_NODE_NAME = "nodes.source.name";
    String ATTR_NAME_DESTINATION_NODE_ID = "nodes.destination.id";
    String ATTR_NAME_DESTINATION_NODE_NAME = "nodes.destination.name";
    String ATTR_NAME_NODE_ID = "node.id";
    String ATTR_NAME_NODE_NAME = "node.name";
    String ATTR_NAME_FILE_STORE = "file_store";
    String ATTR_PROFILE = "profile";
    String ATTR_NAME_JOB_ID = "job.id";
    String ATTR_NAME_JOB_NAME = "job.name";
    String ATTR_NAME_JOB_TYPE = "job.type";
    String ATTR_NAME_DATA_SYNC_ID = "data-sync.id";
    String ATTR_NAME_DATA_SYNC_NAME = "data-sync.name";
    String ATTR_NAME_TASK_ID = "task.id";
    String ATTR_NAME_TASK_NAME = "task.name";
    String ATTR_NAME_EXECUTION_TYPE = "execution.type";
    String ATTR_NAME_TASK_ERROR = "error";
    String ATTR_NAME_TASK_ERROR_DESC = "error-description";
    String ATTR_NAME_APP_TAGS = "appTags";
    String ATTR_NAME_ROLE = "role";
    /**
     * Values meant for the ATTR_NAME_ROLE key rather than keys of their own.
     */
    String ATTR_NAME_ROLE_SOURCE = "source";
    String ATTR_NAME_ROLE_DESTINATION = "destination";
    String ATTR_NAME_FILE_LENGTH = "file_length";
    String ATTR_NAME_START_POS = "start_pos";
    String ATTR_NAME_READ_POS = "read_pos";
    String ATTR_NAME_DIRECTORY = "directory";
    String ATTR_NAME_FILENAME = "filename";
    String ATTR_SUMMARY = "summary";

    String ATTR_NAME_USERNAME = "username";
    String ATTR_PROCESS_THREAD = "process.thread";
    String ATTR_MESSAGE_SESSION_ID = "message.session.id";
    /**
     * Key whose value is the state name from SyncLogsMetric.getSyncFileTypeName, or "" for an
     * unknown type code.
     */
    String ATTR_DATA_SYNC_FILE_STATE = "data-sync.file.state";
    String ATTR_PROCESS_SUMMARY = "process.summary";

    /**
     * Marked deprecated, so the compiler warns on each use.
     */
    @Deprecated
    String ATTR_CURRENT_NODE = "localhost";

    @Deprecated
    String dummyProfile = "dummy-profile";


}
