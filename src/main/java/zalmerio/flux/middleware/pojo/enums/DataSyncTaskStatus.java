/*
 * Run status of a data-sync task in the tasks list.
 */
package zalmerio.flux.middleware.pojo.enums;

public enum DataSyncTaskStatus
{
	IDLE, RUNNING, ERROR
}
