/*
 * The startup wizard's work: finds the applications whose log folders exist on this machine (from
 * the startup wizards' definitions) and creates the configuration of the selected ones: a log of
 * the application's files in the node's logs and the application's metadata, which marks it as
 * configured. Each step is added to the status as it starts, with its progress. The CPU limits are
 * those of the work the configuration starts (dashboards, indexing, reports).
 */
package zalmerio.eye.site.startup;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class StartupViewHelper {
	private static final Logger log = Logger.getLogger(StartupViewHelper.class);
	/** The metadata type of a configured application. */
	public static final String APPLICATION_TYPE = "application";

	protected final UserContext userContext;
	protected StartupViewHelperStatus status = new StartupViewHelperStatus();
	protected final ArrayList<StartupApplication> localApps = new ArrayList<StartupApplication>();
	protected int numberOfSelectedLocalApps = 0;
	protected double dashboardCpuLimit;
	protected double indexCpuLimit;
	protected double reportsCpuLimit;

	public StartupViewHelper(UserContext userContext) {
		this.userContext = userContext;
	}

	public void setStartupViewHelperStatus(StartupViewHelperStatus status) {
		this.status = status;
	}

	public void setDashboardCpuLimit(double dashboardCpuLimit) {
		this.dashboardCpuLimit = dashboardCpuLimit;
	}

	public void setIndexCpuLimit(double indexCpuLimit) {
		this.indexCpuLimit = indexCpuLimit;
	}

	public void setReportsCpuLimit(double reportsCpuLimit) {
		this.reportsCpuLimit = reportsCpuLimit;
	}

	/** Each wizard whose first existing log folder is found here gives a local application. */
	public void detectLocalApps(UserContext userContext, WizardInfo[] wizards) {
		Step step = startStep("Detecting local applications", wizards.length);
		localApps.clear();
		for (WizardInfo wizard : wizards) {
			for (String folder : wizard.getLogFolders()) {
				String path = ZalmerioUtil.replaceWithSystemPlaceholders(folder);
				if (new File(path).isDirectory()) {
					localApps.add(new StartupApplication(wizard, path));
					log.info("Detected " + wizard.getName() + " at " + path);
					break;
				}
			}
			step.position++;
		}
		startStep("Detected " + localApps.size() + " local applications", 0);
	}

	public ArrayList<StartupApplication> getLocalApps() {
		return localApps;
	}

	/** Whether the application is configured already. */
	public boolean isAppMetaDataExists(StartupApplication app, UserContext userContext) {
		return SiteManagment.getInstance().getMetaDataMgr().getMergedMetaDataByXplgObjectAndType(APPLICATION_TYPE, app.getId(), false, false) != null;
	}

	public void setNumberOfSelectedLocalApps(int numberOfSelectedLocalApps) {
		this.numberOfSelectedLocalApps = numberOfSelectedLocalApps;
	}

	/**
	 * For each selected application, a log (id and name of the application) of the files of its
	 * pattern in its folder, and its metadata.
	 */
	public void createConf(UserContext userContext) {
		Step step = startStep("Creating the configuration of " + numberOfSelectedLocalApps + " local applications", numberOfSelectedLocalApps);
		Document doc = XMLUtil.buildXml();
		for (StartupApplication app : localApps) {
			if (!app.isSelected())
				continue;
			Element conf = doc.createElement("Log");
			conf.setAttribute("id", app.getId());
			conf.setAttribute("name", app.getName());
			conf.setAttribute("path", app.getLogFolder());
			conf.setAttribute("filePattern", app.getFilePattern());
			conf.setAttribute("useIndexing", "true");
			LogsManager.getInstance().addLog(new ModuleMember(app.getId(), app.getName(), "log"), null, conf);
			SiteManagment.getInstance().getMetaDataMgr().addXplgObjMetaData(APPLICATION_TYPE, app.getId(), userContext, true, false);
			log.info("Created the configuration of " + app.getName());
			step.position++;
		}
	}

	private Step startStep(String text, long total) {
		Step step = new Step(text, total);
		JobStatus jobStatus = new JobStatus();
		jobStatus.setCurrentStatus(text);
		jobStatus.setStatusHandler(step);
		status.addStatus(jobStatus);
		return step;
	}

	/** The progress of one step: done out of total (100 % when there is nothing to do). */
	private static class Step implements JobStatusHandler {
		final String text;
		volatile long position = 0;
		final long total;

		Step(String text, long total) {
			this.text = text;
			this.total = total;
		}

		public String getCurrentStatus() {
			return text;
		}

		public long getPosition() {
			return position;
		}

		public long getTotalSize() {
			return total;
		}

		public double getPrecentPosition() {
			return total <= 0 ? 100 : position * 100.0 / total;
		}
	}
}
