/*
 * Builds the list of data sources offered when adding data. It reads a JSON file under
 * Configuration.ZALMERIO_ROOT_PATH and drops entries that do not fit this machine. It then appends
 * one entry for each data-source plugin that is not resource-only. init must run before
 * executeProcess, because it sets the isWindows flag the filter reads. The file path is also
 * passed as the cache key. A missing file yields null, and each fetch is audited as a VIEW in the
 * add-data context.
 */
package zalmerio.middleware.bl.manager.addata.executers;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginSubpartMetadata;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.manager.addata.pojo.LogSource;
import zalmerio.middleware.bl.manager.addata.pojo.LogSources;
import zalmerio.middleware.bl.manager.addata.pojo.PluginLogSource;
import zalmerio.tools.ZalmerioSystemInfo;

public class LogSourcesBEExecuter extends BEExecuter {
	
	
	private static final String LOG_SOURCES_FILE_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/resources/administration/logSources.json";
	/**
	 * Stays false until init runs; read by isAcceptLogSource.
	 */
	protected boolean isWindows = false;
	
	public LogSourcesBEExecuter(){
		super();
		setCacheKey(LOG_SOURCES_FILE_PATH);
	}
	
	@Override
	protected Object executeProcess() throws Exception {
		 
		File f = new File(LOG_SOURCES_FILE_PATH);
		// Without the file nothing is returned, not even plugin sources, because plugins are
		// consulted only after a successful read.
		if(!f.exists())
			return null;
		 
		ObjectMapper mapper = new ObjectMapper();
		LogSources logSources = mapper.readValue(f, LogSources.class);
		if(logSources != null)
			filterLogSources(logSources);
		
		// Plugins are appended after filtering, so plugin entries never pass through
		// isAcceptLogSource.
		loadPluginDataSources(logSources);
		
		return logSources;
	}
	
	private void loadPluginDataSources(LogSources logSources) {
		LogSource[] sources = logSources.getSources();
		List<PluginSubpartMetadata> allDataSourcePluginKeys = PluginManager.getInstance().getAllDataSourcesMetadatas();

		// Nothing is appended when either list is null, so a file with no sources array gets no
		// plugin entries.
		if(allDataSourcePluginKeys != null && sources != null){
			List<PluginLogSource> list = new ArrayList<>();
			for(int i = 0; i < allDataSourcePluginKeys.size(); i ++){
				PluginSubpartMetadata pluginSubpartMetadata = allDataSourcePluginKeys.get(i);
				if(pluginSubpartMetadata.isResourceOnly())
					continue;
				PluginKey allDataSourcePluginKey = pluginSubpartMetadata.getPluginKey();
				// Each entry takes its icon from the image key, its name from the display name and
				// its id from the plugin metadata.
				PluginLogSource pluginSource = new PluginLogSource(allDataSourcePluginKey);
				pluginSource.setIcon(pluginSubpartMetadata.getImageKey());
				pluginSource.setName(pluginSubpartMetadata.getDisplayName());
				pluginSource.setId(pluginSubpartMetadata.getId());
				list.add(pluginSource);
			}
			
			PluginLogSource[] pluginSources = list.toArray(new PluginLogSource[0]);
			// ArrayUtils.addAll gives a new array with the file's sources first and plugin sources
			// after, in metadata order.
			LogSource[] result = ArrayUtils.addAll(sources, pluginSources);
			logSources.setSources(result);
		}
	}

	protected void filterLogSources(LogSources logSources) {
		LogSource[] sources = logSources.getSources();
		if(sources != null){
			List<LogSource> list = new ArrayList<LogSource>();
			for (LogSource source : sources) {
				if(isAcceptLogSource(source))
						list.add(source);
			}
			// The file's order is kept; rejected entries are dropped.
			logSources.setSources(list.toArray(new LogSource[list.size()]));
		}
	}

	protected boolean isAcceptLogSource(LogSource source) {
		if(source.isWindowsOnly() && !isWindows)
			return false;
		// HdfsLog entries are offered only when Hadoop is enabled; the type match ignores case.
		if (source.getType().equalsIgnoreCase("HdfsLog") && !ZalmerioSystemInfo.isHadoopEnabled()){
			return false;
		}
		// simple sources exist in a Windows and a non-Windows variant; keep the one matching this OS
		if(source.getType().equalsIgnoreCase("simple")){
			// Example: on Linux a windowsOnly simple source was already rejected above, so only
			// the non-Windows one reaches the final return and is kept. On Windows only the
			// windowsOnly variant survives.
			if(isWindows)
				return source.isWindowsOnly();
			return !source.isWindowsOnly();
		}
		return true;
	}

	@Override
	public void init(BERequest request) throws Exception {
		super.init(request);
		// Evaluated once per request, so every filter call in this execution sees the same answer.
		isWindows = ZalmerioSystemInfo.isWindows();
	}
	
	@Override
	public AuditMessage getAuditMessage() {		
		return new AuditMessage("Get log sources",AuditActionType.VIEW, AuditActionContext.ADD_DATA);
	}
}
