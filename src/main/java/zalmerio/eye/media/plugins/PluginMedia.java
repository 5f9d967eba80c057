/*
 * Media whose only working operation is verifying a plugin account's connection; listing,
 * fetching, closing and the id and status accessors return fixed empty values. connect merges a
 * stored account's user data with the submitted data, returns true at once when the subpart
 * metadata marks the plugin as not verifiable, and for data-source plugins builds and initializes
 * a PluginDataSource and returns the result of its plugin's verifyConnection.
 */
package zalmerio.eye.media.plugins;

import com.zalmerio.plugins.common.interfaces.datasources.impl.AbstractDataSource;

import java.io.File;

import org.json.simple.JSONObject;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.source.PluginDataSource;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginSubpartMetadata;
import zalmerio.eye.plugin.PluginSubtypes;
import zalmerio.eye.plugin.datasources.ZalmeRioPluginDataSource;

public class PluginMedia extends AbstractMedia {

	@Override
	public String getType() {
		return null;
	}

	@Override
	public boolean connect(Account account) {
		boolean isVerifyOK = false;
		try {
			// A non-PluginAccount throws ClassCastException, which the catch below turns into
			// false.
			PluginAccount pluginAccount = (PluginAccount) account; //this is the account to verify

			JSONObject userData = pluginAccount.getUserData();
			PluginAccount pluginAccountTemp = (PluginAccount)AddressBook.getInstance().getAccountById(account.getId());
			

			JSONObject userDataTemp = new JSONObject();
			if(pluginAccountTemp !=null){
				// From here the stored account supplies the key and type. The submitted values win
				// in the merged JSON because they are added second: stored {host:a, pass:x} plus
				// submitted {host:b} gives {host:b, pass:x}.
				pluginAccount = pluginAccountTemp;
				userDataTemp.putAll(pluginAccountTemp.getUserData());
			}
			userDataTemp.putAll(userData);

			PluginSubpartMetadata subpartMetadata = PluginManager.getInstance().getSubpartMetadataByKey(pluginAccount.getPluginKey());

			// If no metadata is found, the NullPointerException here is caught and connect returns
			// false.
			if(subpartMetadata.isNotVerifiable()){

				return true;
			}

			PluginSubtypes pluginType = pluginAccount.getPluginType();
			// Only data-source plugins are verified; every other subtype returns false.
			if(pluginType != PluginSubtypes.DataSource){

				return false; //not supported type

			}

			/* So we want to load all log types */
			userDataTemp.put("XPLG_LOAD_ALL_LOG_TYPES", "XPLG_LOAD_ALL_LOG_TYPES");

			// The load-all flag is in this merged copy only, and it is serialized for the data
			// source.
			String userDataAsString = userDataTemp.toJSONString();

			PluginDataSource pluginDataSource = new PluginDataSource(pluginAccount.getPluginKey(), userDataAsString);
			pluginDataSource.init();

			ZalmeRioPluginDataSource zalmeRioPluginDataSource = pluginDataSource.getZalmeRioPluginDataSource();
			AbstractDataSource pluginDS = (AbstractDataSource) zalmeRioPluginDataSource.getPluginDS();
			isVerifyOK = pluginDS.verifyConnection(null);

			userData.remove("XPLG_LOAD_ALL_LOG_TYPES");

		} catch (Throwable t){
			t.printStackTrace();
			return false;
		}

		return isVerifyOK;
	}

	@Override
	public XFileInfo[] getFileList(String source) {
		return new XFileInfo[0];
	}

	@Override
	public boolean putFileAtLocation(String source, String fileName, File targetFile, FilterCollection filterCol, long dataToFetch) {
		return false;
	}

	@Override
	public boolean close() {
		return false;
	}

	@Override
	public JobStatus getJobStatus() {
		return null;
	}

	@Override
	public void setId(String id) {

	}

	@Override
	public String getId() {
		return null;
	}
}
