/*
 * A path given as a directory is not one (HTTP 400).
 */
package zalmerio.middleware.bl.manager.administration.comps.filebrowse.exceptions;

import zalmerio.middleware.bl.exceptions.MiddlewareIllegalArgumentException;

public class MiddlewareNotDirectoryException extends MiddlewareIllegalArgumentException
{
	private static final long serialVersionUID = 1L;

	public MiddlewareNotDirectoryException(String message)
	{
		super(message);
	}
}
