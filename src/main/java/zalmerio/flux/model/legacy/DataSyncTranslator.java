/*
 * A data sync in the terms of the log-sync task: the source account as a node (a remote node
 * account is read through that node; its files go to a folder named by the account), and the
 * repository.
 */
package zalmerio.flux.model.legacy;

import zalmerio.eye.automation.tasks.logssync.SyncLogsDirectoryConfiguration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsNodeConfiguration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsRepositoryConfiguration;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.flux.model.DataSync;

public class DataSyncTranslator {

	public static SyncLogsNodeConfiguration translateNode(DataSync dataSync, String sourceAccountId, String destinationAccountId) {
		SyncLogsNodeConfiguration node = new SyncLogsNodeConfiguration();
		node.setKey(dataSync.getPathId(sourceAccountId, destinationAccountId));
		Account source = AddressBook.getInstance().getAccountById(sourceAccountId);
		if (source instanceof RemoteXplgAccount)
			node.setRemoteAccount((RemoteXplgAccount) source);
		node.setRepositoryDirectory(source != null && source.getAccountName() != null ? source.getAccountName() : sourceAccountId);
		SyncLogsDirectoryConfiguration directory = new SyncLogsDirectoryConfiguration();
		directory.setSyncDirectory(dataSync.getDirectory());
		directory.setFilesToInclude(dataSync.getInclude());
		directory.setFilesToExclude(dataSync.getExclude());
		node.setSyncDirectoriesConfig(new SyncLogsDirectoryConfiguration[] { directory });
		return node;
	}

	public static SyncLogsRepositoryConfiguration translateRepository(DataSync dataSync) {
		SyncLogsRepositoryConfiguration repository = new SyncLogsRepositoryConfiguration();
		repository.setRepositoryDirectory(dataSync.getRepositoryDirectory());
		repository.setTimeToKeep(dataSync.getTimeToKeep());
		return repository;
	}
}
