/*
 * An open log of the node's own logs (as opposed to merged or proxied views).
 */
package zalmerio.eye;

import zalmerio.eye.data.source.LinearDataBuilder;

public class LogBrowsingManager extends LinearBrowsingManager {
	public LogBrowsingManager(String id, String name, String type, LinearDataBuilder linearDataBuilder) {
		super(id, name, type, linearDataBuilder);
	}
}
