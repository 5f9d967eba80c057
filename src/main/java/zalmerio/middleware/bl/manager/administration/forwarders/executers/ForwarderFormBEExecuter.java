/*
 * Chooses which form to show for a forwarder source type and then hands rendering to
 * FormBEExecuter. executeProcess first asks the plugin manager for a FORWARDER form that belongs
 * to the plugin registered for the type. If it gets no path, it falls back to ForwardersHandler's
 * built-in form path. The plugin key found on the way is kept for the audit message, and init also
 * initialises the inherited dataExecuter with the same request.
 */
package zalmerio.middleware.bl.manager.administration.forwarders.executers;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginManagerHelper;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.executers.FormBEExecuter;
import zalmerio.middleware.bl.manager.administration.forwarders.ForwardersHandler;

public class ForwarderFormBEExecuter extends FormBEExecuter {
	protected String sourceType;
	private String plugin;

	public ForwarderFormBEExecuter(String sourceType) {
		this.sourceType = sourceType;
	}

	@Override
	public Object executeProcess() throws Exception {
		
		// The plugin form takes precedence; the handler path is used only when there is no plugin
		// for the type or its lookup failed.
		path = getFormPathByType();
		if(path == null) {
			path = ForwardersHandler.getForwarderFormPath(sourceType);
		}
		return super.executeProcess();
	}

	protected String getFormPathByType() {

		String result = null;
		if (sourceType != null) {

			PluginKey pluginKey = PluginManagerHelper.getPluginKeyByType(sourceType);
			if (pluginKey != null) {

				try {
					isResourcePath = true;
					// Recorded so getAuditMessage can name the plugin; it stays null when no
					// plugin matches.
					plugin = pluginKey.toString();
					result = PluginManager.getInstance().getPluginFormPath(ZalmeRioModuleType.FORWARDER, pluginKey);

				} catch (Exception e) {

					// A failed plugin lookup is logged and swallowed, so executeProcess falls back
					// to the built-in form instead of failing.
					result = null;
					log.error("Could not load plugin form (plugin key: " + pluginKey + ")", e);
				}
			}
		}
		return result;
	}

	@Override
	public AuditMessage getAuditMessage() {
		return new AuditMessage("View forwarder form: pluginKey: " + (plugin != null ? plugin : ""), AuditActionType.VIEW, AuditActionContext.FORMS);
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}
	
	@Override
	public void init(BERequest request) throws Exception {
		super.init(request);
		// dataExecuter may be null, in which case only the parent init runs.
		if(dataExecuter!=null) {
			dataExecuter.init(request);
		}
	}
}
