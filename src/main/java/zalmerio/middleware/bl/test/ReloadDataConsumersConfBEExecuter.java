/*
 * Reads the data consumers' configuration (and, when asked, the graph styles) again. This
 * program holds neither, so there is nothing to read; the answer is empty.
 */
package zalmerio.middleware.bl.test;

import zalmerio.middleware.bl.commons.core.BEExecuter;

public class ReloadDataConsumersConfBEExecuter extends BEExecuter
{
	private final boolean includeStyles;

	public ReloadDataConsumersConfBEExecuter(boolean includeStyles)
	{
		this.includeStyles = includeStyles;
	}

	@Override
	protected Object executeProcess() throws Exception
	{
		log.info("Reload data consumers conf" + (includeStyles ? " and styles" : "") + ": the node holds none");
		return null;
	}
}
