/*
 * What a data sync job syncs: the data sync, its source and destination accounts, and the job.
 */
package zalmerio.flux.jobs.executers;

import java.io.Serializable;

import zalmerio.flux.model.DataSync;

public record DataSyncJobExecuterInfo(DataSync dataSync, String sourceAccountId, String destinationAccountId, String jobId) implements Serializable {
}
