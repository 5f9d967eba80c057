/*
 * Sets up all dashboard gadgets again. This program holds no gadgets, so there is nothing to set
 * up; the answer is empty.
 */
package zalmerio.middleware.bl.test;

import zalmerio.middleware.bl.commons.core.BEExecuter;

public class InitAllGadgetsBEExecuter extends BEExecuter
{
	@Override
	protected Object executeProcess() throws Exception
	{
		log.info("Init all gadgets: the node holds no gadgets");
		return null;
	}
}
