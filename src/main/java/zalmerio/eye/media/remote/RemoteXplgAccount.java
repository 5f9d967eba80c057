/*
 * Holds connection settings for an account that points at a remote ZalmeRio server, and converts
 * them to and from a DOM element. getConfiguration adds each field as an attribute on top of the
 * base Account element, and setConfiguration reads the same attributes back, so names and value
 * formats must stay matched between the two. The password is hex-encrypted through CryptoUtil on
 * write unless the inherited mode says otherwise. It is decrypted on read only when the useEncrypt
 * attribute is "true". The collectLogs flag decides whether the account reports itself as an agent
 * or a proxy, and that choice also feeds type filtering.
 */
package zalmerio.eye.media.remote;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.core.assets.services.actions.impl.verify.Verifiable;
import zalmerio.core.assets.services.actions.impl.verify.VerifyRequest;
import zalmerio.core.assets.services.actions.impl.verify.VerifyResponse;
import zalmerio.eye.media.Account;
import zalmerio.eye.remote.RemoteApiHelper;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.crypto.CryptoUtil;

/**
 * <p>
 * RemoteXplgAccount keeps data specific to an ZalmeRio server installed on
 * different machine
 * </p>
 * 
 */
public class RemoteXplgAccount extends Account implements Verifiable {

	private static final long serialVersionUID = -8927651672961324293L;
	
	/**
	 * Shared by all instances; encryption and decryption failures are logged here instead of
	 * aborting serialization.
	 */
	static Logger log = Logger.getLogger(RemoteXplgAccount.class);

	public static final String TYPE_REMOTE = "remote";

	//Remote attributes
	public static final String HOST_NAME_ATT = "hostName";
	public static final String CONNECTION_TYPE_ATT = "conType";
	public static final String HTTP_PORT_ATT = "httpPort";
	public static final String CONTEXT_ATT = "context";
	public static final String USER_ATT = "userName";
	public static final String PWD_ATT = "pwd";
	public static final String CURRENT_HOST_ATT = "currentHost";
	public static final String AUTO_LOADING_ATT = "isAutoLoging";
	public static final String USE_ENCRYPT_PWD = "useEncrypt";
	public static final String COLLECT_LOGS_ATT = "collectLogs";
	public static final String SYNCHRONIZE_CONFIGURATION_ATT = "synchronizeConfiguration";
	public static final String PARENT_MODULE_ID_ATT = "parentModuleId";
	public static final String LOG_COLLECTION_POLICY_ID_ATT = "logCollectionPolicyId";
	public static final String COMPRESS_TRAFFIC_ATT = "compressTraffic";
	public static final String QUERY_ATT = "query";

	public static final String CUSTOM = "CUSTOM";
	public static final String DEFAULT_UPPERCASE = "DEFAULT";
	public static final String DEFAULT_LOWERCASE = "default";

	public static final String HTTP = "HTTP";
	public static final String HTTPS = "HTTPS";
	public static final String MODULE = "Module-";
	public static final String NONE = "none";

	protected String hostName = "";

	/**
	 * These defaults hold only for accounts built in code, because setConfiguration overwrites
	 * conType, httpPort and context with whatever the element holds.
	 */
	protected String conType = HTTP;
	protected String httpPort = "30303";
	protected String context = "logeye";
	protected String userName = "";
	protected String pwd = "";
	protected String currentHost = "";
	protected boolean isAutoLoging = false;
	protected boolean useEncrypt = true;
	protected boolean collectLogs = false;
	protected boolean synchronizeConfiguration = false;
	/**
	 * Both IDs are written and read only while synchronizeConfiguration is true; otherwise
	 * setConfiguration leaves their previous values untouched.
	 */
	protected String parentModuleId = null;
	protected String logCollectionPolicyId = null;
	protected boolean compressTraffic = true;
	protected String query;

	public static final String ACCOUNT_TYPE_PROXY = "Proxy";
	public static final String ACCOUNT_TYPE_REMOTE = "Agent";
	

	/** {@inheritDoc} */
	@Override
	public Element getConfiguration(final Document doc) {
		// Base attributes come first, then the remote ones are set on the same element, so a name
		// that matches a base attribute would overwrite the base value.
		final Element elem = super.getConfiguration(doc);

		elem.setAttribute(HOST_NAME_ATT, hostName);
		elem.setAttribute(CONNECTION_TYPE_ATT, conType);
		elem.setAttribute(HTTP_PORT_ATT, httpPort);
		elem.setAttribute(CONTEXT_ATT, context);
		if(userName != null) {
			elem.setAttribute(USER_ATT, userName);
		}
		
		String pwd = null;
		// mode 2 stores no password, mode 1 stores it unencrypted
		if(mode == 2) {
			pwd = "";
		} else {
			 pwd = getPwd();
			 // If encryption throws, the error is logged and pwd keeps its unencrypted value,
			 // which is then written.
			 if (pwd != null && mode != 1) {
				try {
					pwd = CryptoUtil.encryptToHex(pwd);
				} catch (final Exception e) {
					log.error("failed to encrypt pwd for remote xplg account", e);
				}
			 }
			
			 // A null stored password is written as an empty attribute rather than being left out.
			 if(pwd == null) {
				 pwd = "";
			 }
		}
		
		if (pwd != null) {
			elem.setAttribute(PWD_ATT, pwd);
		}

		elem.setAttribute(CURRENT_HOST_ATT, currentHost);
		elem.setAttribute(AUTO_LOADING_ATT, String.valueOf(isAutoLoging));
		elem.setAttribute("classKey", "zalmerio.eye.media.remote.RemoteXplgAccount");
		elem.setAttribute(USE_ENCRYPT_PWD, String.valueOf(mode != 1));
		elem.setAttribute(COLLECT_LOGS_ATT, String.valueOf(collectLogs));
		elem.setAttribute(SYNCHRONIZE_CONFIGURATION_ATT, String.valueOf(synchronizeConfiguration));
		// Written only when synchronization is on, matching the conditional read in
		// setConfiguration.
		if(synchronizeConfiguration) {
			elem.setAttribute(PARENT_MODULE_ID_ATT, parentModuleId);
			elem.setAttribute(LOG_COLLECTION_POLICY_ID_ATT, logCollectionPolicyId);
		}
		elem.setAttribute(COMPRESS_TRAFFIC_ATT, String.valueOf(compressTraffic));
		elem.setAttribute(QUERY_ATT, query);

		return elem;
	}

	/** {@inheritDoc} */
	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);

		// DOM getAttribute returns an empty string, not null, for a missing attribute, so these
		// four fields become "" rather than keeping their defaults.
		hostName = elem.getAttribute(HOST_NAME_ATT);
		conType = elem.getAttribute(CONNECTION_TYPE_ATT);
		httpPort = elem.getAttribute(HTTP_PORT_ATT);
		context = elem.getAttribute(CONTEXT_ATT);
		userName = XMLUtil.getAttribute(elem, USER_ATT, "");
		// An absent or blank attribute means the stored password is read as plain text, and only
		// the exact value "true" turns decryption on, so "TRUE" also counts as plain.
		String useEncryptStr = elem.getAttribute(USE_ENCRYPT_PWD);
		if (useEncryptStr != null && useEncryptStr.trim().length() > 0)
			useEncrypt = useEncryptStr.equals("true");
		else
			useEncrypt = false;

		String pwd = XMLUtil.getAttribute(elem, PWD_ATT, "");
		if (useEncrypt)
			try {
				// On failure the error is logged and the still-encrypted hex text is what reaches
				// setPwd.
				pwd = CryptoUtil.decryptFromHex(pwd);
			} catch (final Exception e1) {
				log.error("Failed to decrypt password - ", e1);
			}
		setPwd(pwd);

		currentHost = elem.getAttribute(CURRENT_HOST_ATT);
		final String isAutoLogingStr = elem.getAttribute(AUTO_LOADING_ATT);
		isAutoLoging = isAutoLogingStr != null && isAutoLogingStr.equals("true");
		collectLogs = XMLUtil.getAttribute(elem, COLLECT_LOGS_ATT, false);
		synchronizeConfiguration = XMLUtil.getAttribute(elem, SYNCHRONIZE_CONFIGURATION_ATT, false);
		if(synchronizeConfiguration) {
			parentModuleId = XMLUtil.getAttribute(elem, PARENT_MODULE_ID_ATT, null);
			logCollectionPolicyId = XMLUtil.getAttribute(elem, LOG_COLLECTION_POLICY_ID_ATT, null);
		}
		compressTraffic = XMLUtil.getAttribute(elem, COMPRESS_TRAFFIC_ATT, true);
		query = XMLUtil.getAttribute(elem, QUERY_ATT, "");
	}

	/**
	 * Log-collecting accounts report "Agent" and all others report "Proxy"; for example,
	 * collectLogs false gives "Proxy".
	 */
	public String getRemoteType() {
		if(isCollectLogs())
			return ACCOUNT_TYPE_REMOTE;
		return ACCOUNT_TYPE_PROXY;
	}

	@Override
	public String getType() {
		return TYPE_REMOTE;
	}

	@Override
	protected String getAssetType() {
		return "asset.account.xplgRemote";
	}

	@Override
	public String getTypeForDisplay() {
		return "Remote ZalmeRio";
	}

	/** {@inheritDoc} */
	@Override
	public VerifyResponse verify(VerifyRequest request) throws Exception {
		final VerifyResponse verifyResponse = new VerifyResponse();		
		// The result depends only on this account's settings passed to
		// RemoteApiHelper.verifyRemote, and only the success flag is set on the response.
		final boolean verify = RemoteApiHelper.verifyRemote(this, true);
		verifyResponse.setSuccess(verify);
		return verifyResponse;
	}

	
	/** {@inheritDoc} */
	@Override
	public boolean isVerifiable() {
		return true;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getConType() {
		return conType;
	}

	public void setConType(String conType) {
		this.conType = conType;
	}

	public String getCurrentHost() {
		return currentHost;
	}

	public void setCurrentHost(String currentHost) {
		this.currentHost = currentHost;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getHttpPort() {
		return httpPort;
	}

	public void setHttpPort(String httpPort) {
		this.httpPort = httpPort;
	}

	public boolean isAutoLoging() {
		return isAutoLoging;
	}

	public void setAutoLoging(boolean isAutoLoging) {
		this.isAutoLoging = isAutoLoging;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isUseEncrypt() {
		return useEncrypt;
	}

	public void setUseEncrypt(boolean useEncrypt) {
		this.useEncrypt = useEncrypt;
	}

	public boolean isCollectLogs() {
		return collectLogs;
	}

	public void setCollectLogs(boolean collectLogs) {
		this.collectLogs = collectLogs;
	}

	public boolean isSynchronizeConfiguration() {
		return synchronizeConfiguration;
	}

	public void setSynchronizeConfiguration(boolean synchronizeConfiguration) {
		this.synchronizeConfiguration = synchronizeConfiguration;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getParentModuleId() {
		return parentModuleId;
	}

	public void setParentModuleId(String parentModuleId) {
		this.parentModuleId = parentModuleId;
	}
	
	public String getDefaultParentModuleName() {
		// The structure comes from the properties manager, with "[ACCOUNT_NAME]" as its default.
		String defaultParentModuleStructure = Configuration.getInstance().getPropertiesManager().getProperty("remoteZalmerio.synchronizeConfiguration.defaultParentModuleStructure", "[ACCOUNT_NAME]");
		// Any value other than the two recognised tokens falls back to "[ACCOUNT_NAME]", so a typo
		// in the property yields the account name.
		if(defaultParentModuleStructure == null || (!defaultParentModuleStructure.equals("[ACCOUNT_NAME]") && !defaultParentModuleStructure.equals("[HOST_ADDRESS]"))) {
			defaultParentModuleStructure = "[ACCOUNT_NAME]";
		}
		
		// "[HOST_ADDRESS]" yields hostName; every other case returns accountName from the base
		// class.
		if(defaultParentModuleStructure.equals("[HOST_ADDRESS]")) {
			return hostName;
		}
		
		return accountName;
	}

	public String getLogCollectionPolicyId() {
		return logCollectionPolicyId;
	}

	public void setLogCollectionPolicyId(String logCollectionPolicyId) {
		this.logCollectionPolicyId = logCollectionPolicyId;
	}

	public boolean isCompressTraffic() {
		return compressTraffic;
	}

	public void setCompressTraffic(boolean compressTraffic) {
		this.compressTraffic = compressTraffic;
	}

	/**
	 * The stored password (the pwd field), as every account answers it.
	 */
	@Override
	public String getPassword() {
		return pwd;
	}

	public String getPass() {
		return "";
	}
	
	/**
	 * Writes the same pwd field as setPwd, so getPwd returns what was passed here.
	 */
	public void setPass(String pass) {
		this.pwd = pass;
	}
	
	@Override
	public boolean isAcceptedByType(final String filterTypes) {
		// When the base filter rejects, the filter is matched again against "remote" plus the
		// remote type, ignoring case. For example, "remoteAgent" accepts a log-collecting account,
		// while "remoteproxy" accepts one that does not collect logs.
		if (!super.isAcceptedByType(filterTypes)) {
			final String type = getType() + getRemoteType();
			return type.equalsIgnoreCase(filterTypes);
		}
		return true;
	}
}
