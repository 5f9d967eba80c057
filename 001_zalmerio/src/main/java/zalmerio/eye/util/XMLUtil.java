/*
 * Static helpers on XML documents and elements.
 */
package zalmerio.eye.util;

import org.apache.log4j.Logger;

public class XMLUtil
{
	private static final Logger log = Logger.getLogger(XMLUtil.class);
}
