/*
 * Static helpers of the program: placeholders, properties, JSON, sizes and ports.
 */
package zalmerio.eye.util;

import org.apache.log4j.Logger;

public class ZalmerioUtil
{
	private static final Logger log = Logger.getLogger(ZalmerioUtil.class);
}
