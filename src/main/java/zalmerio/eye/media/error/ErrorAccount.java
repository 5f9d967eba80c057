/*
 * Stands for an account that failed validation: collects the errors found and reports them all
 * at once.
 */
package zalmerio.eye.media.error;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.media.Account;

public class ErrorAccount extends Account
{
	private static final long serialVersionUID = 1L;

	private final List<String> errors = new ArrayList<String>();

	public void addErrorToErrorList(String error)
	{
		errors.add(error);
	}

	public boolean isError()
	{
		return !errors.isEmpty();
	}

	/**
	 * Always throws, with every error collected.
	 */
	public void writeAndThrowError(String accountType)
	{
		throw new IllegalArgumentException("Invalid " + accountType + " account: " + String.join("; ", errors));
	}

	@Override
	public String getType()
	{
		return "error";
	}

	@Override
	public String getTypeForDisplay()
	{
		return "Error";
	}
}
