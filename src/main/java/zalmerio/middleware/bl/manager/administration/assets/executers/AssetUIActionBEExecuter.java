/*
 * Merges the configs of all uiAction assets into one config, whose itemActionResponse array
 * gathers one response entry per asset. The merged config is returned in a list that has at most
 * one element. init runs on every call, so the asset API is recreated each time. With no uiAction
 * assets, the list is empty.
 */
package zalmerio.middleware.bl.manager.administration.assets.executers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetFilters;
import zalmerio.core.assets.generic.GenericAsset;
import zalmerio.core.assets.services.actions.AssetsActionsAPI;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditException;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public class AssetUIActionBEExecuter extends BEExecuter {
    protected AssetsActionsAPI<Asset<?>> assetAPI = null;
    protected String ITEM_ACTION_RESPONSE = "itemActionResponse";

    public void init() {
        assetAPI = createAssetAPI();
    }

    @Override
    protected Object executeProcess() throws Exception {
        init();
        List<JsonNode> configs = new ArrayList<>();
        ArrayNode node = null;
        AssetsActionsAPI<GenericAsset> api = assetAPI.createAssetsActionsAPI();
        Collection<GenericAsset> uiAction = api.assetSearch(AssetFilters.allFilterByType("uiAction"));
        for (GenericAsset genericAsset : uiAction) {
            if(CollectionUtils.isEmpty(configs)){
                JsonNode config = genericAsset.getData().getConfig();
                // The first asset's config is deep-copied, so appending other assets' responses
                // does not change that asset's own config.
                JsonNode clonedConfig = config.deepCopy();
                configs.add(clonedConfig);
                // Get the ITEM_ACTION_RESPONSE array node
                node = (ArrayNode) configs.get(0).get(ITEM_ACTION_RESPONSE);
            }else{
                // Only the first element of each later asset's array is taken. For example, three
                // assets with one response each give one config holding three responses. If the
                // first config had no such array, node stays null and later responses are skipped.
                ArrayNode arrayNode = (ArrayNode) genericAsset.getData().getConfig().get(ITEM_ACTION_RESPONSE);
                if(node!= null && arrayNode != null){
                    node.add(arrayNode.get(0));
                }
            }
        }
        return configs;
    }
    @Override
    public AuditMessage getAuditMessage() throws AuditException {
        return new AuditMessage("get asset UI actions", AuditActionType.GENERAL, AuditActionContext.ASSETS);
    }


}
