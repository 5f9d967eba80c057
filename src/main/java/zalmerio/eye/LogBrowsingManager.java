/*
 * An open log as the site hands it out by id: one of the node's own logs, or a merged or proxied
 * view (subclasses).
 */
package zalmerio.eye;

import zalmerio.eye.data.source.LinearDataBuilder;

public class LogBrowsingManager extends LinearBrowsingManager {
	public LogBrowsingManager(String id, String name, String type, LinearDataBuilder linearDataBuilder) {
		super(id, name, type, linearDataBuilder);
	}
}
