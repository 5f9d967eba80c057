/*
 * Adds an account backed by a plugin: createAccount supplies a blank PluginAccount, and
 * updateAccount fills it from the message. The plugin key comes from the sourceType property. The
 * user data comes from the userData property, else the message body, else the first attached file,
 * and it is parsed as JSON. Each missing input sets an error on responseMessage and returns false.
 */
package zalmerio.eye.messaging.consumers.admin.accounts;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.plugins.PluginAccount;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManagerHelper;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class AddPluginAccountConsumerHandler extends AbstractAccountConsumerHandler {

	@Override
	protected Account createAccount(ZalmeRioMessage message) {
		return new PluginAccount();
	}

	@Override
	protected boolean updateAccount(ZalmeRioMessage message, Account acc, UserContext userContext) throws Exception {
		PluginAccount pluginAcc = (PluginAccount)acc;
		String pluginKey = (String)message.getProperty("sourceType");
		if(StringUtil.isEmpty(pluginKey)) {
			responseMessage.setError("No pluginKey was supplied.");
			log.error("Add Plugin Acount: no pluginKey was supplied");
			return false;
		}
		
		PluginKey keyFromJsonString = PluginManagerHelper.getPluginKeyByType(pluginKey);
		pluginAcc.setPluginKey(keyFromJsonString);
		
		String userData = (String)message.getProperty("userData");
		if(userData == null) {
			userData = (String)message.getData();
		}
		
		if(userData == null) {
			File[] attachedFiles = message.getAttachedFiles();
			if(attachedFiles != null && attachedFiles.length > 0) {
				// Only the first attachment is read, as UTF-8 text via Files.readString, and any
				// further attachments are ignored.
				userData = Files.readString(Path.of(attachedFiles[0].getPath()));	
			}
		}
		
		if(userData != null) {
			pluginAcc.setUserData(ZalmerioUtil.parseJson(userData, "add plugin sdk"));
		} else {
			responseMessage.setError("No userData was supplied.");
			log.error("Add Plugin Acount: no userData was supplied");
			return false;
		}
		
		return true;
	}
}
