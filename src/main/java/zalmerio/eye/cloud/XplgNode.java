/*
 * Holds the connection settings of one remote node: identity, credentials, host, ports, context,
 * protocol, communication parameters and flags. It writes them to an XplgNode XML element, reads
 * them back from one, and builds a configured client communication object from them.
 * getConfiguration and setConfiguration are inverses: the password is written hex-encrypted only
 * when auto-login is on, and it is read back through decryption unless mode is 1. Every create
 * overload funnels into the three-argument createZalmeRioClientCommunication, which merges
 * communication parameters, connection settings and global timeouts into one Properties set. A
 * disabled node yields no communication object, and getPermissions looks up the node's merged
 * metadata by its id.
 */
package zalmerio.eye.cloud;

import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.http.ZalmeRioHttpClientCommunication;
import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.menu.MenuData;
import zalmerio.eye.messaging.http.ZalmeRioServerHttpClientCommunication;
import zalmerio.eye.messaging.http.ZalmeRioServerPoolHttpClientCommunication;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.crypto.CryptoUtil;
import zalmerio.eye.util.uri.UrnUtil;
import zalmerio.eye.util.uri.XplgUrn;

public class XplgNode implements XmlCofingFile {
	protected static Logger log = Logger.getLogger(XplgNode.class);
	
	public static final String XPLG_TAG = "XplgNode";	
	public static final String XPLG_ID_ATT = "id";		
	public static final String XPLG_NAME_ATT = "name";
	public static final String XPLG_DESC_ATT = "description";
	public static final String XPLG_USER_ATT = "UserName";
	public static final String XPLG_PWD_ATT = "Password";	
	public static final String XPLG_HOST_ATT = "host";	
	public static final String XPLG_PORT_ATT = "port";
	public static final String XPLG_CONTEXT_ATT = "context";
	public static final String XPLG_SSLPORT_ATT = "ssport";			
	public static final String XPLG_TYPE_ATT = "contype";			
	public static final String XPLG_AUTOLOG_ATT = "autologin";
	public static final String XPLG_COMM_TYPE_ATT = "commType";
	public static final String XPLG_COMM_PARAMS_ATT = "commParams";	
	
	public static final String XPLG_HTTP = "HTTP";
	
	public static final String XPLG_ENABLED = "enabled";
	public static final String XPLG_COMPRESS_TRAFFIC = "compressTraffic";
	
	protected String id;
	protected String name;
	protected String description;
	protected String userName;
	protected String password;
	protected String host;
	protected String port;
	protected String context;
	protected String sslport;
	
	/**
	 * Protocol name handed to the communication as "protocol". It starts as HTTP, and setContype
	 * never replaces it with null.
	 */
	protected String contype = XPLG_HTTP;
	
	protected boolean isAutoLogin;
	/**
	 * When this is 1, setConfiguration keeps the stored password attribute exactly as written. Any
	 * other value makes it decrypt the attribute from hex.
	 */
	protected int mode = 0;
	
	/**
	 * Only the value "http" makes createZalmeRioClientCommunication add host, port, context,
	 * protocol, timeouts and compression to the properties.
	 */
	protected String commType = "http";
	protected Properties commParams = new Properties();
	
	protected boolean isTransient = false;
	protected boolean enabled = true;
	protected boolean compressTraffic = true;
	
	protected MenuData menudata = null;
	/**
	 * Optional URN or plain path. When its resource path has more than one element, the elements
	 * after the first are appended to the context as a relay route.
	 */
	protected String connectionPath;
	
	public XplgNode() {
		
	}
	
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(XPLG_TAG);
		elem.setAttribute(XPLG_ID_ATT, getId());
		elem.setAttribute(XPLG_NAME_ATT, getName());		
		elem.setAttribute(XPLG_DESC_ATT, getDescription());
		elem.setAttribute(XPLG_USER_ATT, getUserName());
		
		elem.setAttribute(XPLG_ENABLED, String.valueOf(isEnabled()));
	
		// Auto-login decides what is persisted. With it on, the password is stored as hex
		// ciphertext, keeping the plain value if encryption throws or returns null. With it off,
		// an empty string is stored, so no password is kept.
		String passwd = getPassword();
		if (isAutoLogin()) {
			if (passwd != null) {
				try {
					String result = CryptoUtil.encryptToHex(passwd);
					if (result != null) {
						passwd = result;
					}
				} catch (Exception e) {
					log.error("Failed to encrypt password",e);
				}
			}
		} else {
			passwd = "";
		}
		// A null password under auto-login is written as an empty attribute.
		if (passwd == null) {
			passwd = "";
		}
		
		elem.setAttribute(XPLG_PWD_ATT, passwd);
		elem.setAttribute(XPLG_HOST_ATT, getHost());
		elem.setAttribute(XPLG_PORT_ATT, getPort());
		elem.setAttribute(XPLG_CONTEXT_ATT, getContext());
		elem.setAttribute(XPLG_SSLPORT_ATT, getSslport());
		
		if (getContype() != null) {
			elem.setAttribute(XPLG_TYPE_ATT, getContype());
		}
		elem.setAttribute(XPLG_AUTOLOG_ATT, String.valueOf(isAutoLogin()));
		
		// Menu data is nested as a child element, and setConfiguration finds it again by the
		// MemberMenuData tag.
		if (menudata != null) {
			Element e = menudata.getConfiguration(doc);
			elem.appendChild(e);
		}
		elem.setAttribute(XPLG_COMM_TYPE_ATT, getCommType());
		// Parameters are flattened into one string, which setCommParams(String) parses back using
		// ';' as the separator.
		elem.setAttribute(XPLG_COMM_PARAMS_ATT, ZalmerioUtil.getStringFromProperties(getCommParams()));
		
		elem.setAttribute(XPLG_COMPRESS_TRAFFIC, String.valueOf(isCompressTraffic()));
		
		return elem;
	}
	
	@Override
	public void setConfiguration(Element elem) {
		setId(elem.getAttribute(XplgNode.XPLG_ID_ATT));
		setName(elem.getAttribute(XPLG_NAME_ATT));
		setDescription(elem.getAttribute(XPLG_DESC_ATT));
		setUserName(elem.getAttribute(XPLG_USER_ATT));
		
		// A blank attribute is not decrypted. If decryption throws, the error is logged and the
		// raw attribute value becomes the password.
		String passwd = elem.getAttribute(XPLG_PWD_ATT);
		if (passwd != null && passwd.trim().length() > 0) {
			try {
				if (mode != 1) {
					passwd = CryptoUtil.decryptFromHex(passwd);
				}
			}catch(Exception e) {
				log.error("Failed to decrypt password - ",e);			
			}
		}
		setPassword(passwd);
		String isEnableStr = elem.getAttribute(XPLG_ENABLED);
		// Any value other than "false" (ignoring case) enables the node, so a missing flag means
		// enabled. Auto-login below, by contrast, needs exactly "true".
		setEnabled(isEnableStr == null || !isEnableStr.equalsIgnoreCase("false"));
		setHost(elem.getAttribute(XPLG_HOST_ATT));
		setPort(elem.getAttribute(XPLG_PORT_ATT));
		setContext(elem.getAttribute(XPLG_CONTEXT_ATT));		
		setSslport(elem.getAttribute(XPLG_SSLPORT_ATT));
		setContype(elem.getAttribute(XPLG_TYPE_ATT));
			
		String isAutoupdateStr= elem.getAttribute(XPLG_AUTOLOG_ATT);
		setAutoLogin(isAutoupdateStr != null && isAutoupdateStr.equals("true"));
		NodeList list= elem.getElementsByTagName("MemberMenuData");
		if (list.getLength() > 0) {
			Element e = (Element) list.item(0);
			// The element is loaded into the existing menu data object, so setMenuData must have
			// been called before this when the element has menu data.
			menudata.setConfiguration(e);
		}
		
		// When these attributes are absent, the type falls back to "http" and the parameters to an
		// empty set.
		setCommType(XMLUtil.getAttribute(elem, XPLG_COMM_TYPE_ATT, "http"));
		setCommParams(XMLUtil.getAttribute(elem, XPLG_COMM_PARAMS_ATT, ""));
		
		String compressTrafficStr = elem.getAttribute(XPLG_COMPRESS_TRAFFIC);
		setCompressTraffic(compressTrafficStr == null || !compressTrafficStr.equalsIgnoreCase("false"));
	}
	
	public MenuData getMenuData() {
		return menudata;
	}
	
	public void setMenuData(MenuData men) {
		menudata = men;
	}
	
	public String getContype() {
		return contype;
	}
	public void setContype(String contype) {
		if (contype!=null) {
			this.contype = contype;
		}			
	}	
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getSslport() {
		return sslport;
	}

	public void setSslport(String sslport) {
		this.sslport = sslport;
	}


	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String pword) {
		password = pword;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String usrName) {
		userName = usrName;
	}

	public boolean isAutoLogin() {
		return isAutoLogin;
	}

	public void setAutoLogin(boolean isAutoLogin) {
		this.isAutoLogin = isAutoLogin;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}
	public Properties getCommParams() {
		return commParams;
	}

	/**
	 * A non-empty string is parsed into properties split on ';'. Null or empty replaces the
	 * current parameters with a fresh empty set rather than keeping them.
	 */
	public void setCommParams(String commParams) {
		if (commParams != null && commParams.length() != 0) {
			setCommParams(ZalmerioUtil.getPropertiesFromString(commParams, ";", false));
		} else {
			setCommParams(new Properties());
		}
	}

	public void setCommParams(Properties commParams) {
		this.commParams = commParams;
	}
	
	public String getCommType() {
		return commType;
	}

	public void setCommType(String commType) {
		this.commType = commType;
	}
	
	/**
	 * The create overloads differ only in their defaults: no external properties, a single
	 * non-pooled connection, and isAgent false unless given.
	 */
	public ZalmeRioClientCommunication createZalmeRioClientCommunication() {
		return this.createZalmeRioClientCommunication(null);
	}
	
	public ZalmeRioClientCommunication createZalmeRioClientCommunication(Properties externalProp) {	
		return this.createZalmeRioClientCommunication(externalProp, false);
	}
	
	public ZalmeRioClientCommunication createZalmeRioPoolClientCommunication() {	
		return this.createZalmeRioPoolClientCommunication(false);
	}
	
	public ZalmeRioClientCommunication createZalmeRioPoolClientCommunication(boolean isAgent) {	
		return this.createZalmeRioPoolClientCommunication(null, isAgent);
	}
	
	public ZalmeRioClientCommunication createZalmeRioPoolClientCommunication(Properties externalProp,boolean isAgent) {	
		return createZalmeRioClientCommunication(externalProp, true, isAgent);
	}
	
	
	protected ZalmeRioClientCommunication createZalmeRioClientCommunication(Properties externalProp, boolean isPool) {
		return createZalmeRioClientCommunication(externalProp, isPool, false);
	}
	
	public ZalmeRioClientCommunication createZalmeRioClientCommunication(Properties externalProp, boolean isPool, boolean isAgent) {
		// A disabled node produces no communication, and callers get null.
		if (!isEnabled()) {
			return null;
		}
		
		ZalmeRioClientCommunication comm = null;
		try {
			// For a non-http type, the node's own commParams object is handed to the communication
			// as is.
			Properties prop = getCommParams();
			
			if (commType.equals("http")) {
				// Wrapping the parameters as defaults leaves the node's commParams untouched by
				// the settings added below. Properties.setProperty rejects null values, so a null
				// host, port, context or contype throws here, and the catch then returns null.
				prop = new Properties(prop);
				prop.setProperty("host", getHost());
				prop.setProperty("port", getPort());
				
				String context = getContext();
				if (connectionPath != null) {
					XplgUrn urn = null;
					if (UrnUtil.isURN(connectionPath)) {
						urn = UrnUtil.parseXplgUrn(connectionPath);
					} else {
						urn = UrnUtil.buildXplgUrn(connectionPath);
					}
					
					// Example: a resource path of [a, b, c] with context "/xplg" gives
					// "/xplg/relay/b/c". A single-element path leaves the context unchanged.
					if (urn != null && urn.getResourcePath().size() > 1) {
						if (context == null) {
							context = "";
						}
						context +=  "/relay/" + String.join("/", urn.getResourcePath().subList(1, urn.getResourcePath().size()));
					}
				}
				
				prop.setProperty("context", context);
				
				prop.setProperty("protocol", getContype());
				
				// Both timeouts come from the global properties manager, default to -1 when unset,
				// and are passed on as strings.
				int communicationTimeout = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("media.http.connectionTimeout", -1);
				prop.setProperty("connectionTimeoout", String.valueOf(communicationTimeout));
				int readTimeout = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("media.http.readTimeout", -1);
				prop.setProperty("readTimeoout", String.valueOf(readTimeout));
				
				prop.setProperty("compressTraffic", String.valueOf(isCompressTraffic()));
				
				// External properties are applied last, so they override every setting above.
				if (externalProp != null) {
					prop.putAll(externalProp);
				}
			}
			
			// The pooled kind ignores the useHttpClient switch and carries the agent flag. The
			// non-pooled kind picks its class from media.http.useHttpClient, which defaults to
			// true.
			if (isPool) {
				ZalmeRioServerPoolHttpClientCommunication poolComm = new ZalmeRioServerPoolHttpClientCommunication(); 
				poolComm.setAgent(isAgent);
				
				comm = poolComm;
			} else {
				boolean useHttpClient = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("media.http.useHttpClient", true);
				if (useHttpClient) {
					comm = new ZalmeRioServerHttpClientCommunication();
				} else {
					comm = new ZalmeRioHttpClientCommunication();
				}
			}
			comm.setProperties(prop);
			// Credentials are passed only with auto-login on; otherwise the node gives the
			// communication none.
			if (isAutoLogin()) {
				comm.setUser(getUserName());
				comm.setPassword(getPassword());
			}
		} catch (Exception e) {
			log.error("Failed to create communication", e);
			comm = null;
		}
		return comm;
	}
	
	public ModuleMemberPermissions getPermissions() {
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();

		// Looks up merged metadata of the XplgNode type for this id, and returns null when there
		// is none.
		MetaData metaData = metaDataMgr.getMergedMetaDataByXplgObjectAndType(XplgNode.XPLG_TAG, id, true, false);
		if (metaData != null) {
			return metaData.getPermissions();
		} 

		return null;
	}
	
	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public boolean isTransient() {
		return isTransient;
	}

	public void setTransient(boolean isTransient) {
		this.isTransient = isTransient;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isCompressTraffic() {
		return compressTraffic;
	}

	public void setCompressTraffic(boolean compressTraffic) {
		this.compressTraffic = compressTraffic;
	}
	
	public String getConnectionPath() {
		return connectionPath;
	}

	public void setConnectionPath(String connectionPath) {
		this.connectionPath = connectionPath;
	}
}
