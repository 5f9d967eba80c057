/*
 * Reading settings of the default indexer: the longest time span (ms) one index block (document)
 * may cover.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.io;

import zalmerio.config.Configuration;

public class ZalmerioSimpleCharStream {
	public static long MAX_BLOCK_TIMESPAN = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("index.adapters.defaultadapter.maxBlockTimespan", 3600000L);
}
