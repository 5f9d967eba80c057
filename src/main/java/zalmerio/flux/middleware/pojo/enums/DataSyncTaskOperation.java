/*
 * Operations forced on data-sync tasks at their next run: sync all data again, update the
 * checksums of mismatching files, reconstruct the configuration (full scan).
 */
package zalmerio.flux.middleware.pojo.enums;

public enum DataSyncTaskOperation
{
	FORCE_DATA_SYNC_ALL, FORCE_DATA_SYNC_CHECKSUM_MISMATCH, RECONSTRUCT_CONFIGURATION
}
