/*
 * A singleton that runs one-time setup work on a background thread, but only when the license is a
 * demo or the developmentMode property is set, the license is valid, and no indicator file exists
 * yet. The worker writes the indicator file first, so later starts skip the work. It then runs
 * local application detection, registers the listeners defined in a JSON file, and loads and
 * persists the predefined accounts. Progress is kept in one shared StartupViewHelperStatus object:
 * the detection helper writes to it, and the status getters read it from other threads while the
 * volatile running flag is set.
 */
package zalmerio.eye.site;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardManager;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.Status;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.PredefinedAccountsLoader;
import zalmerio.eye.media.httplistener.HttpListenerAccount;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.media.sap.SapListenerAccount;
import zalmerio.eye.media.syslog.SyslogServerAccount;
import zalmerio.eye.plugin.PluginPredefinedAccountActionUpgrade;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.site.startup.StartupApplication;
import zalmerio.eye.site.startup.StartupViewHelper;
import zalmerio.eye.site.startup.StartupViewHelperStatus;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.bl.homepage.pojo.OobListenersAccounts;

public class FirstTimeActionsManager implements Runnable {
  private static final Logger log = Logger.getLogger(FirstTimeActionsManager.class);
  /**
   * Each CPU limit is read from a property with a default. The three per-area limits are passed to
   * the detection helper only when they are above zero; otherwise the helper keeps its own
   * setting.
   */
  private final double CPU_LIMIT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("firstTimeActions.cpuLimit", 30);
  private final double DASHBOARD_CPU_LIMIT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("firstTimeActions.dashboard.cpuLimit",80);
  private final double INDEX_CPU_LIMIT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("firstTimeActions.index.cpuLimit",75);
  private final double REPORTS_CPU_LIMIT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("firstTimeActions.reports.cpuLimit",20);
  private final String FIRST_TIME_ACTIONS_INDICATOR_FILE = "firstTimeActions.log";
  /**
   * Stored negated, so the default of 30 becomes -30.
   */
  private final int DEFAULT_DASHBOARD_DAYS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("wizard.defaultDashboardDays", 30) * -1;
  /**
   * Created eagerly when the class loads; getInstance always returns this one object.
   */
  private static final FirstTimeActionsManager current = new FirstTimeActionsManager();
  private boolean started = false;
  /**
   * Volatile because the worker thread writes it and isRunning reads it from other threads.
   */
  private volatile boolean running = false;
  private boolean ready = false;

  /**
   * Shared with the StartupViewHelper built during detection, so getAllStatuses, getStatusPercent
   * and getCurrentStatus see its progress live.
   */
  private final StartupViewHelperStatus status = new StartupViewHelperStatus();

  private final String firstTimeActionsIndicatorFilePath = Configuration.ZALMERIO_ROOT_PATH + "conf/general";
  /**
   * The file is ZALMERIO_ROOT_PATH + conf/general/firstTimeActions.log. Its existence alone blocks
   * the first-time actions on every later start.
   */
  private final File firstTimeActionsIndicatorFile = new File(firstTimeActionsIndicatorFilePath, FIRST_TIME_ACTIONS_INDICATOR_FILE);

  private final boolean useCpuLimit = CPU_LIMIT > 0;
  private CPULimitation cpuLimit;

  private FirstTimeActionsManager() {

  }

  public static synchronized FirstTimeActionsManager getInstance() {
    return current;
  }

  /**
   * Guarded by the started flag, so at most one worker thread is ever launched per instance, and
   * any repeat call does nothing. The worker decides for itself whether there is work to do.
   */
  public synchronized void init() {
    if (!started) {
      started = true;
      Thread t = new Thread(this);
      t.start();
    }
  }

  @Override
  public void run() {
    // running is set only when the actions actually go ahead, so isRunning stays false if the
    // checks fail.
    if (shouldExecuteFirstTimeActions()) {
      running = true;
      executeFirstTimeActions();
    }
  }

  private boolean shouldExecuteFirstTimeActions() {
    boolean shouldExecuteFirstTimeActions = false;

    boolean isDemo = ZalmerioLicenseManager.getInstance().isDemo();
    // Example: with developmentMode true, the indicator file present and a valid license, the
    // result is false because the file already exists.
    if ((isDemo || Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("developmentMode", false)) && !firstTimeActionsIndicatorFile.exists() && SiteManagment.getInstance().getZalmerioManagment().isLicenseValid()) {
      shouldExecuteFirstTimeActions = true;
    }
    return shouldExecuteFirstTimeActions;
  }

  private void executeFirstTimeActions() {
    AuditManager.getInstance().write(10, null, "WIZARDS", "first time execution", "WIZARDS", "Started executing first time actions");
    try {
      // The indicator is written before any real work, so a failure in detection or in listener
      // setup is not retried on the next start. If writing it throws, none of the steps below run.
      writeFirstTimeActionsIndicatorFile();
      AuditManager.getInstance().write(10, null, "WIZARDS", "first time execution", "WIZARDS", "Wrote first time actions indicator file");
      executeAutomaticDetectionWizard();
      createPredefinedListeners();
      loadAndPersistAccounts(PREDEFINED_ACCOUNTS_DIR);
      AuditManager.getInstance().write(10, null, "WIZARDS", "first time execution", "WIZARDS", "Executed local applications detection and generation");
    } catch (Exception e) {
      log.error("An error occurred while executing first time actions", e);
    } finally {
      // Cleared in finally, so pollers stop seeing a running state even when a step throws.
      running = false;
    }
    AuditManager.getInstance().write(10, null, "WIZARDS", "first time execution", "WIZARDS", "Finished executing first time actions");
  }
  /**
   * JSON source holding the syslog, HTTP and SAP listener lists read by createPredefinedListeners.
   */
  public static final String LISTENERS_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/accounts/predefinedAccounts.json";
  public static final String PREDEFINED_ACCOUNTS_DIR = Configuration.ZALMERIO_ROOT_PATH + "conf/accounts/predefined";

  /**
   * Does nothing when loadListeners returns an empty Optional.
   */
  private void createPredefinedListeners() {
    Optional<OobListenersAccounts> accountsFromFile = ListenersManager.getInstance().loadListeners(LISTENERS_FILE);
      if (accountsFromFile.isPresent()){
        try {
          // One counter numbers the listeners across all three lists. For example, two syslog
          // listeners and one HTTP listener get ids 1, 2 and 3. Because there is a single try
          // block, an exception stops every listener after the failing one.
          long currentId = 1
              ;
          for (SyslogServerAccount listener : accountsFromFile.get().getSyslogListeners()){
            // Syslog listeners may be moved to a nearby free port, or given 0 when none is found,
            // before they are registered in the AddressBook.
            listener.setPort(oobListenerPortCheck(listener.getPort(), listener.getType()));
            listener.setId(Long.toString(currentId++));
            ListenersManager.getInstance().addLogNamePattern(listener,listener.getAccountName());
            AddressBook.getInstance().addAccount(listener);
          }
          for (HttpListenerAccount listener : accountsFromFile.get().getHttpListeners()){
            listener.setId(Long.toString(currentId++));
            ListenersManager.getInstance().addHttpListenerAccount(listener, "httpListenersModule", "httpListenersModule");
          }
          for (SapListenerAccount listener : accountsFromFile.get().getSapListeners()){
            listener.setId(Long.toString(currentId++));
            ListenersManager.getInstance().addHttpListenerAccount(listener, "sapListenersModule", "sapListenersModule");
          }

        } catch (Exception e) {
          log.error("Couldn't initiate predefined listener", e);
        }
      }
  }

  /**
   * Persistence runs only if loading did not throw; any failure is logged and swallowed.
   */
  private static void loadAndPersistAccounts(String accountPath) {
    PredefinedAccountsLoader loader = new PredefinedAccountsLoader();
    try {
      loader.load(accountPath);
      // persist the accounts
      new PluginPredefinedAccountActionUpgrade()
              .setPaths(List.of("accounts/predefined"))
              .run();
    } catch (Exception e) {
      log.error("Couldn't initiate predefined flux policy account", e);
    }
  }


  /**
   * Retry tuning for oobListenerPortCheck. It is protected so subclasses can change the timing.
   */
  protected int reinitAttempts = 2;
  protected int portAttempts = 5;
  protected long reinitInterval = 1000;

  /**
   * Maps syslogTcpServer to tcp and syslogUdpServer to udp; any other type logs an error and
   * returns 0. The start port is tested once. If it is busy, each following port is tested up to
   * reinitAttempts times, with a sleep of reinitInterval after every test, including a successful
   * one. Example with the defaults: a busy 514 leads to tries on 515 to 519, sleeping up to 10
   * seconds in total, and 0 is returned if 519 is still taken.
   */
  public int oobListenerPortCheck(int startPort, String type) throws InterruptedException {
    int retVal = startPort;
    String listenerType = null;
    if (type.equals("syslogTcpServer")){
      listenerType = "tcp";
    }else if (type.equals("syslogUdpServer")){
      listenerType = "udp";
    }
    if (listenerType!=null){
      boolean portAvailable = ZalmerioUtil.isPortAvailable(retVal,listenerType);
      while (!portAvailable && retVal-startPort < portAttempts){
        retVal++;
        for (int i=0;!portAvailable && i<reinitAttempts; i++){
          portAvailable = ZalmerioUtil.isPortAvailable(retVal,listenerType);
          Thread.sleep(reinitInterval);
        }
      }
      // 0 tells the caller that no port was found.
      if (!portAvailable){
        log.error("Cannot initiate OOB listener "+type+", port " + retVal + " didn't find available ports");
        return 0;
      }else{
        return retVal;
      }
    }else{
      log.error("Cannot initiate OOB listener "+ type);
      return 0;
    }
  }

  private void writeFirstTimeActionsIndicatorFile() throws IOException {
    // Overwrites any existing file; only the file's existence is checked later.
    try (FileOutputStream fos = new FileOutputStream(firstTimeActionsIndicatorFile)) {
      fos.write("First time actions executed".getBytes());
    }
  }

  /**
   * Detects local applications against the startup wizards. It selects only those whose metadata
   * does not yet exist, passes the count on, and generates configuration through createConf.
   * Example: if A already has metadata and B and C do not, then B and C are selected, the count is
   * 2, and the system message lists "B, C".
   */
  private void executeAutomaticDetectionWizard() throws Exception {
    SiteManagment mgmt = SiteManagment.getInstance();
    WizardManager wmg = mgmt.getWizardManager(null);
    WizardInfo[] wizards = wmg.getStartupWizards(null);
    StartupViewHelper helper = new StartupViewHelper(null);
    helper.setStartupViewHelperStatus(status);
    if(DASHBOARD_CPU_LIMIT > 0) {
      helper.setDashboardCpuLimit(DASHBOARD_CPU_LIMIT);
    }
    if(INDEX_CPU_LIMIT > 0) {
      helper.setIndexCpuLimit(INDEX_CPU_LIMIT);
    }
    if(REPORTS_CPU_LIMIT > 0) {
      helper.setReportsCpuLimit(REPORTS_CPU_LIMIT);
    }
    helper.detectLocalApps(null, wizards);
    ArrayList apps = helper.getLocalApps();
    int numberOfSelectedLocalApps = 0;
    StartupApplication app = null;
    StringBuilder appNames = new StringBuilder();
    for (Object o: apps) {
      app = (StartupApplication) o;
      if (helper.isAppMetaDataExists(app, null)) {
        app.setSelected(false);
      } else {
        app.setSelected(true);
        numberOfSelectedLocalApps++;
        // The separator goes only between names, never before the first one.
        if(!appNames.isEmpty()) {
          appNames.append(", ");
        }
        appNames.append(app.getName());
      }
    }
    helper.setNumberOfSelectedLocalApps(numberOfSelectedLocalApps);
    helper.createConf(null);
    // The appDetected message is added only when at least one application was selected.
    if(!appNames.isEmpty()) {
      ZalmeRioSystemMnager.getInstance().getSystemMessages().addSystemMessage(ZalmeRioSystemMnager.getInstance().getConfig().getSystemMessage("appDetected",
              new String[] {"APPS_NAME"}, new String[] {appNames.toString()}, null));
    }
  }

  public boolean isRunning() {
    return running;
  }

  public String[] getAllStatuses() {
    return status.getAllStatus();
  }

  /**
   * Returns null unless the current status is a JobStatus; only that type carries a percentage.
   */
  public String getStatusPercent() {
    String result = null;
    Status currentStatus = status.getCurrentStatusObject();
    if (currentStatus instanceof JobStatus) {
      JobStatus jobStat = (JobStatus) currentStatus;
      result = String.valueOf(jobStat.getPrecentPosition());
    }
    return result;
  }

  public String getCurrentStatus() {
    String result = null;
    Status currentStatus = status.getCurrentStatusObject();
    // Null when no status has been recorded yet.
    if (currentStatus != null) {
      result = currentStatus.getCurrentStatus();
    }
    return result;
  }
}
