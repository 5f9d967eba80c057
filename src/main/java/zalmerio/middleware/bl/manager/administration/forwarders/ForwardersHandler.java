/*
 * The forwarders' forms: one per output type (e.g. syslog, http), in
 * conf/resources/administration/forwarders/type/<type>.json.
 */
package zalmerio.middleware.bl.manager.administration.forwarders;

public class ForwardersHandler
{
	public static final String FORMS_RELATIVE_PATH = "administration/forwarders/type/";

	public static String getForwarderFormPath(String sourceType)
	{
		return FORMS_RELATIVE_PATH + sourceType + ".json";
	}
}
