/*
 * Resolves a node configuration's repository directory, filling in placeholders from its remote
 * account, and derives the node's cache directory from its key.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class SyncLogsHelper {

	/**
	 * Returns the configured directory unchanged unless it contains '$'. Otherwise the remote
	 * account is looked up in the address book, by id first and then by name, falling back to the
	 * config's own account object. Its name, id and host fill the source placeholders;
	 * source-target-base prefers the name and falls back to the id.
	 */
	public static String getUpdateRepositoryDirectory(SyncLogsNodeConfiguration config) {
		if (config == null || config.getRepositoryDirectory() == null) {
			return null;
		}

		String repositoryDirectory = config.getRepositoryDirectory();
		if (StringUtil.isEmpty(repositoryDirectory) || !repositoryDirectory.contains("$")) {
			return repositoryDirectory;
		}

		Map<String, String> map = new HashMap<String, String>();

		RemoteXplgAccount remoteAccount = config.getRemoteAccount();
		if (remoteAccount != null) {
			String accountId = remoteAccount.getId();
			String accountName = remoteAccount.getAccountName();
			AddressBook addressBook = AddressBook.getInstance();
			
			RemoteXplgAccount remoteAccountTmp = (RemoteXplgAccount) addressBook.getAccountById(accountId);
			if (remoteAccountTmp == null) {
				remoteAccountTmp = (RemoteXplgAccount) addressBook.getAccountByName(accountName);
			}

			if (remoteAccountTmp != null) {
				remoteAccount = remoteAccountTmp;
			}
		}

		if (remoteAccount != null) {
			map.put("source-target-base", StringUtil.isNotEmpty(remoteAccount.getAccountName())
					? remoteAccount.getAccountName() : remoteAccount.getId());
			map.put("source-id", (StringUtil.isNotEmpty(remoteAccount.getId()) ? remoteAccount.getId() : ""));
			map.put("source-name",
					(StringUtil.isNotEmpty(remoteAccount.getAccountName()) ? remoteAccount.getAccountName() : ""));
			map.put("source-host",
					(StringUtil.isNotEmpty(remoteAccount.getHostName()) ? remoteAccount.getHostName() : ""));
		}

		return ZalmerioUtil.replaceWithSystemPlaceholders(repositoryDirectory, map);
	}

	/**
	 * The key follows the same order as the runner's: explicit key, then the resolved repository
	 * directory with '/', '\', whitespace and ':' turned into '_', then "noderunner". For example,
	 * task "t1" with key "logs" gives ZALMERIO_ROOT_PATH + "platform/tasks/t1/logs".
	 */
	public static File getNodeCacheDirectory(String taskId, SyncLogsNodeConfiguration nodeConfig) {

		String key = null;
		if (nodeConfig.getKey() != null && nodeConfig.getKey().length() > 0) {
			key = nodeConfig.getKey();
		} else if (nodeConfig.getRepositoryDirectory() != null && nodeConfig.getRepositoryDirectory().length() > 0) {
			key = getUpdateRepositoryDirectory(nodeConfig);
			key = key.replaceAll("[/\\\\\\s:]", "_");
		} else {
			key = "noderunner";
		}
		File cacheDirectory = new File(Configuration.ZALMERIO_ROOT_PATH + "platform/tasks/" + taskId);
		cacheDirectory = new File(cacheDirectory, key);

		return cacheDirectory;
	}
}
