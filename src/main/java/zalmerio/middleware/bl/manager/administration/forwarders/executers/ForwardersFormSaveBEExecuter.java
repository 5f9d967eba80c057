/*
 * Saves a forwarder form into a forwarder model that is still being edited in the request cache.
 * The constructor resolves both the form path and the forwarder type: a plugin matching the source
 * type supplies its FORWARDER form and its subpart id, otherwise ForwardersHandler's path is used
 * with the source type itself. getResultObject hands the form an empty ForwarderModel of that type
 * to fill. saveResult then assigns its id and status and attaches it to whichever model sits under
 * the collection-policies cache key.
 */
package zalmerio.middleware.bl.manager.administration.forwarders.executers;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginManagerHelper;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.forms.executers.SaveFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.pojo.CollectionPolicyCachedModel;
import zalmerio.middleware.bl.manager.administration.dataForwarders.pojo.DataForwardingModel;
import zalmerio.middleware.bl.manager.administration.forwarders.ForwardersHandler;
import zalmerio.middleware.bl.manager.administration.forwarders.pojo.ForwarderModel;

public class ForwardersFormSaveBEExecuter extends SaveFormBEExecuter {

	public final static String ENABLED = "enabled";
	public final static String DISABLED = "disabled";

	private String sourceType;
	private String type;
	private String id;
	private String plugin;

	public ForwardersFormSaveBEExecuter(String sourceType) {

		this.sourceType = sourceType;
		// Cleared so the null check after init() shows whether a plugin form was found.
		this.path = null;
		this.type = null;
		init();

		// Path is still null when no plugin key exists or its lookup threw; in that case type is
		// also null and is set to the raw source type.
		if (path == null) {
			path = ForwardersHandler.getForwarderFormPath(sourceType);
			type = sourceType;
		}
	}

	protected void init() {
		if (sourceType != null) {

			PluginKey pluginKey = PluginManagerHelper.getPluginKeyByType(sourceType);
			if (pluginKey != null) {

				try {
					isResourcePath = true;
					plugin = pluginKey.toString();
					path = PluginManager.getInstance().getPluginFormPath(ZalmeRioModuleType.FORWARDER, pluginKey);
					// For plugin forwarders the model type is the plugin's subpart id, not the
					// source type passed in.
					type = pluginKey.getSubpartId();

				} catch (Exception e) {
					log.error("Could not load plugin form (plugin key: " + pluginKey + ")", e);
				}
			}
		}
	}

	@Override
	protected Object saveResult(Object obj) throws Exception {

		if (obj != null && obj instanceof ForwarderModel) {
			
			ForwarderModel forwarderModel = (ForwarderModel) obj;
			// A preset id, used when an existing forwarder is being edited, is kept; otherwise an
			// id is built from the cleaned name plus the current millis, e.g. cleaned name "abc"
			// at 1000 gives "abc_1000".
			if(id != null && !id.isEmpty()) {
				forwarderModel.setId(id);
			}else {
				String newId = ZalmerioUtil.replaceSpecialCharectersFromId(forwarderModel.getName());
				forwarderModel.setId(newId + "_" + System.currentTimeMillis());
			}
			

			forwarderModel.setStatus(forwarderModel.isEnabled() ? ENABLED : DISABLED);

			// Attach the forwarder to the cached collection policy or data forwarding model
			Object objectFromCache = getCachedData("collectionPoliciesCacheKey");

			// The forwarder is stored only when the cache holds a collection policy or a data
			// forwarding model; in every other case it goes nowhere and false is returned.
			if (objectFromCache instanceof CollectionPolicyCachedModel) {

				CollectionPolicyCachedModel collectionPolicyCachedModel = (CollectionPolicyCachedModel) objectFromCache;
				collectionPolicyCachedModel.addForwarder(forwarderModel);
				return true;

			} else if (objectFromCache instanceof DataForwardingModel) {

				DataForwardingModel model = (DataForwardingModel) objectFromCache;
				model.addForwarder(forwarderModel);
				return true;
			}
		}
		return false;
	}

	@Override
	protected Object getResultObject() {

		ForwarderModel model = new ForwarderModel();
		// The type fixed in the constructor becomes the new model's type.
		model.setType(type);

		return model;
	}

	@Override
	public AuditMessage getAuditMessage() {
		return new AuditMessage("Save forwarder form: pluginKey: " + (plugin != null ? plugin : ""), AuditActionType.CHANGE, AuditActionContext.FORMS);
	}

	/**
	 * These accessors read and write sourceType, not the type field, and changing it after
	 * construction does not redo the path or type lookup.
	 */
	public String getType() {
		return sourceType;
	}

	public void setType(String type) {
		this.sourceType = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
