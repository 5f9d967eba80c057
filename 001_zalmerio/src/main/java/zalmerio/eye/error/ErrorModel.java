/*
 * The program's error log: the logger that failures of request handling are written to. The first
 * commit uses nothing of it but this logger.
 */
package zalmerio.eye.error;

import org.apache.log4j.Logger;

public class ErrorModel
{
	public static Logger log = Logger.getLogger(ErrorModel.class);
}
