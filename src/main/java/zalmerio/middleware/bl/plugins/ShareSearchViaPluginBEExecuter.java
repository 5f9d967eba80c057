/*
 * Sends a shared search to an external plugin. init checks the pluginKeyStr value, resolves it to
 * a PluginKey and points the form path at that plugin's share-search form. saveResult then takes
 * the submitted ShareSearchMessage, adds fixed template fields to its user data, and sends it
 * through a sender created for that plugin and accountId. Both setters must be called before init,
 * because init reads pluginKeyStr and saveResult uses the pluginKey that init stored.
 */
package zalmerio.middleware.bl.plugins;

import com.zalmerio.plugins.common.interfaces.XplgRequest;
import com.zalmerio.plugins.common.interfaces.XplgResponse;
import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import org.json.simple.JSONObject;

import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginManagerHelper;
import zalmerio.eye.plugin.ZalmerioSender;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.executers.SaveFormBEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;
import zalmerio.middleware.bl.plugins.pojo.ShareSearchMessage;

public class ShareSearchViaPluginBEExecuter extends SaveFormBEExecuter {
    private String accountId;
    private String pluginKeyStr;

    private PluginKey pluginKey = null;


    @Override
    public void init(BERequest request) throws Exception {
        super.init(request);
        // The key string is checked here, after super.init, and the request fails when it is null,
        // empty or not in plugin-key form; nothing past this point runs without a resolved
        // pluginKey.
        if(pluginKeyStr==null || pluginKeyStr.isEmpty() || !PluginKey.isStringPluginKey(pluginKeyStr)){
            throw new MiddlewareMissingArgumentException("Plugin Key must be supplied in order to preform this request");
        }
        this.pluginKey = PluginManagerHelper.getPluginKeyByType(pluginKeyStr);
        // This replaces any path the superclass set, so the form is loaded from the
        // plugin-specific share-search location.
        this.path = getPluginFormPath(ZalmeRioModuleType.SHARE_SEARCH, pluginKey);
    }

    @Override
    protected Object saveResult(Object obj) throws Exception {
        // A null result or one of any other type skips the send entirely and still reports true.
        if(obj!=null && obj instanceof ShareSearchMessage shareSearchMessage) {
            ZalmerioSender sender = null;
            try {
                // The sender gets the user data serialized as a JSON string, together with the
                // pluginKey resolved in init and the accountId from the setter.
                sender = PluginManager.getInstance().createSenderInstance(shareSearchMessage.
                               getUserData().toJSONString(),pluginKey, accountId,ZalmeRioModuleType.SHARE_SEARCH);
                // The template fields below are written into the same user-data object, so they
                // overwrite any keys of the same name that the client sent.
                JSONObject pluginRequest = shareSearchMessage.getUserData();
                //Template fields
                pluginRequest.put("header","ZalmeRio Search");
                pluginRequest.put("content",shareSearchMessage.getContent());
                pluginRequest.put("linkTitle","Click to open link on ZalmeRio Search page");
                pluginRequest.put("link",shareSearchMessage.getSearchUrl());
                pluginRequest.put("sourceModule", ZalmeRioModuleType.SHARE_SEARCH);

                XplgResponse resp=sender.send(new XplgRequest(pluginRequest));
                // A missing response counts as a failure just like a failed validation; the
                // message part is then left empty.
                if(resp==null || !resp.getValidation()){
                    log.error("unable to share search message to plugin: "+(resp==null?"":resp.getMessage()));
                    throw new MiddlewareException("Could not share search to plugin : "+(resp==null?"":resp.getMessage()));
                }
            } catch (MiddlewareException e) {
                // The MiddlewareException thrown just above lands here, is logged a second time
                // and is rethrown unchanged.
                log.error("unable to share search message to plugin: "+e);
                throw e;

            } catch (Exception e) {
                // Any other error, including one from creating the sender, is replaced by a
                // generic MiddlewareException without the original cause.
                log.error("unable to share search message to plugin");
                throw new MiddlewareException("Could not share search to plugin");
            }finally {
                // The sender stays null if createSenderInstance threw, so close is only attempted
                // on a sender that was actually created.
                if(sender!=null){
                    sender.close();
                }
            }

            return true;
        }
        return true;
    }

    @Override
    protected Object getResultObject() {
        return new ShareSearchMessage();

    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getPluginKeyStr() {
        return pluginKeyStr;
    }

    public void setPluginKeyStr(String pluginKeyStr) {
        this.pluginKeyStr = pluginKeyStr;
    }
}
