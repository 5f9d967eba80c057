/*
 * A base account record that round-trips to an XML element: setConfiguration reads attributes,
 * with defaults, plus an optional AccountPolicy child, and getConfiguration writes them back,
 * leaving out optional values that are null. The account is also its own asset data, with
 * AssetMetadata built lazily from the name, description, type and id the first time it is needed.
 * name(), type() and id() fall back to the raw fields when no metadata can be built. Verification
 * is handed to the media that MediaManager finds for this account. Subclasses supply the type and
 * may override the password, host and default policy.
 */
package zalmerio.eye.media;

import com.fasterxml.jackson.annotation.JsonInclude;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetIdBuilder;
import zalmerio.common.assets.config.AssetData;
import zalmerio.common.assets.config.AssetMetadata;
import zalmerio.config.XmlCofingFile;
import zalmerio.core.assets.services.actions.impl.verify.Verifiable;
import zalmerio.core.assets.services.actions.impl.verify.VerifyRequest;
import zalmerio.core.assets.services.actions.impl.verify.VerifyResponse;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

@SuppressWarnings("serial")
public abstract class Account implements XmlCofingFile, Cloneable, AssetData, Asset<AssetData>, Verifiable {
	public static final String ATT_ID="id";
	public static final String ATT_NAME="name";
	public static final String ATT_DESC="description";
	public static final String ACCOUNT_TAG="Account";
	public static final String  ATT_ACC_TYPE="accountType";
	public static final String ATT_MEDIA_CLASS="mediaClass";
	public static final String  ATT_IS_EDITABLE="isEditable";
	public static final String ATT_IS_REMOVABLE="isRemovable";
	public static final String ATT_IS_SYSTEM_ACCOUNT="isSystemAccount";
	public static final String  ATT_ADMIN_EMAIL="adminEmail";
	public static final String ATT_ENABLED="enabled";
	
	public static final String ATT_CLOUD_ACCOUNT_TYPE="cloudAccountType";
	public static final String ATT_CLOUD_ACCOUNT_ID="cloudAccountId";
	public static final String ATT_CLOUD_REGION="cloudRegion";
	public static final String ATT_CLOUD_INSTANCE_ID="cloudInstanceId";
	public static final String ATT_TIME_ZONE_ID="timeZoneId";
	
	private static final long serialVersionUID = 3441758013967286356L;
	protected int mode=0;
	protected String accountName="";
	protected String id=null;
	protected String description="";
	protected String mediaClass=null;
	protected boolean isEditable=true;	
	private boolean isRemovable=true;
	protected boolean isSystemAccount=false;	
	protected AccountPolicy accountPolicy=null;
	protected String adminEmail=null;
	protected boolean enabled=true;	
	
	protected String cloudAccountType=null;
	protected String cloudAccountId = null;
	protected String cloudRegion = null;
	protected String cloudInstanceId = null;
	protected String timeZoneId;
	
	/**
	 * Built once by updateAssetMeta and never rebuilt by this class, so later name or id changes
	 * do not reach it; only setAssetMeta replaces it.
	 */
	protected AssetMetadata assetMeta=null;
	
	protected String implName;

	
	/**
	 * Left out of JSON output when null; it is not written to the XML element.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	protected String connectionPath;	
	
	/**
	 * A null element leaves the account unchanged. DOM getAttribute returns an empty string for a
	 * missing attribute, so id and name become empty rather than null when absent.
	 */
	public void setConfiguration(Element elem) {
		if (elem==null)
			return;
		setId(elem.getAttribute(ATT_ID));
		setAccountName(elem.getAttribute(ATT_NAME));
		setDescription(XMLUtil.getAttribute(elem,ATT_DESC,""));
		// mediaClass is overwritten only by a non-blank attribute, so a missing or blank attribute
		// keeps the current value.
		String str=elem.getAttribute(ATT_MEDIA_CLASS);
		if(!str.trim().isEmpty()) {
			setMediaClass(str);
		}	
		isEditable=XMLUtil.getAttribute(elem,ATT_IS_EDITABLE,true);
		isRemovable=XMLUtil.getAttribute(elem,ATT_IS_REMOVABLE,true);
		isSystemAccount=XMLUtil.getAttribute(elem,ATT_IS_SYSTEM_ACCOUNT,false);
		adminEmail=XMLUtil.getAttribute(elem,ATT_ADMIN_EMAIL,null);
		enabled=XMLUtil.getAttribute(elem,ATT_ENABLED,true);
		
		cloudAccountType=XMLUtil.getAttribute(elem,ATT_CLOUD_ACCOUNT_TYPE,null);
		cloudAccountId=XMLUtil.getAttribute(elem,ATT_CLOUD_ACCOUNT_ID,null);
		cloudRegion=XMLUtil.getAttribute(elem,ATT_CLOUD_REGION,null);
		cloudInstanceId=XMLUtil.getAttribute(elem,ATT_CLOUD_INSTANCE_ID,null);
		timeZoneId=XMLUtil.getAttribute(elem,ATT_TIME_ZONE_ID,null);
		
		// The policy object is created from the element through Configurator; if that returns
		// null, the previous policy is kept.
		Element accountPolicyElement=XMLUtil.getElementByTagName(elem,"AccountPolicy");
		if(accountPolicyElement!=null) {
			Object obj=Configurator.createInstance(accountPolicyElement);
			if(obj!=null) {
				accountPolicy=(AccountPolicy) obj;
				accountPolicy.setConfiguration(accountPolicyElement);
			}
		}
		
		// Runs last so the metadata sees the id, name and description just read; it does nothing
		// if metadata already exists.
		updateAssetMeta();
	}
	
	public Element getConfiguration(Document doc) {
		Element elem=doc.createElement(ACCOUNT_TAG);
		elem.setAttribute(ATT_ID,getId());
		elem.setAttribute(ATT_NAME,getAccountName());
		// The account type comes from the AddressBook singleton and has toString called on it, so
		// it must be non-null for this account.
		elem.setAttribute(ATT_ACC_TYPE, AddressBook.getInstance().getAccountType(this).toString());
		if(getDescription()!=null)
			elem.setAttribute(ATT_DESC,getDescription());
		if(mediaClass!=null)
			elem.setAttribute(ATT_MEDIA_CLASS,getMediaClass());
		// Boolean flags are always written, even at their defaults, while the optional strings
		// below are skipped when null, so reading them back restores null.
		elem.setAttribute(ATT_IS_EDITABLE,String.valueOf(isEditable()));
		elem.setAttribute(ATT_IS_REMOVABLE,String.valueOf(isRemovable()));
		elem.setAttribute(ATT_IS_SYSTEM_ACCOUNT,String.valueOf(isSystemAccount()));
		if(adminEmail!=null)
			elem.setAttribute(ATT_ADMIN_EMAIL,adminEmail);
		elem.setAttribute(ATT_ENABLED,String.valueOf(isEnabled()));
		if(cloudAccountType!=null)
			elem.setAttribute(ATT_CLOUD_ACCOUNT_TYPE,cloudAccountType);
		if(cloudAccountId!=null)
			elem.setAttribute(ATT_CLOUD_ACCOUNT_ID,cloudAccountId);
		if(cloudRegion!=null)
			elem.setAttribute(ATT_CLOUD_REGION,cloudRegion);
		if(cloudInstanceId!=null)
			elem.setAttribute(ATT_CLOUD_INSTANCE_ID,cloudInstanceId);
		if(timeZoneId!=null)
			elem.setAttribute(ATT_TIME_ZONE_ID,timeZoneId);
		
		// Writes only an explicitly set policy; a default from getDefaultAccountPolicy is never
		// serialized.
		if(accountPolicy!=null){
			Element accountPolicyElement= accountPolicy.getConfiguration(doc);
			if(accountPolicyElement!=null)
				elem.appendChild(accountPolicyElement);
		}
		return elem;
	}
	
	/**
	 * Builds only when no metadata exists and the asset type is non-null. Because getAssetType
	 * concatenates, it is non-null unless a subclass overrides it.
	 */
	protected void updateAssetMeta() {
		if (assetMeta==null && getAssetType()!=null) {
			// A local variable shadows the field, so the field is assigned only once the metadata
			// is fully filled in.
			AssetMetadata assetMeta = new AssetMetadata();
			assetMeta.setName(getAccountName());
			assetMeta.setDesc(getDescription());
			assetMeta.setType(getAssetType());
			String id=AssetIdBuilder.newBuilder().id(getId()).type(assetMeta.getType()).build();
			assetMeta.setId(id);
			this.assetMeta=assetMeta;
		}
	}
	
	/**
	 * For example, a getType() of "File" gives "assetFile", and a null type gives "assetnull".
	 */
	protected String getAssetType() {
		return  "asset"+getType();
	}
	public abstract String getType();
	public abstract String getTypeForDisplay();
	
	public boolean isVerifiable() {return false;}
	public String getSubType() {
		return null;
	}
	/**
	 * Object.clone is shallow, so copies share the same policy and metadata objects.
	 */
	public Object clone() throws CloneNotSupportedException{
		return super.clone();
	}	
	
	/**
	 * Null parts become empty strings, so a type "X" with no id gives "X:".
	 */
	public String getTypeAndId() {
		String type=getType();
		if(type==null) type="";
		String id=getId();
		if(id==null) id="";
		return  type+":"+id; 
	}
	
	/**
	 * Looks permissions up by the "Account" tag and the raw id field, not by the asset id.
	 */
	public ModuleMemberPermissions getPermissions() {		 
		return SiteManagment.getInstance().getMetaDataMgr().getApptagsPermissions(Account.ACCOUNT_TAG, id, true, false);
	}
	
	/**
	 * Account does not override equals, so unless a subclass does, this is an identity check.
	 */
	public boolean hasSameSettings(Account acc) {
		return acc!=null && acc.equals(this);
	}
	
	/**
	 * The base account has no password or host; setPassword ignores its argument.
	 */
	public String getPassword() {return null;}
	public void setPassword(String key)  {}	
	public String getHost(){return null;}
	
	/**
	 * An explicit policy wins; otherwise the default is used, which is null unless a subclass
	 * overrides it.
	 */
	public AccountPolicy getAccountPolicy() {
		if(accountPolicy==null)
			return getDefaultAccountPolicy();		
		return accountPolicy;
	}
	
	public AccountPolicy getDefaultAccountPolicy() {
		return null;
	}
	
	/**
	 * Requires non-empty type, account id and instance id; region and time zone are not checked.
	 */
	public boolean isCloudInstance() {
		return cloudAccountType!=null && !cloudAccountType.isEmpty() &&  
				cloudAccountId!=null && !cloudAccountId.isEmpty() &&
				cloudInstanceId!=null && !cloudInstanceId.isEmpty();
	}	
	
	@Override
	public AssetData data() {return this;}	
	
	
	@Override
	public String name() {
		// Builds the metadata first. From then on the name comes from the metadata, so later
		// setName or setAccountName calls do not change it.
		updateAssetMeta();
		return assetMeta==null ? getAccountName(): assetMeta.getName();
	}
	
	@Override
	public String type() {
		updateAssetMeta();
		return assetMeta==null ? getAssetType(): assetMeta.getType();
	}
	
	@Override
	public String id() {
		updateAssetMeta();
		return assetMeta==null ? getId() : assetMeta.getId();
	}
	
	/**
	 * Unlike name(), type() and id(), this does not build the metadata, so it returns null until
	 * one of them or setConfiguration has run.
	 */
	@Override
	public AssetMetadata meta() {
		return assetMeta;
	}
	
	/**
	 * If no media is found, the response is returned without setting success. A failed check with
	 * an error message sets the response fields and then throws, so the caller gets the exception.
	 * A failed check with no message is marked unsuccessful.
	 */
	@Override
	public VerifyResponse verify(VerifyRequest request) throws Exception {
		VerifyResponse verifyResponse =  new VerifyResponse();
		Media media=MediaManager.newInstance().getMediaByAccount(this);
		if(media!=null) {
			boolean verify=media.verify(this,request.isDebug());
			if(!verify && media.getLastErrorMessage()!=null) {
				verifyResponse.setSuccess(false);
				verifyResponse.setErrorMessage(media.getLastErrorMessage());
				throw new Exception(media.getLastErrorMessage());
			}
			verifyResponse.setSuccess(verify);
		}
		return verifyResponse;
	}
	
	/**
	 * Account is Cloneable, so clone is not expected to throw; the checked exception is wrapped as
	 * unchecked, and the cast to the caller's type is unchecked.
	 */
	@Override
	public <A extends Asset<?>> A copy() {
		try {
			return (A) clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Changes only accountName, not a name already stored in assetMeta.
	 */
	@Override
	public void setName(String name) {
		accountName=name;
	}
	/**
	 * A case-insensitive match against a single type name; a null type never matches.
	 */
	public boolean isAcceptedByType(String filterTypes) {
		String type=getType();
		return type!=null && type.equalsIgnoreCase(filterTypes);		 
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}
	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setMediaClass(String mediaClass) {
		this.mediaClass = mediaClass;
	}
	public void setEditable(boolean isEditable) {
		this.isEditable = isEditable;
	}
	public void setRemovable(boolean isRemovable) {
		this.isRemovable = isRemovable;
	}
	public void setSystemAccount(boolean isSystemAccount) {
		this.isSystemAccount = isSystemAccount;
	}
	public void setAccountPolicy(AccountPolicy accountPolicy) {
		this.accountPolicy = accountPolicy;
	}
	public void setAdminEmail(String adminEmail) {
		this.adminEmail = adminEmail;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public void setCloudAccountType(String cloudAccountType) {
		this.cloudAccountType = cloudAccountType;
	}
	public void setCloudAccountId(String cloudAccountId) {
		this.cloudAccountId = cloudAccountId;
	}
	public void setCloudRegion(String cloudRegion) {
		this.cloudRegion = cloudRegion;
	}
	public void setCloudInstanceId(String cloudInstanceId) {
		this.cloudInstanceId = cloudInstanceId;
	}
	public void setTimeZoneId(String timeZoneId) {
		this.timeZoneId = timeZoneId;
	}
	public void setAssetMeta(AssetMetadata assetMeta) {
		this.assetMeta = assetMeta;
	}	
	public int getMode() {
		return mode;
	}
	public String getAccountName() {
		return accountName;
	}
	public String getId() {
		return id;
	}
	public String getDescription() {
		return description;
	}
	public String getMediaClass() {
		return mediaClass;
	}
	public boolean isEditable() {
		return isEditable;
	}
	public boolean isRemovable() {
		return isRemovable;
	}
	public boolean isSystemAccount() {
		return isSystemAccount;
	}	
	public String getAdminEmail() {
		return adminEmail;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public String getCloudAccountType() {
		return cloudAccountType;
	}
	public String getCloudAccountId() {
		return cloudAccountId;
	}
	public String getCloudRegion() {
		return cloudRegion;
	}
	public String getCloudInstanceId() {
		return cloudInstanceId;
	}
	public String getTimeZoneId() {
		return timeZoneId;
	}
	public String getImplName() {
		return implName;
	}
	public void setImplName(String implName) {
		this.implName = implName;
	}
	public String getConnectionPath() {
		return connectionPath;
	}
	public void setConnectionPath(String connectionPath) {
		this.connectionPath = connectionPath;
	}	
	
	
}
