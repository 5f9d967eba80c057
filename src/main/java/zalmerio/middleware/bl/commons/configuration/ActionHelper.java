/*
 * Loads UI actions from the configuration files under conf/resources/.
 */
package zalmerio.middleware.bl.commons.configuration;

public class ActionHelper
{
	/**
	 * The actions of a file that holds a JSON array of actions, e.g.
	 * administration/accounts/configuration/accountActionTemplate.json.
	 */
	public static Action[] loadActionGroupFromSingleFile(String relPath) throws Exception
	{
		return ModelConfigurationManager.getInstance().loadResource(relPath, Action[].class);
	}
}
