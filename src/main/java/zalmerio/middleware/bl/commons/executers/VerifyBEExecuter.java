/*
 * An executer that checks something and answers true, or false (logged with the details of
 * what was checked); a failure with a reason is thrown.
 */
package zalmerio.middleware.bl.commons.executers;

import zalmerio.middleware.bl.commons.core.BEExecuter;

public abstract class VerifyBEExecuter extends BEExecuter
{
	@Override
	protected Object executeProcess() throws Exception
	{
		boolean verified = verifyData();
		if (!verified)
		{
			log.info("Verification failed: " + getVerificationDetails());
		}
		return verified;
	}

	protected abstract boolean verifyData() throws Exception;

	protected String getVerificationDetails()
	{
		return getClass().getSimpleName();
	}
}
