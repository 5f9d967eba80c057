/*
 * The general-settings form of a type (administration/settings/forms/<type>.json, or the
 * plugin's form), filled with the saved settings of that type.
 */
package zalmerio.middleware.bl.manager.administration.settings.executors;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.executers.FormBEExecuter;

public class SettingsGeneralGetFormBEExecuter extends FormBEExecuter
{
	private final String type;

	public SettingsGeneralGetFormBEExecuter(String type)
	{
		this.type = type;
	}

	@Override
	public void init(BERequest request) throws Exception
	{
		super.init(request);
		path = getFormPath(ZalmeRioModuleType.ACCOUNT, SettingsGeneralUpdateFormBEExecuter.FORM_RELATIVE_PATH, type);
		dataExecuter = new SettingsGeneralGetDataFormBEExecuter(type);
		dataExecuter.init(request);
	}
}
