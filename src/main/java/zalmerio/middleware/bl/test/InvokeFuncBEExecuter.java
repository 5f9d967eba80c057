/*
 * A test call of a function. The route names no function and this program registers none to
 * call, so nothing is invoked; the answer is empty.
 */
package zalmerio.middleware.bl.test;

import zalmerio.middleware.bl.commons.core.BEExecuter;

public class InvokeFuncBEExecuter extends BEExecuter
{
	@Override
	protected Object executeProcess() throws Exception
	{
		log.info("Invoke func: no function to invoke");
		return null;
	}
}
