/*
 * The program's error log: the logger that failures of request handling are written to; an
 * instance collects the errors of one form.
 */
package zalmerio.eye.error;

import org.apache.log4j.Logger;

public class ErrorModel
{
	public static Logger log = Logger.getLogger(ErrorModel.class);

	protected final java.util.List<String> errors = new java.util.ArrayList<String>();

	public void addError(String error)
	{
		errors.add(error);
	}

	public int getErrorCount()
	{
		return errors.size();
	}

	public java.util.List<String> getErrors()
	{
		return errors;
	}
}
