/*
 * Runs one logs synchronization task. execute checks the disabled and license state, registers,
 * then loads the SyncLogsConfiguration through a loader picked from the account reference or
 * configuration path; that loader stores the result back into this task's config field, where it
 * stays cached. Before the run, the repository directory is created if needed, and marker files in
 * the task cache directory can switch on the four run flags. The task then hands itself and its
 * status to a FluxFlowRunner. doFinal turns the checksum errors gathered by nodeRunners into one
 * system alert.
 */
package zalmerio.eye.automation.tasks.logssync;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.logssync.flow.FluxDelegateFlowRunner;
import zalmerio.eye.automation.tasks.logssync.flow.FluxFlowRunner;
import zalmerio.eye.automation.tasks.logssync.flow.FluxJobFlowRunner;
import zalmerio.eye.automation.tasks.logssync.flow.FluxThreadsFlowRunner;
import zalmerio.eye.automation.tasks.logssync.loaders.AccountFluxTaskConfLoader;
import zalmerio.eye.automation.tasks.logssync.loaders.FluxTaskConfLoader;
import zalmerio.eye.automation.tasks.logssync.loaders.XmlFluxTaskConfLoader;
import zalmerio.eye.automation.tasks.logssync.loaders.XmlStreamFluxTaskConfLoader;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.media.AccountRef;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcess;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.resource.ThreadsUtilization;

@NoArgsConstructor
public class SyncLogsTask extends XpoTask implements ZalmeRioSystemProcess, Serializable {
	private static final long serialVersionUID = -919174320223950156L;

	public static final String TYPE_SYNC_LOGS = "syncLogs";

	public static final String ATT_SYNC_LOGS_CONFIGURATION_FILE_PATH = "synLogsConfigurationFilePath";

	public static final String ATT_ACCOUNT_ID = "accountId";
	
	public static final String ATT_ACCOUNT_REF = "accountRef";
	
	public static final String ATT_CREATE_CONFIGURATION = "createConfiguration";

	public static final String FULL_SCAN_FILE_NAME = "fullscan";
	public static final String RECREATE_DATA_FILE_NAME = "recreateData";
	public static final String CHECKSUM_UPDATE_FILE_NAME = "checksumUpdate";
	public static final String CLEAN_DATA_FILE_NAME = "cleanData";

	@Getter
	@Setter
	protected String syncLogsConfigurationFilePath = "";

	@Getter
	@Setter
	protected AccountRef accountRef;

	@Getter
	@Setter
	protected SyncLogsNodeRunner[] nodeRunners = null;

	@Getter
	@Setter
	protected SyncLogsConfiguration config = null;

	@JsonIgnore
	protected transient ZalmeRioSystemProcessInfo processInfo = null;

	@JsonIgnore
	protected transient ThreadsUtilization threadsUtilization = null;

	/**
	 * Caps only the HTML alert body in doFinal; the log text always receives every error.
	 */
	protected int checksumAlertMaxErrors = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsInt("tasks.logssync.checksumAlertMaxErrors", 100);
	
	/**
	 * Chooses FluxJobFlowRunner when true and FluxThreadsFlowRunner when false, unless a remote
	 * account or a preset runner takes precedence.
	 */
	protected boolean runAsJob = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("tasks.logssync.runAsJob", true);

	@Getter
	@Setter
	protected LogsRepositoryScanConfiguration logsRepositoryScanConfig = null;

	/**
	 * The four flags can be set by setters or by marker files; the scan ORs them, so a marker can
	 * turn a flag on but never off.
	 */
	@Getter
	@Setter
	protected boolean recreateData = false;

	@Getter
	@Setter
	protected boolean doFullScan = false;

	@Getter
	@Setter
	protected boolean checksumUpdate = false;

	@Getter
	@Setter
	protected boolean cleanData = false;
	
	@JsonIgnore
	@Getter
	@Setter
	protected transient FluxFlowRunner flowRunner;
	
	@Override
	public void execute() {
		boolean registered = false;
		try {
			if (isDisabled() || !shouldBeExecutedByLicense())
				return;

			// register() is evaluated first, so registration is always attempted; if it fails,
			// setting tasks.logssync.doRegister to false still lets the scan run.
			registered = register();
			boolean canRun = registered
					|| !Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.doRegister", true);

			if (canRun) {
				executeScanFromConfigurationFile();
			} else {
				log.error("Cannot execute task " + getName() + "(" + getId() + ")");
			}
		} catch (Throwable e) {
			log.error("Failed to execute task " + getName(), e);
		} finally {
			try {
				// only this run's registration is removed, not that of a run already going on
				if (registered)
					unRegister();
			} catch (Throwable t) {
				log.error("Failed to unregister task " + getName() + " (" + getId() + ")", t);
			}
		}
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setSyncLogsConfigurationFilePath(XMLUtil.getAttribute(elem, ATT_SYNC_LOGS_CONFIGURATION_FILE_PATH, ""));
		// A non-empty accountId attribute takes precedence; otherwise the account reference is
		// built from the element itself.
		String accountId = XMLUtil.getAttribute(elem, ATT_ACCOUNT_ID, null);
		if (StringUtil.isNotEmpty(accountId))
			setAccountId(accountId);
		else
			setAccountRef(AccountRef.createAccountRef(elem));
		logsRepositoryScanConfig = LogsRepositoryScanConfiguration.createLogsRepositoryScanConfiguration(elem);
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);

		if (getSyncLogsConfigurationFilePath() != null)
			elem.setAttribute(ATT_SYNC_LOGS_CONFIGURATION_FILE_PATH, getSyncLogsConfigurationFilePath());

		// Both the reference element and the accountId attribute are written, so an account set
		// through setAccountId appears in both forms.
		if (this.accountRef != null)
			this.accountRef.appendElement(doc, elem);
		if (getAccountId() != null)
			elem.setAttribute(ATT_ACCOUNT_ID, getAccountId());
		if (logsRepositoryScanConfig != null) {
			Element e = logsRepositoryScanConfig.getConfiguration(doc);

			if (e != null)
				elem.appendChild(e);
		}

		return elem;
	}

	@JsonIgnore
	public void setAccountId(String accountId) {
		// Replaces the whole reference with one that carries only the id, dropping any other
		// fields it had.
		this.accountRef = AccountRef.builder().accountId(accountId).build(); 
	}
	@JsonIgnore
	public String getAccountId() {
		return this.accountRef != null ? accountRef.getAccountId() : null;
	}

	/**
	 * Turns an IOException into null after logging it, so callers must handle a null
	 * configuration.
	 */
	public SyncLogsConfiguration loadSyncLogsConfiguration() {
		try {
			return createSyncLogsConfiguration();
		} catch (IOException e) {
			log.error("Failed to load sync logs configuration " + getName(), e);
			return null;
		}
	}
	
	public FluxTaskConfLoader createConfigLoader() {
		FluxTaskConfLoader confLoader;
		// Worked cases: accountId "a1" selects the account loader, and so does a reference without
		// an id when the path is empty; a path "stream:x" selects the stream loader; any other
		// path, or no account with an empty path, selects the XML file loader.
		if (StringUtil.isNotEmpty(getAccountId()) || (accountRef != null && StringUtil.isEmpty(syncLogsConfigurationFilePath))) {
			confLoader = new AccountFluxTaskConfLoader();
		} else {
			if(StringUtil.isNotEmpty(syncLogsConfigurationFilePath) && syncLogsConfigurationFilePath.startsWith("stream:"))
				confLoader = new XmlStreamFluxTaskConfLoader();
			else 
				confLoader = new XmlFluxTaskConfLoader();
		}

		return confLoader;
	}

	public SyncLogsConfiguration createSyncLogsConfiguration() throws IOException {
		// Once config is set, the loader never runs again; clearing it with setConfig(null) forces
		// a reload.
		if(config != null)
			return config;
		
		// the loader fills in the config of this task
		FluxTaskConfLoader configLoader = createConfigLoader();
		configLoader.load(this);

		return config;
	}

	protected FluxFlowRunner getOrCreateFluxRunner() {
		// A runner injected through setFlowRunner wins. Runners built below are not stored in the
		// field, so each call creates a new one.
		if(flowRunner != null)
			return flowRunner;
		
		RemoteXplgAccount flowTargetAccount = getFlowTargetAccount();
		// When the repository configuration names a remote account, the run is delegated to the
		// node with that account's id instead of running locally.
		if(flowTargetAccount != null) {
			return FluxDelegateFlowRunner.builder().nodePath(flowTargetAccount.getId()).build();
		}
		
		// This local variable shadows the field, which therefore stays null here.
		FluxFlowRunner flowRunner;
		if(runAsJob)
			flowRunner = new FluxJobFlowRunner();
		else
			flowRunner = new FluxThreadsFlowRunner();
		
		return flowRunner;
	}

	@JsonIgnore
	public RemoteXplgAccount getFlowTargetAccount() {
		// Returns null until the configuration is loaded; executeScanFromConfigurationFile loads
		// it before asking for a runner, which keeps this order correct.
		return config != null && config.getRepositoryConfig() != null ? config.getRepositoryConfig().getRemoteAccount() : null; 
	}
	
	protected void executeScanFromConfigurationFile() throws IOException {
		SyncLogsConfiguration config = createSyncLogsConfiguration();

		if (config != null) {
			if (config.getRepositoryConfig() != null) {
				String repositoryDirectory = config.getRepositoryConfig().getRepositoryDirectory();

				if (repositoryDirectory != null) {
					// A relative repository path is resolved against the process working
					// directory.
					File rootDirectory = new File(repositoryDirectory).getAbsoluteFile();

					if (!rootDirectory.exists()) {
						boolean createDirectory = Configuration.getInstance().getPropertiesManager()
								.getPropertyAsBoolean("tasks.logssync.createDirectory", true);

						// A failed mkdirs is only logged with a stack trace, and the run still
						// continues.
						if (createDirectory)
							if (!rootDirectory.mkdirs())
								log.error("Unable to create repository directory " + rootDirectory, new Exception());
					}
				}
			}

			File taskDir = getCacheDir();

			// marker files in the task directory request special runs; they are not removed here
			File fullScanFile = new File(taskDir, FULL_SCAN_FILE_NAME);
			// Marker files are not removed here, so a flag stays on for every later run until its
			// file is deleted.
			doFullScan = doFullScan || fullScanFile.exists();
			
			File recreateDataFile = new File(taskDir, RECREATE_DATA_FILE_NAME);
			recreateData = recreateData || recreateDataFile.exists();
			
			File checksumUpdateFile = new File(taskDir, CHECKSUM_UPDATE_FILE_NAME);
			checksumUpdate = checksumUpdate || checksumUpdateFile.exists();

			File cleanDataFile = new File(taskDir, CLEAN_DATA_FILE_NAME);
			cleanData = cleanData || cleanDataFile.exists();
			
			FluxFlowRunner flowRunner = getOrCreateFluxRunner();
			// The status text is cleared before the runner starts so earlier messages do not
			// linger.
			status.setCurrentStatus("");
			flowRunner.run(this, status);
			
		}
	}

	public void doFinal() {
		// Requires config and nodeRunners to be set; this runs after the flow has filled the node
		// runners.
		if (config.getCheckSumConfig() != null) {
			StringBuilder checksumErrorsBuffer = new StringBuilder();
			StringBuilder checksumErrorsLogBuffer = new StringBuilder();
			int count = 0;

			for (SyncLogsNodeRunner runner : nodeRunners) {
				ArrayList<String> errors = runner.getChecksumErrors();

				if ((errors != null) && !errors.isEmpty()) {
					// Every host block after the first is preceded by a blank separator in both
					// outputs.
					if (!checksumErrorsBuffer.isEmpty()) {
						checksumErrorsBuffer.append("<br><br>");
						checksumErrorsLogBuffer.append("\n\n");
					}

					String host = runner.getHost();

					// Host headers go into the HTML even after the cap is reached, because only
					// error lines are limited.
					if (StringUtil.isNotEmpty(host)) {
						checksumErrorsBuffer.append("Host: ").append(WebUtil.doHTMLEncoding(host, true)).append("<br>");
						checksumErrorsLogBuffer.append(host).append("\n");
					}

					for (String error : errors) {
						// Example with the default cap of 100: 150 errors across all hosts put the
						// first 100 into the HTML and all 150 into the log text; count then
						// exceeds 100, so the partial-list note is added. With exactly 100 errors,
						// no note is added.
						if (count < checksumAlertMaxErrors)
							checksumErrorsBuffer.append(error).append("<br>");

						checksumErrorsLogBuffer.append(error).append("\n\n");

						count++;
					}
				}
			}

			if (count > checksumAlertMaxErrors)
				checksumErrorsBuffer.append(
						"<br><br>...Note that the above list is partial. Additional information can be found at ZalmeRio System Alerts log");

			// The buffer is empty only when no runner reported any error, and in that case no
			// alert is built.
			if (!checksumErrorsBuffer.isEmpty()) {

				// Putting the task id in the key lets the alerts manager decide separately for
				// each task whether to send.
				String key = "syncLogsChecksum_" + getId();
				String templateId = "SyncLogsChecksumErrorsTampleate";
				String policyId = "sync_logs_checksum";

				if (SystemAlertsManager.getInstance().shouldSendAlert(10, key, policyId)) {
					SystemAlert alert = new SystemAlert(10, key, policyId, templateId, 1, "CONFIGURATION",
							"Failed to validate logs synchronization in task " + getName() + ":\nErrors:\n" + checksumErrorsLogBuffer);

					HashMap<String, Object> extraData = new HashMap<String, Object>();
					extraData.put("TASK_NAME", getName());
					extraData.put("NODE_NAME", "");
					// The prefix marks the value as HTML for the alert template; the host part was
					// HTML-encoded above.
					extraData.put("CHECKSUM_ERRORS", "XPLG_HTML:" + checksumErrorsBuffer);

					String emails = config.getCheckSumConfig().getMailRecipients();

					// Recipients are added only when configured, so an alert without them carries
					// no address entry.
					if (StringUtil.isNotEmpty(emails))
						extraData.put("ALERT_EMAIL_ADDRESSES", emails);

					alert.setExtraData(extraData);
					SystemAlertsManager.getInstance().addAlert(alert);
				}
			}
		}
	}
	
	@Override
	public String getType() {
		return TYPE_SYNC_LOGS;
	}

	public void addProcessInfo(UserContext context, JobStatus status, String desc) {
		// Every call takes a fresh id and replaces processInfo, so only the latest entry can be
		// removed by removeProcessInfo.
		String id = ZalmeRioSystemMnager.getInstance().getNextId();
		processInfo = ZalmeRioSystemProcessInfo.createProcessInfo("TASKS", id, getName(), desc, this, context, status, null,
				"Task", getId(), getName(), "");
		ZalmeRioSystemMnager.getInstance().addSystemProcess(processInfo);
	}

	public void removeProcessInfo() {
		// Does nothing if addProcessInfo was never called.
		if (processInfo != null)
			ZalmeRioSystemMnager.getInstance().removedSystemProcess(processInfo);
	}

	public void stop() {
		// Stopping affects only the threads utilization object; if none is set, this is a no-op.
		if (threadsUtilization != null)
			threadsUtilization.stop();
	}

	public String getDisplayType() {
		return "LogSync";
	}

	public File getCacheDir() {
		return getCacheDir(getId());
	}

	public static File getCacheDir(String id) {
		// Marker files such as fullscan are read from this directory. The static form lets callers
		// locate a task's directory from its id alone.
		return new File(Configuration.ZALMERIO_ROOT_PATH + "platform/tasks/" + id);
	}

	public String getModelConverterClass() {
		return "zalmerio.flux.middleware.rest.resources.administration.DataSyncTasksHandler";
	}

	@JsonIgnore
	public JobStatus getStatus() {
		return status;
	}

}
