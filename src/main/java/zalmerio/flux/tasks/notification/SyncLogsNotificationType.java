/*
 * The events of a log sync that notifications are sent for: a synced file is completed.
 */
package zalmerio.flux.tasks.notification;

public enum SyncLogsNotificationType {
	FILE_COMPLETED
}
