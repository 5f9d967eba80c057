/*
 * Holds the settings and run state for one collection pass of an adapter over a data source: the
 * adapter, the data source, filters, CPU limit, metadata flags, proxy use and a free-form map of
 * extra values. It also keeps alert timing state (last successful run, last alert sent, and the
 * minimum delays before the first and later alerts), seeded from configuration when the class
 * loads. Setting the data source links it back to this request. Copies made with clone share every
 * referenced object with the request they came from.
 */
package com.zalmerio.logcollection.collection;

import com.zalmerio.logcollection.data.filters.FilterManager;
import com.zalmerio.logcollection.system.LogCollectionPolicy;

import java.util.HashMap;

import zalmerio.config.Configuration;
import zalmerio.eye.data.filters.FilterCollection;

/**
 * A single adapter collection request. 
 * 
 *
 */
public class AdapterCollectionRequest implements Cloneable {
	
	
	 /**
	  * Read once at class load from the "collection.sendFirstAlertAfter" property, with -1 when
	  * the property is absent. Instances copy this value, so later changes to the static reach
	  * only requests created afterwards.
	  */
	 public static long SEND_COLLECTION_FIRST_ALERT_AFTER=
			 Configuration.getInstance().getPropertiesManager().getPropertyAsLong("collection.sendFirstAlertAfter", -1L);  			 
			  
	 /**
	  * Defaults to 1000 * 60 * 15 = 900000, which is 15 minutes if the unit is milliseconds. It is
	  * read once at class load, like the first-alert delay.
	  */
	 public static long SEND_COLLECTION_SUCCESSIVE_ALERTS_AFTER=
			 Configuration.getInstance().getPropertiesManager().getPropertyAsLong("collection.sendSuccessiveAlertsAfter", 1000 * 60 * 15);  		 	 
		 
	 
	protected CollectionAdapter adapter;
	protected CollectionDataSource ds;
		
	protected boolean collectAllData=false;
	protected FilterManager filterMgr;
	protected FilterCollection filterCollection;
	protected double cpuLimit=-1;	
	protected String chId;
	protected long lastSuccessfulRun;
	/**
	 * Each request starts with the class-wide delays but can override them through its setters
	 * without affecting other requests.
	 */
	protected long minTimeForFirstAlert=SEND_COLLECTION_FIRST_ALERT_AFTER,minTimeForSuccessiveAlerts=SEND_COLLECTION_SUCCESSIVE_ALERTS_AFTER;
	/**
	 * Starts at -1, a value that a sent-alert time set through the setter is unlikely to take.
	 */
	protected long lastAlertSent=-1;
	protected LogCollectionPolicy logCollectionPolicy;
	
	/**
	 * Created on the first addExtraData call, so it stays null until a value is added or a map is
	 * set directly.
	 */
	protected HashMap extraData;
	protected String directory;
	
	protected String fnlPath;
	protected boolean useProxy=false;
	protected boolean saveNoEventsMeta=false;
	protected boolean forceWriteMeta=false;
	protected boolean forceCreateMetaData;
	
	/**
	* adapter
	*/
	public CollectionAdapter getAdapter() {
		return adapter;
	}
	public void setCollectionAdapter(CollectionAdapter adapter) {
		this.adapter = adapter;
	}
	public CollectionDataSource getDs() {
		return ds;
	}
	public void setDs(CollectionDataSource ds) {
		// Besides storing the source, this links it back to this request so the source can reach
		// the request's settings. Passing null clears the field without touching the source that
		// was set before.
		this.ds = ds;
		if(ds!=null){
			ds.setRequest(this);
		}
	}
	
	
	public void addExtraData(String key,Object val){
		
		// Creates the map lazily, so requests that never use extra data allocate nothing. Adding a
		// key that already exists replaces its old value.
		if(this.extraData==null)extraData=new HashMap();
		extraData.put(key, val);
	}
	
	public Object getExtraData(String key){
		// Returns null both when no map exists yet and when the key is missing, so callers cannot
		// tell these two cases apart.
		if(this.extraData==null)return null;
		return extraData.get(key);
	}
	
	
	/**
	*	if true, will parse all data. 
	*/
	public boolean isCollectAllData() {
		return collectAllData;
	}
	public void setCollectAllData(boolean collectAllData) {
		this.collectAllData = collectAllData;
	}
	/**
	* filter manager (records filters)
	* 
	*/
	public FilterManager getFilterMgr() {
		return filterMgr;
	}
	public void setFilterMgr(FilterManager filterMgr) {
		this.filterMgr = filterMgr;
	}
	public FilterCollection getFilterCollection() {
		return filterCollection;
	}
	public void setFilterCollection(FilterCollection filterCollection) {
		this.filterCollection = filterCollection;
	}
	
	
	
	/**
	* Do not attempt to process request if CPU is higher than this, -1 means not set.
	* 
	*/
	public double getCpuLimit() {
		return cpuLimit;
	}
	public void setCpuLimit(double cpuLimit) {
		this.cpuLimit = cpuLimit;
	}
	
	
	/**
	* Request status parameters
	*/
	public String getChId() {
		return chId;
	}
	public void setChId(String chId) {
		this.chId = chId;
	}
	
	
	public long getLastSuccessfulRun() {
		return lastSuccessfulRun;
	}
	public void setLastSuccessfulRun(long lastSuccessfulRun) {
		this.lastSuccessfulRun = lastSuccessfulRun;
	}
	public long getMinTimeForFirstAlert() {
		return minTimeForFirstAlert;
	}
	public void setMinTimeForFirstAlert(long minTimeForFirstAlert) {
		this.minTimeForFirstAlert = minTimeForFirstAlert;
	}
	public long getMinTimeForSuccessiveAlerts() {
		return minTimeForSuccessiveAlerts;
	}
	public void setMinTimeForSuccessiveAlerts(long minTimeForSuccessiveAlerts) {
		this.minTimeForSuccessiveAlerts = minTimeForSuccessiveAlerts;
	}
	public long getLastAlertSent() {
		return lastAlertSent;
	}
	public void setLastAlertSent(long lastAlertSent) {
		this.lastAlertSent = lastAlertSent;
	}
	public LogCollectionPolicy getLogCollectionPolicy() {
		return logCollectionPolicy;
	}
	public void setLogCollectionPolicy(LogCollectionPolicy logCollectionPolicy) {
		this.logCollectionPolicy = logCollectionPolicy;
	}
	/**
	 * Returns the internal map itself, which may be null. Changes the caller makes to it change
	 * this request.
	 */
	public HashMap getExtraData() {
		return extraData;
	}
	public void setExtraData(HashMap extraData) {
		this.extraData = extraData;
	}
	public String getDirectory() {
		return directory;
	}
	public void setDirectory(String directory) {
		this.directory = directory;
	}
	public boolean isUseProxy() {
		return useProxy;
	}
	public void setUseProxy(boolean useProxy) {
		this.useProxy = useProxy;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException{
		// Object.clone makes a field-by-field copy, so the copy shares the adapter, data source,
		// filters, policy and the extraData map with this request. The data source still points
		// back to this request, not to the copy, because setDs is not called again.
		return super.clone();
	}
	public String getFnlPath() {
		return fnlPath;
	}
	public void setFnlPath(String fnlPath) {
		this.fnlPath = fnlPath;
	}
	public boolean isSaveNoEventsMeta() {
		return saveNoEventsMeta;
	}
	public void setSaveNoEventsMeta(boolean saveNoEventsMeta) {
		this.saveNoEventsMeta = saveNoEventsMeta;
	}
	public boolean isForceWriteMeta() {
		return forceWriteMeta;
	}
	public void setForceWriteMeta(boolean forceWriteMeta) {
		this.forceWriteMeta = forceWriteMeta;
	}
	public boolean isForceCreateMetaData() {
		return forceCreateMetaData;
	}
	public void setForceCreateMetaData(boolean forceCreateMetaData) {
		this.forceCreateMetaData = forceCreateMetaData;
	}
	
}
