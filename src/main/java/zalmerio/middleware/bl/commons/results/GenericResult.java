/*
 * The outcome of an operation over several items: success, and the error messages met.
 */
package zalmerio.middleware.bl.commons.results;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds whether an operation over several items succeeded and the error messages met; success
 * starts false and the message list starts empty.
 */
public class GenericResult
{
	private boolean success;
	private List<String> errorMessages = new ArrayList<String>();

	public GenericResult()
	{
	}

	/**
	 * Keeps the given list itself rather than a copy; passing null replaces the empty default with
	 * null.
	 */
	public GenericResult(boolean success, List<String> errorMessages)
	{
		this.success = success;
		this.errorMessages = errorMessages;
	}

	public boolean isSuccess()
	{
		return success;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	public List<String> getErrorMessages()
	{
		return errorMessages;
	}

	public void setErrorMessages(List<String> errorMessages)
	{
		this.errorMessages = errorMessages;
	}
}
