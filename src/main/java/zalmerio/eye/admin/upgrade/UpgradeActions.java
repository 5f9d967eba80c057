/*
 * Runs the pending upgrade work that is listed in a properties file under the product root, and
 * then deletes that file. An "index" entry starts an upgrade indexing job on a background thread.
 * If the file records a version change, every JSON file in conf/general/upgrade is read and passed
 * to UpgradeActionsStepsProcess. Static helpers read, write and delete the properties file and
 * record writes and deletes in the audit log.
 */
package zalmerio.eye.admin.upgrade;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.upgrade.pojo.UpgradeActionsJson;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.ZalmeRioIndexingMultiJobBuilder;
import zalmerio.eye.site.SystemUserConext;

public class UpgradeActions {

    private static final Logger log = Logger.getLogger(UpgradeActions.class);
	
    public static final String UPGRADE_ACTIONS_FILE_PATH=Configuration.ZALMERIO_ROOT_PATH; 
    public static final String UPGRADE_ACTIONS_FILE_NAME="upgradeActions.properties";
    
	
    public static final String UPGRADE_ACTION_INDEX = "index";
    public static final double UPGRADE_ACTION_INDEX_CPU_LIMIT = 50d;
        
    
    /**
     * Load all actions in the upgrade actions file and run them.
     * Delete upgrade actions file when finished
     */
    public void doUpgradeActions(boolean atMasterOnly) {
    	// Non-master nodes skip the work only when atMasterOnly is true. With false, every node
    	// runs it.
    	if(Configuration.getInstance().isMaster() || atMasterOnly==false){
    		
        	boolean deleteFile = true;
        	
	        Properties properties = getUpgradeActions();
	        if (properties != null && properties.size() > 0) {
	        
	        	Map.Entry entry = null;
	        	Iterator it = properties.entrySet().iterator();
	        	
	        	String action = null;
	        	String value = null;
	        	
	        	while (it.hasNext()) {
	        		entry = (Map.Entry) it.next();
	        		action = (String) entry.getKey();
	        		value = (String) entry.getValue();
	        		
	        		// Only the key "index" with the exact value "true" starts an action. Every
	        		// other key, including the version entries, is ignored by this loop.
	        		if (action.equals(UPGRADE_ACTION_INDEX) && value.equals("true")) {
	        			doIndexAction();
	        		}
	        	}
	        	if (properties.containsKey("currVersion")) {
	        		String prevVersion = properties.getProperty("prevVersion");
	        		String currVersion = properties.getProperty("currVersion");
					// If prevVersion is missing, equalsIgnoreCase(null) returns false, so the
					// upgrade files still run.
					if (!currVersion.equalsIgnoreCase(prevVersion)) {
						File dir = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/upgrade/");
						if(dir.exists()) {
							// listFiles returns null when the path is not a directory or cannot be
							// read, and the check below covers that case. The order in which files
							// are listed is not fixed, so the order in which they run is not fixed
							// either.
							File[] files = dir.listFiles();
							if(files!=null) {
								for(File f : files) {
									upgradeProcess(f,  prevVersion, currVersion);
								}
							}
						}

					}
	        		
	        		
	        	}
                	
	        }	        
	        // The file is deleted whenever this branch runs, even if it was empty or an action
	        // failed, so the actions in it are not retried on a later start.
	        deleteUpgradeActionsFile();
    	}
    	
    }
    
    
    private void upgradeProcess(File f, String prevVersion, String currVersion) {
		ObjectMapper mapper = new ObjectMapper();
		try {
			// Each file must contain a single UpgradeActionsJson object.
			UpgradeActionsJson actions = mapper.readValue(f, new TypeReference<UpgradeActionsJson>() {});
			
			if(actions!=null) {
				UpgradeActionsStepsProcess proc = new 
						UpgradeActionsStepsProcess(actions,prevVersion,currVersion);
				proc.run();
			}
		} catch (Throwable e) {
			log.error("Failed to parse upgrade actions "+f,e);
		}		
	}


	/**
     * Returns upgrade actions properties, or null if the file is not found
     */
    public static Properties getUpgradeActions() {
    	
    	// Stays null when the file is absent. If loading fails partway, the Properties object,
    	// possibly empty or partly filled, is still returned instead of null.
    	Properties properties = null;
    	FileInputStream fis = null;
        File upgradeActionsFile = new File(UPGRADE_ACTIONS_FILE_PATH + UPGRADE_ACTIONS_FILE_NAME);
        
        if (upgradeActionsFile.exists()) {
        	properties = new Properties();
	        try {
	        	fis = new FileInputStream(new File(UPGRADE_ACTIONS_FILE_PATH + UPGRADE_ACTIONS_FILE_NAME));
	        	properties.load(fis);
	        	
	        } catch (IOException ioe) {
				log.error("Failed to load upgrade actions file", ioe);
	        } finally {
	        	
	        	if (fis != null) {
	        		try {
	        			fis.close();
	        		} catch (IOException ignore) {
	        			
	        		}
	        	}
	        }
        }	        
		return properties;
    }
	
    
    
    /**
     * Write upgrade actions properties file to disk 
     */
    public static void writeUpgradeActionsFile(Properties properties) {
		
    	FileOutputStream fos = null;
        try {
        	
        	File upgradeActionsFile = new File(UPGRADE_ACTIONS_FILE_PATH + UPGRADE_ACTIONS_FILE_NAME);
        	
			fos = new FileOutputStream(upgradeActionsFile);
			// Overwrites any existing file. The null argument means no comment line is written,
			// although store still adds its timestamp line.
			properties.store(fos, null);
			fos.flush();
			
			// The audit entry is written only after store and flush succeed. An IOException skips
			// it and is only logged.
			AuditManager.getInstance().writeSystem(10, SystemUserConext.getSystemUserContext(),
					"CONFIGURATION", "upgrade actions", "UPGRADE",
					"written upgrade actions file to " + upgradeActionsFile);
			
        } catch (IOException ioe) {
			log.error("Failed to write upgrade actions file", ioe);
        } finally {
        	
        	if (fos != null) {
        		try {
					fos.close();
				} catch (IOException ignore) {
					
				}
        	}
        }
	}
	
    public static void deleteUpgradeActionsFile() {
    	
        File upgradeActionsFile = new File(UPGRADE_ACTIONS_FILE_PATH + UPGRADE_ACTIONS_FILE_NAME);
    	if (upgradeActionsFile.exists()) {
    		// A failed delete is logged but not retried, so the same actions would run again on
    		// the next start.
    		if (upgradeActionsFile.delete()) {
    			
    			AuditManager.getInstance().writeSystem(
    					10,
    					SystemUserConext.getSystemUserContext(),
    					"CONFIGURATION",
    					"upgrade actions",
    					"UPGRADE",
    					"deleted upgrade actions file from " + upgradeActionsFile);
    		}
    		else {
    			log.error("Failed to delete upgrade actions file " + upgradeActionsFile);
    		}
    	}
    }
    
    
    /**
     * ==================================================================
     * Running methods
     * ==================================================================
     */
    protected void doIndexAction() {
    	// The job is added on a new thread, so doUpgradeActions returns before the indexing job is
    	// queued.
    	new Thread() {
    		@Override
    		public void run() {
    			try {
    				ZalmeRioIndexingMultiJobBuilder builder = new ZalmeRioIndexingMultiJobBuilder();
    				builder.setUseIfIndex(false);
    				builder.setIndexingType("upgrade");
    				// Caps the indexing job at a CPU limit of 50, set by
    				// UPGRADE_ACTION_INDEX_CPU_LIMIT.
    				builder.setCpuLimit(UPGRADE_ACTION_INDEX_CPU_LIMIT);
    				ZalmeRioJobsManager.getInstance().addJob(builder.createZalmeRioQueueJob());
    				AuditManager.getInstance().writeSystem(10, SystemUserConext.getSystemUserContext(),
    						"CHANGE", "upgrade actions", "UPGRADE", "started upgrade indexing action");
    				
    			} catch (Exception e) {
    				// Only the message is logged. The exception itself is dropped.
    				log.error("Failed to add indexing job for group upgrade");
    			}
    		}
    	}.start();
    }
    
}
