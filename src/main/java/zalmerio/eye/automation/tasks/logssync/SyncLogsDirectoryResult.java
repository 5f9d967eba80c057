/*
 * The outcome of syncing one folder of a directory walk.
 */
package zalmerio.eye.automation.tasks.logssync;

public class SyncLogsDirectoryResult {
}
