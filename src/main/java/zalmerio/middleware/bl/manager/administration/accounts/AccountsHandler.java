/*
 * Converts accounts between the core media model, stored in the AddressBook singleton, and the
 * middleware pojo Account subclasses, and runs the account operations built on that. Reads go
 * through AccountsAPIHelper or AddressBook into convertModel, which picks a get*Account builder by
 * core class. Writes go back through getCoreAccount, whose getCore*Account builders validate into
 * an ErrorAccount and refill stored passwords left null before AddressBook stores them.
 * Verification is throttled by a limiter shared by every instance, and setUserContext must be
 * called before paths are named or audit records written. Action lists come from configuration and
 * plugin metadata.
 */
package zalmerio.middleware.bl.manager.administration.accounts;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.media.AccountAdministrationRequest;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.api.AccountsAPIHelper;
import zalmerio.eye.media.api.AccountsRequest;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.media.auth.win.WinAuthenticationAccount;
import zalmerio.eye.media.aws.AWSAccount;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.XpoDriverInfo;
import zalmerio.eye.media.db.XpoDriversManager;
import zalmerio.eye.media.db.admin.DBAccountBuilder;
import zalmerio.eye.media.db.admin.DBAccountBuilderFactory;
import zalmerio.eye.media.dfs.hdfs.HDFSAccount;
import zalmerio.eye.media.error.ErrorAccount;
import zalmerio.eye.media.ext.ExternalAccount;
import zalmerio.eye.media.ext.ExternalMediasManager;
import zalmerio.eye.media.gae.GAEAccount;
import zalmerio.eye.media.jms.JMSAccount;
import zalmerio.eye.media.plugins.PluginAccount;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.media.security.account.AccountVerificationLimitRequest;
import zalmerio.eye.media.security.account.limiter.AccountVerificationHostPortLimiter;
import zalmerio.eye.media.snmp.SNMPAccount;
import zalmerio.eye.media.telsh.TelShMediaPoolManager;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.media.telsh.TelnetAccountPolicy;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginManagerHelper;
import zalmerio.eye.plugin.PluginSubpartMetadata;
import zalmerio.eye.remote.RemoteApiHelper;
import zalmerio.eye.site.TelShActivityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.uri.UrnUtil;
import zalmerio.middleware.bl.commons.ModelHandler;
import zalmerio.middleware.bl.commons.configuration.Action;
import zalmerio.middleware.bl.commons.configuration.ActionHelper;
import zalmerio.middleware.bl.commons.results.GenericResult;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingResourceException;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.FoldersAndLogsHelper;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.Account;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.DatabaseAccount;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.DueFieldWrapper;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.EnableAccountDetails;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.GoogleAccount;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.HadoopAccount;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.MultipleAccountIdsDetails;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.S3Account;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.SNMPVersion;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.SshAccount;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.WindowsAccount;
import zalmerio.middleware.bl.manager.administration.pojo.enums.AccountStatus;
import zalmerio.tools.ZalmerioSystemInfo;

/**
 * The user context and the path-name cache belong to each instance, while the configuration
 * strings and the verification limiter are static and shared by every instance.
 */
public class AccountsHandler extends ModelHandler{
	private static final Logger log = Logger.getLogger(AccountsHandler.class);
	/**
	 * Type key that marks an ExternalAccount as an S3 bucket. It picks getS3Account when reading
	 * and is the type passed to ExternalMediasManager when writing.
	 */
	private static final String EXT_S3_TYPE = "s3";
	private UserContext userContext;
	/**
	 * Semicolon-separated type,display-name pairs, read once when the class loads. For example,
	 * the default entry "ssh,SSH" maps key ssh to label SSH. The parsers below skip entries that
	 * do not split into exactly two parts.
	 */
	private static String accountTypesStr = Configuration.getInstance().getPropertiesManager().getProperty("account.types","ssh,SSH;winAuthentication,Windows Authentication;remote,Remote ZalmeRio;db,Database;hdfs,Hadoop;s3,AWS S3 Bucket;external,AWS S3 Bucket;snmp,SNMP;jms,JMS;gae,Google App Engine" );
	/**
	 * Semicolon-separated alias,target pairs, read once at class load. With the default value,
	 * both remoteAgent and remoteProxy map to the remote account type (see extractAlias).
	 */
	private static String subpartAliasesStr = Configuration.getInstance().getPropertiesManager().getProperty("accounts.subpart.aliases","remoteAgent,remote;remoteProxy,remote");
	/**
	 * Static, so verification attempts counted for a host and port are shared across every handler
	 * instance and every request.
	 */
	private static AccountVerificationHostPortLimiter accountVerificationHostPortLimiter = new AccountVerificationHostPortLimiter();
	/**
	 * Orders plugin account actions alphabetically by display name in getActions.
	 */
	protected static Comparator<Action> accountNameComparator = Comparator.comparing(Action::getDisplayName);
	
	/**
	 * Caches each connection path id with its readable name for this instance, so each distinct
	 * path is resolved at most once. A failed lookup caches the raw id instead.
	 */
	protected Map<String, String> connectionsPathNamesMap = new HashMap<String, String>();
	
	/**
	 * Resolves aliases, builds the one-property JSON {"type": ...} and lets Jackson deserialize it
	 * into an Account, so the concrete class comes from how Account maps its type property. For
	 * example, remoteAgent becomes {"type":"remote"}. Any failure, including an unknown type, is
	 * rethrown as a plain Exception naming the original type, and the cause is dropped.
	 */
	public Account getAccountByType(String type) throws Exception {
		try {
			ObjectMapper mapper = new ObjectMapper();
			
			JSONObject json = new JSONObject();
			String updatedType = extractFilterType(type);
			json.put("type", updatedType);
			
			String jsonStr = json.toJSONString();
			return mapper.readValue(jsonStr, Account.class);
		}
		catch(Exception e) {			
			throw new Exception("Invalid account type " + type);
		}
	}
	
	/**
	 * Lists accounts on the local path only, by delegating with an empty path-id set.
	 */
	public List<Account> listAccounts(UserContext userContext, String filterType, boolean detailed, boolean excludeListeners) throws Exception {
		return listAccounts(userContext, filterType, detailed, excludeListeners, new HashSet<String>());	
	}
	
	
	/**
	 * Runs one AccountsAPIHelper query per path id and concatenates the results in the set's
	 * iteration order. With a null or empty set, a single query with a null path is made.
	 */
	public List<Account> listAccounts(UserContext userContext, String filterType, boolean detailed, boolean excludeListeners, Set<String> pathIds) throws Exception {

		// The same request object, carrying the type filter and the listener exclusion, is reused
		// for every path.
		AccountsRequest request = new AccountsRequest().setFilterType(filterType).setExcludeListeners(excludeListeners);
		
		List<Account> accounts = new ArrayList<>();
		
		// CollectionUtils.isNotEmpty treats a null set like an empty one, so null also means a
		// local-only query.
		if(CollectionUtils.isNotEmpty(pathIds)) {
			for (String pathId : pathIds) {
				accounts.addAll(fetchAccountsForPathId(userContext, request, detailed, pathId));
			}
		}
		else {
			accounts.addAll(fetchAccountsForPathId(userContext, request, detailed, null));
		}
		return accounts;	
	}
	
	
	
	/**
	 * Fetches the core accounts for one path and converts each of them; a null list from the
	 * helper yields an empty result.
	 */
	private List<Account> fetchAccountsForPathId(UserContext userContext, AccountsRequest request,
			boolean detailed, String pathId) throws Exception {
		
		List<zalmerio.eye.media.Account> xplgAccs = AccountsAPIHelper.getListAccounts(request, userContext, pathId);
		
		List<Account> result = new ArrayList<>();
		if (xplgAccs != null) {
			for (zalmerio.eye.media.Account xplgAcc : xplgAccs) {
				// The account's own connection path takes precedence over the requested one, so
				// convertModel names the path the account is reported on. When both are null, no
				// account path is set.
				result.add(convertModel(xplgAcc, detailed, xplgAcc.getConnectionPath() == null ? pathId : xplgAcc.getConnectionPath()));
			}
		}
		return result;
	}
	
	/*
	 * A URN account id is split into its connection path and the account id on that path.
	 */
	public Account fetchAccount(UserContext userContext, String accountId, boolean detailed) throws Exception {
		
		String pathId = null;
		
		if(UrnUtil.isURN(accountId)) {
			pathId = UrnUtil.removeLastFromConnectionPath(accountId);
			accountId = UrnUtil.getLastResourcePath(accountId);
		}
			
		// Filters by a single id or name. The first converted match is returned, or null when
		// nothing matches.
		AccountsRequest request = new AccountsRequest().setFilterIdsOrNames(Set.of(accountId));
		List<Account> accounts = fetchAccountsForPathId(userContext, request, detailed, pathId);
		return accounts != null && !accounts.isEmpty() ? accounts.get(0) : null;
	}
	
	/**
	 * Reads straight from the AddressBook by id rather than through AccountsAPIHelper. With
	 * duplicate set, the core object's id is cleared and its name suffixed before conversion, so
	 * "db1" becomes "db1 - duplicated". Both changes are made on a copy, so the stored account
	 * keeps its id and name.
	 */
	public Account getAccount(UserContext userContext, String accountId, boolean detailed, boolean duplicate) throws Exception {
		zalmerio.eye.media.Account account = AddressBook.getInstance().getAccountById(accountId);
		if (account != null) {
			if (duplicate) {
				account = (zalmerio.eye.media.Account) account.clone();
				account.setId(null);
				account.setAccountName(account.getAccountName() + " - duplicated");
			}
			return convertModel(account, detailed);
		}		
		return null;
	}

	/**
	 * Looks up an exact account name in the AddressBook and returns null when it is absent.
	 * checkIfAccountsHaveTheSameName relies on this.
	 */
	public Account getAccountByName(String accountName, boolean detailed) {
		zalmerio.eye.media.Account account = AddressBook.getInstance().getAccountByName(accountName);
		if (account != null) {
			return convertModel(account, detailed);
		}
		return null;
	}
	
	/**
	 * Converts without any connection path, so no account path is set on the result.
	 */
	public Account convertModel(final zalmerio.eye.media.Account xplgAccount, boolean detailed) {
		return convertModel(xplgAccount,detailed,null);
	}
	
	/**
	 * Picks a type-specific builder only when detailed is true, testing the core class in the
	 * order shown, so the first matching branch wins. Non-detailed calls, unrecognized core
	 * classes and external accounts whose type is not s3 all fall back to a plain Account. That
	 * plain Account carries only id, name, description, type and status.
	 */
	public Account convertModel(final zalmerio.eye.media.Account xplgAccount, boolean detailed, String pathId) {
		Account result = null;
		if (detailed) {
			if (xplgAccount instanceof TelnetAccount) {
				result = getSSHAccount((TelnetAccount)xplgAccount);
			}
			else if (xplgAccount instanceof HDFSAccount) {
				result = getHadoopAccount((HDFSAccount) xplgAccount);				
			}
			else if (xplgAccount instanceof AWSAccount) {
				result = getAWSAccount((AWSAccount) xplgAccount);	
			}
			else if (xplgAccount instanceof GAEAccount) {
				result = getGoogleAccount((GAEAccount) xplgAccount);	
			}
			else if (xplgAccount instanceof RemoteXplgAccount) {
				result = getRemoteXplgAccount((RemoteXplgAccount) xplgAccount);									
			}
			else if (xplgAccount instanceof AuthenticationAccount) {
				result = getWindowsAccount((WinAuthenticationAccount) xplgAccount);									
			}
			else if (xplgAccount instanceof SNMPAccount) {
				result = getSNMPAccount((SNMPAccount) xplgAccount);									
			}
			else if (xplgAccount instanceof JMSAccount) {
				result = getJMSAccount((JMSAccount) xplgAccount);									
			}
			else if (xplgAccount instanceof ExternalAccount) {
				// External accounts are generic; only those whose external type is exactly "s3"
				// have a detailed model.
				ExternalAccount extAccount = (ExternalAccount)xplgAccount;
				String extType = extAccount.getExternalAccountType();
				if (extType != null && extType.equals(EXT_S3_TYPE)) {
					result= getS3Account(extAccount);									
				}
			}
			else if (xplgAccount instanceof DBAccount) {
				result = getDatabaseAccount((DBAccount) xplgAccount);					
			}
			else if (xplgAccount instanceof PluginAccount) {
				result = getPluginAccount((PluginAccount) xplgAccount);					
			}
		}
		
		if (result == null) {
			result = new Account();
			updateBasicInfo(result, xplgAccount);
		}
		// When a path id is given, its readable name comes from the per-instance cache or, on a
		// miss, from AccountsAPIHelper using this handler's userContext. If naming fails, the raw
		// path id is shown and also cached, so later accounts on that path reuse it without
		// retrying.
		if(StringUtil.isNotEmpty(pathId)) {
			String accountPath = connectionsPathNamesMap.get(pathId);
			if(accountPath == null) {
				accountPath = pathId;
				try {
					accountPath = AccountsAPIHelper.buildConnectionPathWithNames(pathId, getUserContext());
				}catch (Exception e) {
					log.error("Failed to build connection for account path id " + pathId, e);
				}
				result.setAccountPath(accountPath);
				connectionsPathNamesMap.put(pathId, accountPath);
			}
			else {
				result.setAccountPath(accountPath);
			}
		}
		return result;
	}
	
	/**
	 * Works in the reverse direction of convertModel: it dispatches on the middleware pojo class
	 * to a getCore*Account builder. Validating builders return an ErrorAccount instead of
	 * throwing, so callers must check for one. A pojo class not listed here yields null.
	 */
	protected zalmerio.eye.media.Account getCoreAccount(UserContext context, Account account) throws Exception {
		zalmerio.eye.media.Account result = null;
		if (account instanceof SshAccount) {
			result = getCoreSSHAccount((SshAccount) account);
		}
		else if (account instanceof HadoopAccount) {
			result = getCoreHadoopAccount((HadoopAccount) account);
		}
		else if (account instanceof zalmerio.middleware.bl.manager.administration.accounts.pojo.AWSAccount) {
			result = getCoreAWSAccount((zalmerio.middleware.bl.manager.administration.accounts.pojo.AWSAccount) account);
		}
		else if (account instanceof GoogleAccount) {
			result = getCoreGoogleAccount((GoogleAccount) account);
		}
		else if (account instanceof zalmerio.middleware.bl.manager.administration.accounts.pojo.RemoteXplgAccount) {
			result = getCoreRemoteXplgAccount((zalmerio.middleware.bl.manager.administration.accounts.pojo.RemoteXplgAccount) account);
		}
		else if (account instanceof WindowsAccount) {
			result = getCoreAuthenticationAccount((WindowsAccount) account);							
		}
		else if (account instanceof S3Account) {
			result = getCoreExternalAccount((S3Account) account);							
		}
		else if (account instanceof DatabaseAccount) {
			result = getCoreDatabaseAccount((DatabaseAccount) account);							
		}
		else if (account instanceof zalmerio.middleware.bl.manager.administration.accounts.pojo.SNMPAccount) {
			result = getCoreSNMPAccount((zalmerio.middleware.bl.manager.administration.accounts.pojo.SNMPAccount) account);							
		}
		else if (account instanceof zalmerio.middleware.bl.manager.administration.accounts.pojo.JMSAccount) {
			result = getCoreJMSAccount((zalmerio.middleware.bl.manager.administration.accounts.pojo.JMSAccount) account);							
		}
		else if (account instanceof zalmerio.middleware.bl.manager.administration.accounts.pojo.PluginAccount) {
			result = getCorePluginAccount((zalmerio.middleware.bl.manager.administration.accounts.pojo.PluginAccount) account);							
		}
		return result;
	}
	
	/**
	 * Converts the model and reports invalid input through ErrorAccount. The AddressBook then
	 * checks whether the account may be disabled, stores it, and the stored core object is
	 * converted back for the caller. If no builder matched, nothing is stored and the input is
	 * returned unchanged.
	 */
	public Account saveAccount(UserContext context, Account account, boolean detailed) throws Exception {
		zalmerio.eye.media.Account result = getCoreAccount(context, account);
		// Validation errors are handled here, before the AddressBook sees the account.
		if (result instanceof ErrorAccount) {
			((ErrorAccount)result).writeAndThrowError(account.getType());
		}
		if (result != null) {
			AddressBook addressBook = AddressBook.getInstance();
			addressBook.validateDisableAccount(result);
			addressBook.addAccount(result, context);
			return convertModel(result, detailed);
		}		
		return account;
	}
	
	/**
	 * Records a failed verification for the request's host and port, then re-checks the limit. The
	 * failure that reaches the limit therefore surfaces as "Too many attempts" instead of the
	 * connection error.
	 */
	private void handleHostPortScanning(AccountVerificationLimitRequest accountVerificationRequest) throws MiddlewareException {
		accountVerificationHostPortLimiter.handleVerificationAttempts(accountVerificationRequest);
		checkHostPortScanningLimitReached(accountVerificationRequest);
	}
	
	/**
	 * Throws once the shared limiter reports the limit for this request; it records no attempt
	 * itself.
	 */
	private void checkHostPortScanningLimitReached(AccountVerificationLimitRequest accountVerificationRequest) throws MiddlewareException {
		if (accountVerificationHostPortLimiter.isLimitReached(accountVerificationRequest)) {
			throw new MiddlewareException("Too many attempts. Come back later");
		}
	}

	/**
	 * Builds the core account without storing it and tries to connect. Remote ZalmeRio accounts are
	 * first checked with RemoteApiHelper and then, like the others, with the media that matches
	 * the account. Returns true when there is no core account or no media, and true after
	 * media.verify succeeds; every failure throws.
	 */
	public boolean verifyAccount(UserContext context, Account account, boolean isDebug) throws Exception {
		zalmerio.eye.media.Account coreAccount = getCoreAccount(context, account);		
		if (coreAccount instanceof ErrorAccount) {
			((ErrorAccount)coreAccount).writeAndThrowError(account.getType());
		}
		
		AccountVerificationLimitRequest accountVerificationRequest = new AccountVerificationLimitRequest();
		accountVerificationRequest.setContext(context);
		accountVerificationRequest.setCoreAccount(coreAccount);
		
		// Checked before any connection, so a caller already over the limit is refused without
		// opening one.
		checkHostPortScanningLimitReached(accountVerificationRequest);
		
		if (coreAccount != null) {
			if (coreAccount instanceof RemoteXplgAccount) {
				//make sure remote zalmerio server is up and zalmerio on it is up
				boolean res;
				try {
					res = RemoteApiHelper.verifyRemote((RemoteXplgAccount) coreAccount,
							true);
				} catch (Exception exc) {
					// The original exception is rethrown only if recording this attempt did not
					// itself reach the limit.
					handleHostPortScanning(accountVerificationRequest);
					throw exc;
				}

				if (!res) {
					handleHostPortScanning(accountVerificationRequest);
					throw new MiddlewareException("Could not verify Remote ZalmeRio account");
				}	
			}
			// Remote accounts reach this point too, after their remote check has passed.
			Media media = MediaManager.newInstance().getMediaByAccount(coreAccount);
			if (media != null) {
				boolean verify = media.verify(coreAccount, isDebug);
				if(!verify) {
					handleHostPortScanning(accountVerificationRequest);
					// The media's own last error message is preferred over the generic one.
					if(media.getLastErrorMessage() != null) {
						throw new Exception(media.getLastErrorMessage());
					}
					else {
						throw new Exception("Could not connect to account");
					}
				}
				else {
					return verify;
				}
			}						
		}
		return true;
	}
	
	/**
	 * A null id returns false without touching the AddressBook; otherwise removal errors propagate
	 * as exceptions.
	 */
	public boolean removeAccount(UserContext context, String accountId) throws Exception {
		if (accountId != null) {
			AddressBook.getInstance().removeAccount(accountId, context);
			return true;
		}
		return false;
	}
	
	/**
	 * Copies the fields common to every account type from core to model. The enabled flag becomes
	 * both the AccountStatus enum and its name as the state string.
	 */
	protected void updateBasicInfo(final Account acc, final zalmerio.eye.media.Account xplgAccount) {
		acc.setId(xplgAccount.getId());
		acc.setName(xplgAccount.getAccountName());
		acc.setDescription(xplgAccount.getDescription());
		acc.setType(xplgAccount.getType());
		acc.setState(convertStatus(xplgAccount.isEnabled()).name());
		acc.setStatus(convertStatus(xplgAccount.isEnabled()));
		
	}
	
	/**
	 * Copies only id, name and description to the core account. Type, enabled flag and
	 * type-specific fields are set by each getCore*Account builder.
	 */
	protected void updateCoreBasicInfo(final Account acc, final zalmerio.eye.media.Account xplgAccount) {
		xplgAccount.setId(acc.getId());
		xplgAccount.setAccountName(acc.getName());
		xplgAccount.setDescription(acc.getDescription());
	}
	
	/**
	 * Converts the given plugin account to {@link zalmerio.middleware.bl.manager.administration.accounts.pojo.PluginAccount}.
	 * 
	 * @param xplgAccount plugin account
	 * @return {@link zalmerio.middleware.bl.manager.administration.accounts.pojo.PluginAccount}
	 */
	protected Account getPluginAccount(PluginAccount xplgAccount) {
		zalmerio.middleware.bl.manager.administration.accounts.pojo.PluginAccount result = new zalmerio.middleware.bl.manager.administration.accounts.pojo.PluginAccount();
		updateBasicInfo(result, xplgAccount);
		result.setPluginKey(xplgAccount.getPluginKey());
		result.setUserData(xplgAccount.getUserData());
		return result;
	}
	
	/**
	 * Converts the given plugin account to {@link zalmerio.eye.media.Account}.
	 * <br><br>
	 * Secure fields left empty in the given userData {@link JSONObject} are taken
	 * from the already stored account.
	 * 
	 * @param xplgAccount plugin account
	 * @return {@link zalmerio.eye.media.Account}
	 */
	protected zalmerio.eye.media.Account getCorePluginAccount(zalmerio.middleware.bl.manager.administration.accounts.pojo.PluginAccount xplgAccount) {
		PluginAccount result = new PluginAccount();
		updateCoreBasicInfo(xplgAccount, result);
		result.setPluginKey(xplgAccount.getPluginKey());
		Collection<String> allSecureFields = PluginManager.getInstance().getAllSecureFields(xplgAccount.getPluginKey());
		JSONObject newUserData = xplgAccount.getUserData();
		// The stored account with the same id supplies secure values that the form left blank. For
		// example, if password is a secure field, stored userData {"password":"p"} merged with new
		// {"password":""} ends up with "p". Keys missing from the new data count as empty too,
		// while non-secure fields are never copied back.
		PluginAccount originalAccount = (PluginAccount) AddressBook.getInstance().getAccountById(xplgAccount.getId());
		if(originalAccount != null) {
			JSONObject originalAccountUserData = originalAccount.getUserData();
			for (Object key : originalAccountUserData.keySet()) {
				if(allSecureFields.contains(key) && StringUtils.isEmpty((String) newUserData.get(key))) {
					Object originalValue = originalAccountUserData.get(key);
					if(originalValue != null) {
						// Writes into the userData object taken from the incoming model, and that
						// object is then set on the core account.
						newUserData.put(key, originalValue);
					}
				}
			}	
		}
		result.setUserData(newUserData);
		result.setPluginType(xplgAccount.getPluginType());
		return result;
	}

	/**
	 * Builds the SSH model from a TelnetAccount and its pool policy. A missing or default policy
	 * is replaced by the system default policy and reported as "default"; otherwise the policy
	 * type is "custom". Durations are stored in milliseconds with a unit of min or hours and shown
	 * as a number in that unit, with -1 meaning no limit.
	 */
	protected Account getSSHAccount(TelnetAccount sshAccount) {
		SshAccount result = new SshAccount();
		updateBasicInfo(result, sshAccount);
		result.setNetaddress(sshAccount.getNetAddress());
		result.setPort(sshAccount.getPort());
		result.setUsername(sshAccount.getUserName());
		// SCP maps to true; any other stored connection type, SFTP included, maps to false.
		result.setConType(convertConTypeStrToBool(sshAccount.getTypeOfConnecion()));
		result.setPrivateKeyPath(sshAccount.getPrivateKeyPath());
		result.setEnabled(setEnabled(sshAccount.isEnabled()));
		TelnetAccountPolicy telnetAccountPolicy = (TelnetAccountPolicy) sshAccount.getAccountPolicy();
		result.setAccountPolicyType("custom");
		if (telnetAccountPolicy == null || telnetAccountPolicy.isDefault() ) {
			telnetAccountPolicy = TelShActivityManager.getInstance().getDefaultTelnetAccountPolicy();
			result.setAccountPolicyType("default");
		}
		long poolTimeoutIntervalValue = telnetAccountPolicy.getPoolTimeoutInterval();
		String poolTimeoutIntervalValueType = telnetAccountPolicy.getPoolTimeoutIntervalValueType();
		// Any unit other than min or hours is shown as min.
		poolTimeoutIntervalValueType = convertTypeToTime(poolTimeoutIntervalValueType);
		// -1 passes through unchanged. For example, 7200000 ms with unit hours shows as 2.
		// Division truncates, so 90000 ms in min shows as 1.
		if(poolTimeoutIntervalValue!=-1){
			poolTimeoutIntervalValue = convertMillisToNumber(poolTimeoutIntervalValue,poolTimeoutIntervalValueType);
		}
		DueFieldWrapper sshPoolTimeoutInterval = new DueFieldWrapper(poolTimeoutIntervalValue, poolTimeoutIntervalValueType);
		result.setSshPoolTimeoutInterval0(sshPoolTimeoutInterval);
		Long sessionTimeoutInterval = telnetAccountPolicy.getSessionTimeoutInterval();
		String sessionTimeoutIntervalValueType = telnetAccountPolicy.getSessionTimeoutIntervalValueType();
		sessionTimeoutIntervalValueType = convertTypeToTime(sessionTimeoutIntervalValueType);
		// Here -1 becomes null, so the form shows an empty field for no limit.
		if (sessionTimeoutInterval != -1) {
			sessionTimeoutInterval = convertMillisToNumber(sessionTimeoutInterval, sessionTimeoutIntervalValueType);
		}
		else {
			sessionTimeoutInterval = null;
		}

		DueFieldWrapper sshSessionTimeoutInterval = new DueFieldWrapper(sessionTimeoutInterval, sessionTimeoutIntervalValueType);
		result.setSshSessionTimeoutInterval0(sshSessionTimeoutInterval);
		result.setSshPooledSessions0(setDefaultsForSshPooledSessions(telnetAccountPolicy.getPooledSessions()));
		String pooledSessionTimeoutIntervalValueType = telnetAccountPolicy.getPooledSessionTimeoutIntervalValueType();
		Long pooledSessionTimeoutInterval = telnetAccountPolicy.getPooledSessionTimeoutInterval();
		// The stored value is converted with the stored unit before the unit is normalized, and -1
		// becomes null.
		pooledSessionTimeoutInterval = setDefaultsSshPooledSessionTimeoutIntervalValue(new DueFieldWrapper(pooledSessionTimeoutInterval, pooledSessionTimeoutIntervalValueType));
		pooledSessionTimeoutIntervalValueType = convertTypeToTime(pooledSessionTimeoutIntervalValueType);
		DueFieldWrapper sshPooledSessionTimeoutIntervalValueAndType = new DueFieldWrapper(pooledSessionTimeoutInterval, pooledSessionTimeoutIntervalValueType);
		result.setSshPooledSessionTimeoutInterval0(sshPooledSessionTimeoutIntervalValueAndType);
		// A stored 0 sessions per connection is shown as 7. A max-connections or forward-port
		// value of -1 is shown as empty.
		result.setSshMaxSessionsPerConnection0(setDefaultsForSshMaxSessionsPerConnection(telnetAccountPolicy.getMaxSessionsPerConnection()));
		result.setSshMaxConnections0(setDefaultsForSshMaxConnections(telnetAccountPolicy.getMaxConnections()));
		result.setSshAgentForwardPort0(setDefaultsForSshAgentForwardPort(telnetAccountPolicy.getAgentForwardPort()));
		// The agent timeout is stored in milliseconds and shown in the largest unit that divides
		// it exactly, so 7200000 shows as 2 hours.
		result.setSshAgentForwardTimeout0(convertTimeToNumberAndTypeWithSeconds(telnetAccountPolicy.getAgentForwardTimeout()));		
		return result;
	}
	
	/**
	 * Validates first and returns the ErrorAccount on any problem, so the conversions below can
	 * rely on fields the validator requires, such as the agent timeout value. A null password
	 * keeps the stored one through getCorePassword. Only a custom policy is built; any other
	 * policy type stores null, which getSSHAccount later reads as the default policy.
	 */
	protected zalmerio.eye.media.Account getCoreSSHAccount(SshAccount account) throws MiddlewareException {
		ErrorAccount errorAccount = validateSshAccount(account);
		if (errorAccount.isError()) {
			return errorAccount;
		}
		TelnetAccount result = new TelnetAccount();
		updateCoreBasicInfo(account, result);
		result.setNetAddress(account.getNetaddress());
		result.setPort(account.getPort());
		result.setUserName(account.getUsername());
		result.setPassword(account.getPassword() == null ? getCorePassword(account.getId()) : account.getPassword());
		result.setTypeOfConnecion(convertConTypeBoolToStr(account.isConType()));
		result.setPrivateKeyPath(account.getPrivateKeyPath());
		// Key authentication is switched on exactly when a non-empty private key path is given.
		result.setPublicKey(account.getPrivateKeyPath() !=null && !account.getPrivateKeyPath().isEmpty());
		result.setEnabled(isEnabled(account.getEnabled()));
		if (isAccountPolicyTypeCustom(account.getAccountPolicyType())) {
			TelnetAccountPolicy telnetAccountPolicy = new TelnetAccountPolicy();
			telnetAccountPolicy.setDefault(false);
			String sshPoolTimeoutIntervalType = account.getSshPoolTimeoutInterval().getDropdown();
			Long sshPoolTimeoutIntervalValue = account.getSshPoolTimeoutInterval().getField();
			// For example, 5 with unit min is stored as 300000; -1 and null are stored unchanged.
			sshPoolTimeoutIntervalType = convertTypeToTime(sshPoolTimeoutIntervalType);
			if(sshPoolTimeoutIntervalValue!=null){
				if(sshPoolTimeoutIntervalValue != -1){
					sshPoolTimeoutIntervalValue = convertNumberToMillis(sshPoolTimeoutIntervalValue,sshPoolTimeoutIntervalType);
				}
			}
			telnetAccountPolicy.setPoolTimeoutInterval(sshPoolTimeoutIntervalValue);
			telnetAccountPolicy.setPoolTimeoutIntervalValueType(sshPoolTimeoutIntervalType);
			Long sessionTimeoutInterval = account.getSshSessionTimeoutInterval().getField();
			String sessionTimeoutIntervalType = account.getSshSessionTimeoutInterval().getDropdown();
			sessionTimeoutIntervalType = convertTypeToTime(sessionTimeoutIntervalType);
			if (sessionTimeoutInterval != null) {
				if (sessionTimeoutInterval != -1) {
					sessionTimeoutInterval = convertNumberToMillis(sessionTimeoutInterval, sessionTimeoutIntervalType);
				}
			}
			else {
				// An empty session timeout is stored as -1, meaning no limit.
				sessionTimeoutInterval = -1L;
			}
			telnetAccountPolicy.setSessionTimeoutInterval(sessionTimeoutInterval);
			telnetAccountPolicy.setSessionTimeoutIntervalValueType(sessionTimeoutIntervalType);
			// A null pooled-session count becomes -1, which disables pooling and makes the branch
			// below store -1 for the pooled timeout.
			telnetAccountPolicy.setPooledSessions(getSshPooledSessionsValidValue(account.getSshPooledSessions()));

			if (telnetAccountPolicy.getPooledSessions() > 0) {
				// The value is converted with the raw dropdown unit, while the stored unit is
				// normalized to min or hours.
				telnetAccountPolicy.setPooledSessionTimeoutInterval(getSshPooledSessionTimeoutIntervalValidValue(account.getSshPooledSessionTimeoutInterval()));
				String dropdown = account.getSshPooledSessionTimeoutInterval().getDropdown();
				dropdown = convertTypeToTime(dropdown);
				telnetAccountPolicy.setPooledSessionTimeoutIntervalValueType(dropdown);
			}
			else {
				telnetAccountPolicy.setPooledSessionTimeoutInterval(-1L);
				telnetAccountPolicy.setPooledSessionTimeoutIntervalValueType("min");

			}
			// Null values become 0 for sessions per connection and -1 for connections and for the
			// forward port. A max-connections value below 1 other than -1 also becomes -1.
			telnetAccountPolicy.setMaxSessionsPerConnection(getSshMaxSessionsPerConnectionValidValue(account.getSshMaxSessionsPerConnection()));
			telnetAccountPolicy.setMaxConnections(getSshMaxConnectionsValidValue(account.getSshMaxConnections()));
			telnetAccountPolicy.setAgentForwardPort(getSshAgentForwardPortValidValue(account.getSshAgentForwardPort()));
			// The agent timeout unit may also be sec, and an unknown unit falls back to min. For
			// example, 30 with sec is stored as 30000.
			telnetAccountPolicy.setAgentForwardTimeout(convertNumberToTimeWithSeconds(account.getSshAgentForwardTimeout().getField(), getDefaultValueWithSeconds(account.getSshAgentForwardTimeout().getDropdown())));
			
			result.setAccountPolicy(telnetAccountPolicy);
		}
		else {
			result.setAccountPolicy(null);
		}

		return result;
	}

	/**
	 * Only the exact string custom counts; null, default or any other text means the default
	 * policy.
	 */
	public boolean isAccountPolicyTypeCustom(String accountPolicyType){
		return "custom".equals(accountPolicyType);
	}

	/**
	 * Normalizes a duration unit to min or hours; null and anything else, sec included, become
	 * min.
	 */
	private String convertTypeToTime(String dropdown) {
		if(!"min".equals(dropdown) && !"hours".equals(dropdown))
		{
			dropdown = "min";
		}
		return dropdown;
	}
	
	/**
	 * Maps the stored connection type to the form's boolean; only the exact string SCP is true.
	 */
	public static boolean convertConTypeStrToBool(String conTypeStr) {
		boolean conTypeBool = false;
		if("SCP".equals(conTypeStr)) {
			conTypeBool = true;
		}
		return conTypeBool;
	}
	
	/**
	 * Maps the other way: true gives SCP and false gives SFTP. A round trip therefore turns any
	 * other stored type into SFTP.
	 */
	public static String convertConTypeBoolToStr(boolean conTypeBool) {
		String conTypeStr = "SFTP";
		if(conTypeBool) {
			conTypeStr = "SCP";
		}
		return conTypeStr;
	}

	/**
	 * Collects every problem into one ErrorAccount instead of stopping at the first, starting with
	 * the name check from validateGeneralAccount. Policy fields are checked only for a custom
	 * policy. Durations are converted to milliseconds with the same unit rules used when saving,
	 * and -1 is accepted as no limit where the checks allow it.
	 */
	private ErrorAccount validateSshAccount(SshAccount account) {
		ErrorAccount errorAccount = validateGeneralAccount(account);
		
		if (isAccountPolicyTypeCustom(account.getAccountPolicyType())) {
			String sshPoolTimeoutIntervalType = account.getSshPoolTimeoutInterval().getDropdown();
			Long sshPoolTimeoutIntervalValue = account.getSshPoolTimeoutInterval().getField();		
			Long initialSshPoolTimeoutIntervalValue = account.getSshPoolTimeoutInterval().getField();
			sshPoolTimeoutIntervalType = convertTypeToTime(sshPoolTimeoutIntervalType);
			if(sshPoolTimeoutIntervalValue != null){
				if(sshPoolTimeoutIntervalValue != -1){
					sshPoolTimeoutIntervalValue = convertNumberToMillis(sshPoolTimeoutIntervalValue,sshPoolTimeoutIntervalType);
				}
				// The check uses the converted value but exempts an entered -1. For example, 0 min
				// converts to 0 ms and is rejected.
				if(sshPoolTimeoutIntervalValue < 1 && initialSshPoolTimeoutIntervalValue != -1){
					errorAccount.addErrorToErrorList("Wrong connection pool timeout interval entered. Value must be a positive number");
				}
			}
			else if(isAccountPolicyTypeCustom(account.getAccountPolicyType())){
					errorAccount.addErrorToErrorList("Connection pool timeout interval is empty. Value must be a positive number");
			}
			Long sessionTimeoutInterval = account.getSshSessionTimeoutInterval().getField();
			String sessionTimeoutIntervalType = account.getSshSessionTimeoutInterval().getDropdown();
			sessionTimeoutIntervalType = convertTypeToTime(sessionTimeoutIntervalType);
			if(sessionTimeoutInterval != null){
				if(sessionTimeoutInterval != -1){
					sessionTimeoutInterval = convertNumberToMillis(sessionTimeoutInterval,sessionTimeoutIntervalType);
				}
				// Compared in milliseconds against the manager's minimum, so 1 min becomes 60000
				// ms and passes only if that meets the minimum.
				if(sessionTimeoutInterval != -1 && sessionTimeoutInterval < TelShActivityManager.MINIMUM_SESSION_TIMEOUT_INTERVAL){
						errorAccount.addErrorToErrorList("Wrong session timeout interval entered. Minimum value is " + DateUtil.formatTime(TelShActivityManager.MINIMUM_SESSION_TIMEOUT_INTERVAL) + ", leave blank for no limit");
				}
			}
			Integer sshMaxConnections = account.getSshMaxConnections();
			if(sshMaxConnections != null){
				if(sshMaxConnections != -1 && sshMaxConnections < 1){
					errorAccount.addErrorToErrorList("Wrong number of connections allowed to remote machine entered. Value must be a positive number, leave blank for no limit.");
				}
			}
			Integer sshMaxSessionsPerConnection = account.getSshMaxSessionsPerConnection();
			if(sshMaxSessionsPerConnection != null){
				// Accepts 2 to 7 inclusive; a null value is rejected because the policy is custom.
				if(sshMaxSessionsPerConnection < 2 || sshMaxSessionsPerConnection > 7){
					errorAccount.addErrorToErrorList("Wrong number of sessions allowed per connection entered. Value must be a number between 2 and 7.");
				}
			}
			else if(isAccountPolicyTypeCustom(account.getAccountPolicyType())){
				errorAccount.addErrorToErrorList("Number of sessions allowed per connection is empty and the account policy type is custom.");
			}
			Integer sshPooledSessions = account.getSshPooledSessions();
			if(sshPooledSessions != null){
				if(sshPooledSessions != -1 && sshPooledSessions < 1){
					errorAccount.addErrorToErrorList("Wrong number of pooled sessions allowed entered. Value must be a positive number, leave blank to disable session pooling");
				}
			}
			Long sshPooledSessionTimeoutInterval = account.getSshPooledSessionTimeoutInterval().getField();
			if(sshPooledSessionTimeoutInterval != null){
				// Checked on the raw number, not milliseconds, so any value from -1 upward passes,
				// 0 included.
				if(sshPooledSessionTimeoutInterval < -1){
					errorAccount.addErrorToErrorList("Wrong pooled session timeout interval entered. Minimum value is 1 minute, leave blank for no limit");
				}
			}
			Integer sshAgentForwardPort = account.getSshAgentForwardPort();
			if(sshAgentForwardPort != null){
				if(sshAgentForwardPort < 1){
					errorAccount.addErrorToErrorList("Wrong LogAway Agent forwarding port. Value must be a positive number, leave blank to disable port forwarding.");
				}
			}
			// The agent timeout value is required. Its unit must be present, and its spelling is
			// normalized later when saving.
			Long sshAgentForwardTimeoutField = account.getSshAgentForwardTimeout().getField();
			if(sshAgentForwardTimeoutField != null){
				if(sshAgentForwardTimeoutField < 1){
					errorAccount.addErrorToErrorList("Wrong LogAway Agent timeout. Value must be a positive number");
				}
			}
			else{
				errorAccount.addErrorToErrorList("Wrong LogAway Agent timeout is empty. Value must be a positive number");
			}
			if(account.getSshAgentForwardTimeout().getDropdown() == null){
				errorAccount.addErrorToErrorList("Wrong logAway agent time type. Value must: seconds,minutes or hours.");
			}
		}
		return errorAccount;
	}

	/**
	 * Converts a count in hours, min or sec to milliseconds, so 2 hours gives 7200000; any other
	 * unit gives -1. The value must be non-null, which validateSshAccount ensures before
	 * getCoreSSHAccount calls this.
	 */
	private long convertNumberToTimeWithSeconds(Long value, String type) {
		long result = -1L;
		if ("hours".equals(type)) {
			result = value * 1000 * 60 * 60;
		}
		else if ("min".equals(type)) {
			result = value * 1000 * 60;
		}
		else if("sec".equals(type))
		{
			result = value * 1000;
		}
		return result;
	}

	/**
	 * Keeps hours, min or sec and turns anything else, null included, into min.
	 */
	private String getDefaultValueWithSeconds(String type) {
		if(!"min".equals(type) && !"hours".equals(type) && !"sec".equals(type))
		{
			type = "min";
		}
		return type;
	}

	/**
	 * Picks the largest unit that divides the millisecond value exactly: 7200000 gives 2 hours,
	 * 120000 gives 2 min and 90000 gives 90 sec. Values of 0 or below give an empty field with
	 * unit sec. The argument is unboxed, so it must not be null.
	 */
	public DueFieldWrapper convertTimeToNumberAndTypeWithSeconds(Long value) {
		DueFieldWrapper dueFieldWrapper = new DueFieldWrapper();
		Long numberResult = -1L;
		String typeResult = "sec";
		if (value > 0) {
			if (value % (1000 * 60 * 60) == 0) {
				typeResult = "hours";
				numberResult = value / (1000 * 60 * 60);
			}
			else if (value % (1000 * 60) == 0) {
				typeResult = "min";
				numberResult = value / (1000 * 60);
			}
			else
			{
				// Seconds also truncate, so 1500 ms shows as 1 sec.
				numberResult = value/1000;
			}
		}
		if(numberResult == -1)
		{
			numberResult = null;
		}
		dueFieldWrapper.setField(numberResult);
		dueFieldWrapper.setDropdown(typeResult);
		return dueFieldWrapper;
	}

	/**
	 * Null, meaning forwarding is disabled, is stored as -1; every other value is kept as entered.
	 */
	private Integer getSshAgentForwardPortValidValue(Integer sshAgentForwardPort) {
		Integer result = -1;
		if (sshAgentForwardPort != null) {
			result = sshAgentForwardPort;
		}
		return result;
	}

	/**
	 * Shows a stored -1 forward port as an empty field.
	 */
	private Integer setDefaultsForSshAgentForwardPort(int agentForwardPort) {
		if (agentForwardPort == -1) {
			return null;
		}
		return agentForwardPort;		
	}

	/**
	 * Keeps -1 or any value from 1 upward; null, 0 and other negatives are stored as -1, meaning
	 * no limit.
	 */
	private Integer getSshMaxConnectionsValidValue(Integer sshMaxConnections) {
		Integer result = -1;
		if(sshMaxConnections != null){
			if(sshMaxConnections == -1 || sshMaxConnections >= 1){
				result = sshMaxConnections;
			}
		}
		return result;
	}

	private Integer setDefaultsForSshMaxConnections(int sshMaxConnections) {
		if(sshMaxConnections == -1){
			return null;
		}
		return sshMaxConnections;
	}

	/**
	 * Null becomes 0, which getSSHAccount later shows as 7.
	 */
	public Integer getSshMaxSessionsPerConnectionValidValue(Integer sshMaxSessionsPerConnection) {
		Integer result = 0;
		if(sshMaxSessionsPerConnection != null){
			result = sshMaxSessionsPerConnection;
		}
		return result;
	}

	/**
	 * 0 is shown as 7, the top of the range that validateSshAccount accepts.
	 */
	private Integer setDefaultsForSshMaxSessionsPerConnection(int sshMaxSessionsPerConnection) {
		if(sshMaxSessionsPerConnection==0){
			return 7;
		}
		return sshMaxSessionsPerConnection;
	}

	/**
	 * Null, from a blank form field, becomes -1, which disables pooling.
	 */
	public int getSshPooledSessionsValidValue(Integer sshPooledSessions) {
		if(sshPooledSessions == null){
			return -1;
		}
		return sshPooledSessions;
	}
	
	public Integer setDefaultsForSshPooledSessions(int sshPooledSessions) {
		if(sshPooledSessions==-1){
			return null; //-1 is shown as empty, any other value is kept
		}
		return sshPooledSessions;
	}

	/**
	 * Null becomes -1, meaning no limit, and -1 stays -1. Other values are converted with the
	 * given unit, so 10 min gives 600000 and an unknown unit gives -1.
	 */
	private long getSshPooledSessionTimeoutIntervalValidValue(DueFieldWrapper valueAndType) {
		long result = 0;
		Long value = valueAndType.getField();
		if(value != null){
			result = value;
			if(result != -1){
				result = convertNumberToMillis(result,valueAndType.getDropdown());
			}
		}
		else {
			result = -1;
		}
		return result;
	}

	/**
	 * Turns a stored pooled timeout into a form number. -1 gives null; any other value is divided
	 * down by the unit, giving null for units other than min or hours. The field is unboxed, so it
	 * must not be null.
	 */
	public Long setDefaultsSshPooledSessionTimeoutIntervalValue(
			DueFieldWrapper valueAndType) {
		Long result = null;
		Long value = valueAndType.getField();
		String type = valueAndType.getDropdown();
		if(value != -1)
		{
			result = convertMillisToNumber(value,type);
		}
		return result;
	}

	/**
	 * Divides milliseconds down to min or hours, truncating; any other unit, null included,
	 * returns null.
	 */
	private Long convertMillisToNumber(Long value , String type) {
		Long result = null;
		if("min".equals(type)){
			result = value / 1000 / 60;
		}
		else if("hours".equals(type)){
			result = value / 1000 / 60 / 60;
		}
		return result;
	}
	
	/**
	 * Multiplies a count in min or hours up to milliseconds; any other unit returns -1, the same
	 * as no limit. The arithmetic is long, so 1000 hours gives 3600000000 without overflow.
	 */
	private long convertNumberToMillis(long value, String sshPooledSessionTimeoutIntervalType) {
		long result = -1;
		if("min".equals(sshPooledSessionTimeoutIntervalType)){
			result = value * 1000 * 60;
		}
		else if("hours".equals(sshPooledSessionTimeoutIntervalType)){
			result = value * 1000 * 60 * 60;
		}
		return result;
	}

	/**
	 * Extra HDFS parameters are flattened from a Properties object into a single string for the
	 * form; getCoreHadoopAccount parses that string back.
	 */
	protected Account getHadoopAccount(HDFSAccount hdfsAccount) {
		HadoopAccount result = new HadoopAccount();
		updateBasicInfo(result, hdfsAccount);
		result.setHostaddress(hdfsAccount.getHost());
		result.setPort(hdfsAccount.getPort());
		if (hdfsAccount.getParameters() != null) {
			result.setAdditionalparams(ZalmerioUtil.getStringFromProperties(hdfsAccount.getParameters()));
		}
		return result;
	}
	
	protected zalmerio.eye.media.Account getCoreHadoopAccount(HadoopAccount account) {
		HDFSAccount result = new HDFSAccount();
		updateCoreBasicInfo(account, result);
		result.setPort(account.getPort());
		result.setNetAddress(account.getHostaddress());
		result.setParameters(ZalmerioUtil.getPropertiesFromString(account.getAdditionalparams()) );
		return result;
	}
	
	/**
	 * Only the access key id goes to the model; the secret access key is not copied out.
	 */
	protected Account getAWSAccount(AWSAccount account) {
		zalmerio.middleware.bl.manager.administration.accounts.pojo.AWSAccount result = new zalmerio.middleware.bl.manager.administration.accounts.pojo.AWSAccount();
		updateBasicInfo(result, account);
		result.setAccessKey(account.getAccessKeyId());
		return result;
	}
	
	/**
	 * The secret access key is copied from the model as given.
	 */
	protected zalmerio.eye.media.Account getCoreAWSAccount(zalmerio.middleware.bl.manager.administration.accounts.pojo.AWSAccount account) {
		AWSAccount result = new AWSAccount();
		updateCoreBasicInfo(account, result);
		result.setAccessKeyId(account.getAccessKey());
		result.setSecretAccessKey(account.getSecretKey() == null ? getCorePassword(account.getId()) : account.getSecretKey());		
		return result;	
	}
	
	/**
	 * Only the email is copied out; the password stays in the core account.
	 */
	protected Account getGoogleAccount(GAEAccount account) {
		GoogleAccount result = new GoogleAccount();
		updateBasicInfo(result, account);
		result.setEmail(account.getEmail());
		return result;	
	}
	
	protected zalmerio.eye.media.Account getCoreGoogleAccount(GoogleAccount account) {
		GAEAccount result = new GAEAccount();
		updateCoreBasicInfo(account, result);
		result.setEmail(account.getEmail());		
		result.setPassword(account.getPassword() == null ? getCorePassword(account.getId()) : account.getPassword());		
		return result;	
	}

	/**
	 * The stored HTTP port string is parsed with Integer.parseInt, so a non-numeric port throws
	 * NumberFormatException. A non-empty parent module id is prefixed with Module- and marks the
	 * type CUSTOM, while an empty one leaves DEFAULT. An empty log collection policy id is shown
	 * as defaultLogCollectionPolicy, and the password is not copied out.
	 */
	protected Account getRemoteXplgAccount(RemoteXplgAccount account) {
		zalmerio.middleware.bl.manager.administration.accounts.pojo.RemoteXplgAccount result = new zalmerio.middleware.bl.manager.administration.accounts.pojo.RemoteXplgAccount();
		updateBasicInfo(result, account);
		result.setHostAddress(account.getHostName());
		result.setConType(account.getConType());
		result.setPort(Integer.parseInt(account.getHttpPort()));
		result.setContext(account.getContext());
		result.setUsername(account.getUserName());
		result.setCollectLogs(account.getRemoteType());
		result.setEnabled(setEnabled(account.isEnabled()));		
		boolean isSynchronizeConfiguration = account.isSynchronizeConfiguration();
		result.setSynchronizeConfiguration(isSynchronizeConfiguration);
		String parentModuleId = account.getParentModuleId();
		result.setParentModuleId(convertCoreParentModuleIdToMiddleware(parentModuleId));
		String parentModuleType = "DEFAULT";
		if(StringUtil.isNotEmpty(parentModuleId)){
			parentModuleType = "CUSTOM";
		}
		result.setParentModuleType(parentModuleType);
		String logCollectionPolicyId = account.getLogCollectionPolicyId();
		result.setLogCollectionPolicyId(StringUtil.isEmpty(logCollectionPolicyId) ? "defaultLogCollectionPolicy" : logCollectionPolicyId);
		// Compression is sent as the text true or false.
		result.setShouldCompress(String.valueOf(account.isCompressTraffic()));
		result.setTimeZone(account.getTimeZoneId());

		result.setQuery(account.getQuery());
		return result;
	}

	/**
	 * Validates first and returns the ErrorAccount on any problem. A connection type other than
	 * HTTP or HTTPS, null included, is stored as HTTP. A null password keeps the stored one, and
	 * collectLogs becomes true only for the exact value Agent.
	 */
	protected zalmerio.eye.media.Account getCoreRemoteXplgAccount(zalmerio.middleware.bl.manager.administration.accounts.pojo.RemoteXplgAccount account) {
		ErrorAccount errorAccount = validateRemoteAccount(account);
		if (errorAccount.isError()) {
			return errorAccount;
		}
		RemoteXplgAccount result = new RemoteXplgAccount();
		updateCoreBasicInfo(account, result);
		result.setHostName(account.getHostAddress());
		String conType = account.getConType();
		result.setConType("HTTP".equals(conType) || "HTTPS".equals(conType) ? conType : "HTTP");
		result.setHttpPort(account.getPort().toString());
		result.setContext(account.getContext());
		result.setUserName(account.getUsername());
		
		String password = account.getPassword();
		result.setPwd(password == null ? getCorePassword(account.getId()) : password);
		result.setCollectLogs("Agent".equals(account.getCollectLogs()));
		result.setEnabled(isEnabled(account.getEnabled()));
		// Compression stays on unless the text is false in any letter case, so null and yes both
		// give true.
		result.setCompressTraffic(account.getShouldCompress() == null || !account.getShouldCompress().equalsIgnoreCase("false"));
		
		boolean isSynchronizeConfiguration = account.isSynchronizeConfiguration();
		result.setSynchronizeConfiguration(isSynchronizeConfiguration);
		// The middleware parent module id is turned back into a core id through
		// FoldersAndLogsHelper; a null or empty id passes through unchanged.
		result.setParentModuleId(convertMiddlewareParentModuleIdToCore(account.getParentModuleId()));
		String logCollectionPolicyId = account.getLogCollectionPolicyId();
		// The form value none stands for the default policy and is stored as
		// defaultLogCollectionPolicy.
		result.setLogCollectionPolicyId("none".equals(logCollectionPolicyId) ? "defaultLogCollectionPolicy" : logCollectionPolicyId);
		result.setTimeZoneId(account.getTimeZone());
		
		result.setQuery(account.getQuery());
		return result;
	}
	
	/**
	 * Starts every validation with a fresh ErrorAccount holding at most the missing-name error.
	 * Callers add further errors and then test isError.
	 */
	private ErrorAccount validateGeneralAccount(Account account) {
		ErrorAccount errorAccount = new ErrorAccount();
		if (StringUtil.isEmpty(account.getName())) {
			errorAccount.addErrorToErrorList("Name was not supplied");
		}
		return errorAccount;
	}
	
	/**
	 * Requires a host, a context and a positive port. A parent module is required only when the
	 * parent module type is CUSTOM, and a blank id counts as missing.
	 */
	private ErrorAccount validateRemoteAccount(zalmerio.middleware.bl.manager.administration.accounts.pojo.RemoteXplgAccount account) {
		ErrorAccount errorAccount = validateGeneralAccount(account);
		if (StringUtil.isEmpty(account.getHostAddress())) {
			errorAccount.addErrorToErrorList("Host address was not supplied");
		}
		if (StringUtil.isEmpty(account.getContext())) {
			errorAccount.addErrorToErrorList("URL Context was not supplied");
		}
		if (account.getPort() <= 0) {
			errorAccount.addErrorToErrorList("Port must be a valid number");
		}
		if ("CUSTOM".equals(account.getParentModuleType())) {
			String parentModuleId = account.getParentModuleId();

			if (parentModuleId == null || parentModuleId.trim().equals("")) {
				errorAccount.addErrorToErrorList("No parent module was selected");
			}
		}
		return errorAccount;
	}



	private String convertMiddlewareParentModuleIdToCore(String parentModuleId) {
		return StringUtil.isEmpty(parentModuleId) ? parentModuleId : FoldersAndLogsHelper.getCoreId(parentModuleId);
	}

	/**
	 * Adds the Module- prefix used for module ids on the middleware side, so 12 becomes Module-12;
	 * null and empty ids pass through.
	 */
	private String convertCoreParentModuleIdToMiddleware(String parentModuleId) {
		return StringUtil.isEmpty(parentModuleId) ? parentModuleId : "Module-" + parentModuleId;
	}

	/**
	 * Uses the DBAccountBuilder for the account's driver type to read the stored account, then
	 * parses its connection string back into host, port and database name. An empty port leaves
	 * the model port unset. For driver type other, the raw connection string replaces the parsed
	 * extra info and the database type is added. The type is always db, and the password is not
	 * copied out.
	 */
	protected Account getDatabaseAccount(DBAccount account) {
		DatabaseAccount result = new DatabaseAccount();		
		XpoDriverInfo driverInfo = XpoDriversManager.getInstance().getDriverById(account.getDriverType());
		DBAccountBuilder builder = DBAccountBuilderFactory.createDBAccountBuilder(driverInfo);
		builder.updateFromAccount(account);
		result.setName(builder.getXpoName());
		result.setDescription(builder.getXpoDesc());
		result.setType("db");
		String connString = builder.getConnectionString();		
		result.setDriverName(builder.getDbDriverName());		
		result.setUsername(builder.getUserName());
		builder.updateDataFromConnStr(connString);
		result.setMachineAddress(builder.getHost());
		if (StringUtil.isNotEmpty(builder.getPort())) {
			result.setPort(Integer.parseInt(builder.getPort()));
		}
		result.setDatabaseName(builder.getDbName());
		// Extra connection info becomes the model's connection string, or an empty string when the
		// builder has none.
		result.setConnectionString(builder.getExtraInfo() == null ? "" : builder.getExtraInfo());
		result.setDbType(account.getDriverType());
		result.setId(builder.getId());
		if("other".equals(account.getDriverType())) {
			result.setConnectionString(builder.getConnectionString());
			result.setDatabaseType(builder.getDatabaseType());
		}
		boolean enabled = builder.isEnabled();
		result.setStatus(convertStatus(enabled));
		result.setEnabled(setEnabled(enabled));
		return result;
	}
	
	/**
	 * Fills a fresh builder for the chosen driver from the model and lets updateDbAccount assemble
	 * the core DBAccount. The model's connection string is always passed as extra info, and also
	 * as the full connection string for driver type other. A null password keeps the stored one.
	 */
	protected zalmerio.eye.media.Account getCoreDatabaseAccount(DatabaseAccount account) {
		XpoDriverInfo driverInfo = XpoDriversManager.getInstance().getDriverById(account.getDbType());
		DBAccountBuilder builder = DBAccountBuilderFactory.createDBAccountBuilder(driverInfo);
		builder.setId(account.getId());
		builder.setXpoName(account.getName());
		builder.setXpoDesc(account.getDescription());
		builder.setDbDriverName(account.getDriverName());
		builder.setExtraInfo(account.getConnectionString());
		builder.setHost(account.getMachineAddress());
		if (account.getPort() != null) { 
			builder.setPort(String.valueOf(account.getPort()));
		}
		builder.setDbName(account.getDatabaseName());
		builder.setUserName(account.getUsername());
		builder.setPassword(account.getPassword() == null ? getCorePassword(account.getId()) : account.getPassword());
		builder.setDbDriverType(account.getDbType());
		if("other".equals(account.getDbType())) {
			builder.setConnectionString(account.getConnectionString());
			builder.setDatabaseType(account.getDatabaseType());
		}
		builder.setEnabled(isEnabled(account.getEnabled()));
		builder.updateDbAccount();
		return builder.getDbAccount();
	}
	
	/**
	 * Splits the stored user at the last @ into user name and domain. For example, user@corp gives
	 * user and corp, and a@b@corp gives a@b and corp; without an @ the domain is empty. The stored
	 * user must not be null.
	 */
	protected WindowsAccount getWindowsAccount(WinAuthenticationAccount account) {
		WindowsAccount result = new WindowsAccount();
		updateBasicInfo(result, account);
		String user = account.getUser();
		String domain = "";
		int index = user.lastIndexOf("@");
		if (index != -1) {
			domain = user.substring(index + 1);
			user = user.substring(0, index);
		}
		result.setDomain(domain);
		result.setUsername(user);
		return result;
	}
	
	/**
	 * Rejoins user and domain with @ when a domain is given, reversing getWindowsAccount. A null
	 * password keeps the stored one.
	 */
	protected zalmerio.eye.media.Account getCoreAuthenticationAccount(WindowsAccount account) {
		AuthenticationAccount result = new WinAuthenticationAccount();
		updateCoreBasicInfo(account, result);
		String user = account.getUsername();
		if (StringUtil.isNotEmpty(account.getDomain())) {
			user += "@" + account.getDomain();
		}
		result.setUser(user);
		result.setPassword(account.getPassword() == null ? getCorePassword(account.getId()) : account.getPassword());
		return (WinAuthenticationAccount) result;
	}
	
	/**
	 * The S3 access key lives in the external account's JSON configuration under accessKey; the
	 * secret key is not copied out.
	 */
	protected S3Account getS3Account(ExternalAccount account) {
		S3Account result = new S3Account();
		updateBasicInfo(result, account);
		result.setType(EXT_S3_TYPE);
		JSONObject jsonObj = account.getConfiguration();
		result.setAccessKey((String) jsonObj.get("accessKey"));
		return result;
	}	
	/**
	 * The stored port is a string parsed as an int, so a non-numeric port throws. getSNMPVersion
	 * turns the version number into a name.
	 */
	protected zalmerio.middleware.bl.manager.administration.accounts.pojo.SNMPAccount getSNMPAccount(SNMPAccount account) {
		zalmerio.middleware.bl.manager.administration.accounts.pojo.SNMPAccount result = new zalmerio.middleware.bl.manager.administration.accounts.pojo.SNMPAccount();
		updateBasicInfo(result, account);
		result.setHost(account.getHost());
		result.setPort(Integer.parseInt(account.getPort()));
		result.setVersion(getSNMPVersion(account.getVersion()));
		result.setUseProxy(account.isUseProxy());
		result.setSendToAgent(account.isSendAgentAddress());
		return result;
	}	
	/**
	 * The port goes back as a string, and the version enum goes back as its one-based number,
	 * which getSNMPVersion reads.
	 */
	protected zalmerio.eye.media.Account getCoreSNMPAccount(zalmerio.middleware.bl.manager.administration.accounts.pojo.SNMPAccount account) {
		SNMPAccount result = new SNMPAccount();
		updateCoreBasicInfo(account, result);
		result.setHost(account.getHost());
		result.setPort(String.valueOf(account.getPort()));
		result.setVersion(account.getVersion().ordinal() + 1);
		result.setUseProxy(account.isUseProxy());
		result.setSendAgentAddress(account.isSendToAgent());
		return result;
	}	
	protected zalmerio.middleware.bl.manager.administration.accounts.pojo.JMSAccount getJMSAccount(JMSAccount account) {
		zalmerio.middleware.bl.manager.administration.accounts.pojo.JMSAccount result = new zalmerio.middleware.bl.manager.administration.accounts.pojo.JMSAccount();
		updateBasicInfo(result, account);
		result.setJndiContext(account.getJndiContextFactory());
		result.setJndiProvUrl(account.getJndiProviderUrl());
		result.setUsername(account.getUserName());		
		result.setJmsTopicFactor(account.getTopicConectionFactoryKey());
		result.setJmsQFactory(account.getQueueConectionFactoryKey());
		return result;
	}	
	/**
	 * The user name and password are stored twice, as JMS credentials and as general account
	 * credentials. Only the general password falls back to the stored value when null.
	 */
	protected zalmerio.eye.media.Account getCoreJMSAccount(zalmerio.middleware.bl.manager.administration.accounts.pojo.JMSAccount account) {
		JMSAccount result = new JMSAccount();
		updateCoreBasicInfo(account, result);
		result.setJndiContextFactory(account.getJndiContext());
		result.setJndiProviderUrl(account.getJndiProvUrl());
		result.setJmsUserName(account.getUsername());
		result.setUserName(account.getUsername());
		result.setJmsPassword(account.getPassword());
		result.setPassword(account.getPassword() == null ? getCorePassword(account.getId()) : account.getPassword());
		result.setTopicConectionFactoryKey(account.getJmsTopicFactor());
		result.setQueueConectionFactoryKey(account.getJmsQFactory());
		return result;
	}	
	/**
	 * Creates the core object through ExternalMediasManager for type s3 and stores both keys in a
	 * JSON configuration. If the manager cannot create an s3 account, a
	 * MiddlewareMissingResourceException is thrown instead of returning null.
	 */
	protected zalmerio.eye.media.Account getCoreExternalAccount(S3Account account) throws MiddlewareException {
		ExternalMediasManager externalMediasMgr = ExternalMediasManager.getInstance();
		ExternalAccount result = externalMediasMgr.createExternalAccountByType(EXT_S3_TYPE);
		if (result != null) {
			updateCoreBasicInfo(account, result);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("accessKey", account.getAccessKey());
			jsonObject.put("secretKey", account.getSecretKey() == null ? getCorePassword(account.getId()) : account.getSecretKey());	
			result.setConfiguration(jsonObject);
		}
		else {
			throw new MiddlewareMissingResourceException("Unable to create S3 account");
		}		
		return result;
	}	
	
	/**
	 * Only the exact text enabled is true; null, disabled or any other text is false.
	 */
	private boolean isEnabled(String enabled) {
		return enabled != null && enabled.equals("enabled");
	}
	
	private AccountStatus convertStatus(boolean enabled) {
		return enabled ? AccountStatus.ENABLED : AccountStatus.DISABLED;
	}

	/**
	 * Produces the model's enabled text, the reverse of isEnabled.
	 */
	private String setEnabled(boolean enabled) {
		return enabled ? "enabled" : "disabled";
	}

	/**
	 * Scans all drivers in order and stops at the first one whose type equals the given type.
	 */
	public XpoDriverInfo getDriverInfo(String type) {
		XpoDriversManager driverMgr = XpoDriversManager.getInstance();
		List list = driverMgr.getAllDriversList();
		XpoDriverInfo driverInfo = null;
		boolean found = false;
		int i =0;
		while (!found && i < list.size()) {
			driverInfo = (XpoDriverInfo) list.get(i);
			found = driverInfo != null && driverInfo.getType().equals(type);
			i++;
		}
		return found ? driverInfo : null;
	}
	
	public static String getSNMPVersion(int version) {
		// Returns the enum's toString for version 1 or 2, and null for any other number.
		String result = null;
		version--; //versions are one-based, enum ordinals zero-based
		if (version == SNMPVersion.VERSION_1.ordinal()) {
			result = SNMPVersion.VERSION_1.toString();
		}
		else if (version == SNMPVersion.VERSION_2.ordinal()) {
			result = SNMPVersion.VERSION_2.toString();
		}
		return result;
	}
	
	/**
	 * Fills in a password the form did not send by returning the stored account's password. It
	 * returns an empty string when the AddressBook has no account with this id.
	 */
	private String getCorePassword(String accountId) {
		AddressBook adrsBook = AddressBook.getInstance();
		zalmerio.eye.media.Account xplgAccount = adrsBook.getAccountById(accountId);
		if (xplgAccount != null) {
			return xplgAccount.getPassword();
		}
		return "";
	}
	/**
	 * @return the userContext
	 */
	public UserContext getUserContext() {
		return userContext;
	}

	/**
	 * @param userContext the userContext to set
	 */
	public void setUserContext(UserContext userContext) {
		// Used later by convertModel to name connection paths and by the bulk enable, delete and
		// source-type methods.
		this.userContext = userContext;
	}

	/**
	 * Loads the account in detailed form through a fresh handler, so plugin accounts are
	 * recognized. A plugin account's source type is its plugin key as JSON; any other account
	 * gives its type. A null id returns null.
	 */
	public String getSourceTypeFromAccountID(String accountId) throws Exception{
		AccountsHandler handler = new AccountsHandler();
		Account account = null;
        String sourceType = null;

        if(accountId!=null) {
            account= handler.getAccount(getUserContext(), accountId, true, false);
            if (account instanceof zalmerio.middleware.bl.manager.administration.accounts.pojo.PluginAccount) {
            	sourceType = ((zalmerio.middleware.bl.manager.administration.accounts.pojo.PluginAccount)account).getPluginKey().toJsonString();
            }
            else if (account != null) {
            	sourceType = account.getType();
            }
        }
		return sourceType;
	}
	
	/**
	 * Maps every known account type id to its display name: first the configured general types,
	 * then data source, data forwarder and sender plugins. Later puts replace earlier ones, so an
	 * id that appears twice keeps the last name. The HashMap has no defined order.
	 */
	public HashMap<String, String> getAccountIdToName()
	{
		HashMap<String, String> accountsIdToName = new HashMap<String, String>();
		String[] accountTypesArr = accountTypesStr.trim().split(";");
		for(int i=0; i<accountTypesArr.length; i++)
		{
			// A pair must split into exactly two parts on a comma; anything else is skipped, such
			// as a name that itself contains a comma.
			String[] accountTypeAndName = accountTypesArr[i].trim().split(",");
			if(accountTypeAndName.length == 2)
			{
				accountsIdToName.put(accountTypeAndName[0], accountTypeAndName[1]);
			}
		}
		
		List<PluginSubpartMetadata> plugins = PluginManager.getInstance().getAllDataSourcesMetadatas();
		for(PluginSubpartMetadata plugin : plugins)
		{
			accountsIdToName.put(plugin.getId(), plugin.getDisplayName());
		}
		
		plugins = PluginManager.getInstance().getAllDataForwardersMetadatas();
		for(PluginSubpartMetadata plugin : plugins)
		{
			accountsIdToName.put(plugin.getId(), plugin.getDisplayName());
		}
		
		plugins = PluginManager.getInstance().getAllSendersMetadatas();
		for(PluginSubpartMetadata plugin : plugins)
		{
			accountsIdToName.put(plugin.getId(), plugin.getDisplayName());
		}
		
		return accountsIdToName;
	}
	
	/**
	 * Parses the configured types the same way as getAccountIdToName, without plugins. A
	 * LinkedHashMap is used so the property's order becomes the order of the general actions.
	 */
	public LinkedHashMap<String, String> getGeneralAccountIdToName()
	{
		LinkedHashMap<String, String> accountsIdToName = new LinkedHashMap<String, String>();
		String[] accountTypesArr = accountTypesStr.trim().split(";");
		for(int i=0; i<accountTypesArr.length; i++)
		{
			String[] accountTypeAndName = accountTypesArr[i].trim().split(",");
			if(accountTypeAndName.length == 2)
			{
				accountsIdToName.put(accountTypeAndName[0], accountTypeAndName[1]);
			}
		}
		
		return accountsIdToName;
	}
	
	/**
	 * Clones the single action in the template file once per configured type, setting its label
	 * and source type. A template holding anything other than exactly one action yields an empty
	 * list. Any exception is logged, and the actions built so far are returned.
	 */
	public List<Action> getGeneralAccountsActions() {
		List<Action> result = new ArrayList<Action>();

		try {
			LinkedHashMap<String, String> generalAccountsIdToName = getGeneralAccountIdToName();
			String fileName = "administration/accounts/configuration/accountActionTemplate.json";
			Action[] actionFromFile = ActionHelper.loadActionGroupFromSingleFile(fileName);
			if (actionFromFile.length == 1) {
				for(Map.Entry<String, String> idToName : generalAccountsIdToName.entrySet()) {
					//removing external s3 type from the accounts list in front end
					//removing winAuthentication types for non-windows platform
					if(!"external".equals(idToName.getKey()) && (ZalmerioSystemInfo.isWindows() || !"winAuthentication".equals(idToName.getKey())))	{
						// Each action is a clone, so the template object is never changed.
						Action action = (Action)actionFromFile[0].clone();
						action.setDisplayName(idToName.getValue());
						action.setSourceType(idToName.getKey());
						result.add(action);
					}				
				}
			}
		} catch (Exception e) {
			log.error("Unable to load general account actions", e);
		}
		return result;
	}
		
	/**
	 * Builds one action for every data source plugin and every qualifying data forwarder plugin,
	 * with the plugin key as JSON for the source type. It follows the same one-action template
	 * rule and logging as getGeneralAccountsActions.
	 */
	public List<Action> getPluginAccountsActions() {
		List<Action> result = new ArrayList<Action>();
		try {

			List<PluginSubpartMetadata> dataSourcePlugins = PluginManager.getInstance().
					getAllDataSourcesMetadatas();

			String fileName = "administration/accounts/configuration/accountActionTemplate.json";
			Action[] actionFromFile = ActionHelper.loadActionGroupFromSingleFile(fileName);
			if (actionFromFile.length == 1) {
				for(PluginSubpartMetadata plugin : dataSourcePlugins) {
					Action actionFromPlugin = (Action) actionFromFile[0].clone();
				
					actionFromPlugin.setDisplayName(plugin.getDisplayName());
					actionFromPlugin.setSourceType(plugin.getPluginKey().toJsonString());
					result.add(actionFromPlugin);
				}

				List<PluginSubpartMetadata> accountPlugins = PluginManager.getInstance().
					getAllDataForwardersMetadatas();

				//forwarders are skipped when they define forms but no account form
				for(PluginSubpartMetadata plugin : accountPlugins) {
					if(plugin.getFormsMap() == null || !StringUtil.isEmpty(plugin.getFormsMap().get(ZalmeRioModuleType.ACCOUNT))) {
						Action actionFromPlugin = (Action) actionFromFile[0].clone();
						
						actionFromPlugin.setDisplayName(plugin.getDisplayName());
						actionFromPlugin.setSourceType(plugin.getPluginKey().toJsonString());
						result.add(actionFromPlugin);
					}
				}
			}

		} catch (Exception e) {
			log.error("Unable to load plugin account actions", e);
		}

		return result;
	}
	
	/**
	 * Returns the general actions in configured order, followed by the plugin actions sorted by
	 * display name. When a filter is given, only actions whose source type matches the filter's
	 * alias target, ignoring case, are kept.
	 */
	public List<Action> getActions(String filterType) {
		List<Action> result = new ArrayList<Action>();
		List<Action> generalAccountsActions = getGeneralAccountsActions();
		result.addAll(generalAccountsActions);
		List<Action> pluginAccountsActions = getPluginAccountsActions();
		if(pluginAccountsActions!=null)
		{
			pluginAccountsActions.sort(accountNameComparator);
			result.addAll(pluginAccountsActions);
		}
			
		
		if (StringUtil.isNotEmpty(filterType)) {	
			String finalSourceType = null;			
			// A plugin type name is first replaced by its plugin key JSON so that it can match the
			// plugin actions' source types.
			PluginKey pluginKey = PluginManagerHelper.getPluginKeyByType(filterType);
			if(pluginKey != null) {
				filterType = pluginKey.toJsonString();
			}

			// With the default aliases, filter remoteAgent gives newFilterType remote and
			// finalSourceType remoteAgent. Only the remote action then stays, and its source type
			// is rewritten to remoteAgent. For a filter with no alias, both values are the filter
			// itself.
			String newFilterType = extractFilterType(filterType);
			finalSourceType = extractFinalSourceType(filterType);
			
			String sourceTypeToSet = finalSourceType;

			String filter = newFilterType;
			// The surviving actions are clones, so rewriting their source type does not touch the
			// template.
			result.removeIf(action ->  {					
					if(filter.equalsIgnoreCase(action.getSourceType())) {
						if(StringUtil.isNotEmpty(sourceTypeToSet)) {
							action.setSourceType(sourceTypeToSet);
						}
						return false;
					}
					return true;
			});
		}
		
		return result;
	}
	
	/**
	 * Maps an alias to its target account type, so remoteProxy gives remote; unmatched values are
	 * returned unchanged.
	 */
	public static String extractFilterType(String filterType) {
		return extractAlias(filterType, false);
	}
	
	/**
	 * For a matched alias, returns the alias in its configured spelling, so remoteagent gives
	 * remoteAgent; unmatched values come back unchanged.
	 */
	public static String extractFinalSourceType(String filterType) {
		return extractAlias(filterType, true);
	}
	/**
	 * Scans the alias property in order and returns the first entry whose alias equals the type,
	 * ignoring case; index 0 selects the alias and index 1 the target. The property is parsed on
	 * every call, and the type must not be null.
	 */
	private static String extractAlias(String filterType, boolean sourceType) {
		int index = (sourceType) ? 0 : 1;

		String[] subpartAliasesArr = subpartAliasesStr.trim().split(";");
		for(int i = 0; i < subpartAliasesArr.length; i++)
		{
			String[] accountTypeAndName = subpartAliasesArr[i].trim().split(",");
			if(accountTypeAndName.length == 2 && filterType.equalsIgnoreCase(accountTypeAndName[0]))
			{
				return accountTypeAndName[index];
			}
		}
		
		return filterType;
	}

	/**
	 * Sets the enabled flag on each stored account and saves it back through the AddressBook,
	 * writing an audit record before each change. An id that is not found adds its error. A save
	 * failure is logged, and its message, or a generic one, is added to the errors. success holds
	 * only when no error was met.
	 */
	public GenericResult enableAccountsByIds(EnableAccountDetails enableAccountDetails) {
		List<String> accountIds = enableAccountDetails.getIds();
		boolean isEnabled = enableAccountDetails.isEnabled();
		AddressBook addressBook = AddressBook.getInstance();
		
		GenericResult result = new GenericResult();		
		boolean success = false;	
		List<String> errorMessages = new ArrayList<String>();
		if (accountIds != null) {
			for (String accountId : accountIds) {
				zalmerio.eye.media.Account account = addressBook.getAccountById(accountId);
				if(!isEnabled) {
					// Disabling is first checked by the AddressBook. An exception thrown there
					// ends the whole call, whereas failures while saving do not.
					addressBook.validateDisableAccount(account);
				}
				String name = "";
				if (account != null) {
					name = account.getAccountName();
					AuditManager.getInstance().write(10, getUserContext(), "CHANGE", "enable account", "ACCOUNTS", (isEnabled ? "enable" : "disable") + " account " + name);
					try {
						account.setEnabled(isEnabled);
						addressBook.addAccount(account, getUserContext());
						success = errorMessages.isEmpty();
					}
					catch (Exception e) {
						log.info("Failed to enable account " + name + " with id " + accountId, e);
						success = false;
						if(e.getMessage() != null && e.getMessage().length() != 0){
							errorMessages.add(e.getMessage());
						}
						else{
							errorMessages.add("Account enabling failed");
						}
					}
					// SSH session pools are refreshed after every attempt, whether or not the save
					// succeeded.
					if(account instanceof TelnetAccount) {
						TelShMediaPoolManager.getInstance().updatePool((TelnetAccount) account);
					}
				}
				else {
					success = false;
					errorMessages.add("Account " + accountId + " was not found");
				}
			}
		}
		else {
			errorMessages.add("No account was given, please refresh and try again");
		}
		
		result.setSuccess(success);
		result.setErrorMessages(errorMessages);
		return result;
	}

	/**
	 * Removes each stored account through an AccountAdministrationRequest that carries the four
	 * cleanup flags, writing an audit record before each removal. An unknown id adds its error. Each
	 * failure adds its message, or a generic one, to the errors while the loop continues, and a
	 * null id list gives a single error message.
	 */
	public GenericResult deleteAccountsByIds(MultipleAccountIdsDetails multipleAccountIdsDetails, boolean removeCollectionUnits, 
			boolean removeStorageLbms, boolean removeListenerLbms, boolean removeCollectedData) {
		GenericResult result = new GenericResult();
		boolean success = false;

		List<String> errorMessages = new ArrayList<String>();
		UserContext userContext = getUserContext();
		List<String> accountIds = multipleAccountIdsDetails.getIds();
		if(accountIds != null) {
			for (String accountId : accountIds) {
				AddressBook adbok = AddressBook.getInstance();
				zalmerio.eye.media.Account account = adbok.getAccountById(accountId);
				String name = "";
				if (account != null) {
					name = account.getAccountName();
					AuditManager.getInstance().write(10, userContext, "CHANGE", "remove account", "ACCOUNTS", "remove account " + name);
					try {
						AccountAdministrationRequest accountAdministrationRequest = new AccountAdministrationRequest(account, userContext);
						accountAdministrationRequest.setRemoveCollectionUnits(removeCollectionUnits);
						accountAdministrationRequest.setRemoveStorageLbms(removeStorageLbms);
						accountAdministrationRequest.setRemoveCollectedData(removeCollectedData);
						accountAdministrationRequest.setRemoveListenerLbms(removeListenerLbms);
						adbok.removeAccount(accountAdministrationRequest);
						success = errorMessages.isEmpty();
					}
					catch (Exception e) {
						log.info("Failed to remove account "+name+" with id "+accountId, e);
						success = false;
						if(e.getMessage() != null && e.getMessage().length() != 0){
							errorMessages.add(e.getMessage());
						}
						else{
							errorMessages.add("Account removing failed");
						}
					}
				}
				else {
					success = false;
					errorMessages.add("Account " + accountId + " was not found");
				}
			}	
		}
		else {
			errorMessages.add("No account was given, please refresh and try again");
		}
		
		result.setSuccess(success);
		result.setErrorMessages(errorMessages);
		return result;
	}
	
	/**
	 * Looks up an account with the same name through the given handler. Two plugin accounts clash
	 * only when their plugin keys are equal; any other pair clashes when both model classes are
	 * the same, so an SSH account and a Hadoop account may share a name. A null account gives
	 * false.
	 */
	public boolean checkIfAccountsHaveTheSameName(Account acc, AccountsHandler handler) {
		if(acc != null) {
			Account accWithSameName = handler.getAccountByName(acc.getName(), true);
			if(accWithSameName != null) {
				if(acc instanceof zalmerio.middleware.bl.manager.administration.accounts.pojo.PluginAccount && accWithSameName instanceof zalmerio.middleware.bl.manager.administration.accounts.pojo.PluginAccount) {
					if(((zalmerio.middleware.bl.manager.administration.accounts.pojo.PluginAccount) acc).getPluginKey().equals(((zalmerio.middleware.bl.manager.administration.accounts.pojo.PluginAccount) accWithSameName).getPluginKey())) {
						return true;
					}
				}
				else if(accWithSameName.getClass().equals(acc.getClass())) {
					return true;
				}
			}
		}
		return false;
	}
}
