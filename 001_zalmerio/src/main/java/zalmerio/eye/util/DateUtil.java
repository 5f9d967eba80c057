/*
 * Static helpers on dates, time steps and descriptive time intervals.
 */
package zalmerio.eye.util;

import org.apache.log4j.Logger;

public class DateUtil
{
	private static final Logger log = Logger.getLogger(DateUtil.class);
}
