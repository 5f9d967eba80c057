/*
 * Resolves cloud nodes as XplgNode objects by id, by host and port, or as a full listing. Lookups
 * first check a static map of externally registered nodes, then fall back to RemoteXplgAccount
 * entries in the AddressBook, converted by CloudUtil. An id may be a URN: its first resource-path
 * element serves as the account id, and the whole URN can become the node's connection path. Node
 * metadata is registered and removed through the site's MetaDataManager.
 */
package zalmerio.eye.cloud;

import java.io.File;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.media.remote.RemoteXplgAccountFilter;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.uri.UrnUtil;
import zalmerio.eye.util.uri.XplgUrn;

public class CloudMgr implements XmlCofingFile {
	public static final String XPLG_CLOUD_TAG = "XplgCloud";
	public final String CLOUD_FILE = Configuration.ZALMERIO_ROOT_PATH + "./conf/cloud/cloud.xml";
	// nodes registered directly by id; looked up before the address book
	private static Map<String, XplgNode> externalNodes = new ConcurrentHashMap<String, XplgNode>();

	@Override
	public Element getConfiguration(Document doc) {
		return doc.createElement(XPLG_CLOUD_TAG);
	}

	@Override
	public void setConfiguration(Element elem) {

	}

	protected synchronized void checkForChanged() {
	}

	/**
	 * Returns null for a null id, or when the resolved account is missing, is not a
	 * RemoteXplgAccount, or has no host name (convertRemoteNode rejects it).
	 */
	public XplgNode getNodeById(String id) {
		if (id == null)
			return null;

		// External registrations take precedence for the same id, and a URN id matches here only
		// in its raw, unparsed form.
		if (!externalNodes.isEmpty() && externalNodes.containsKey(id)) {
			return externalNodes.get(id);
		}

		String connectionPath = null;
		// For a URN, the first resource-path element becomes the account id, e.g. a path of
		// [nodeA, nodeB] looks up account nodeA. If the path is empty, the whole URN stays the id.
		if (UrnUtil.isURN(id)) {

			try {
				XplgUrn xplgUrn = UrnUtil.parseXplgUrn(id);
				if (xplgUrn != null) {
					connectionPath = id;
					id = xplgUrn.getResourcePath().stream().findFirst().orElse(id);
				}
			} catch (URISyntaxException e) {
				// A malformed URN surfaces as an unchecked exception instead of a null result.
				throw new RuntimeException(e);
			}

		}

		Account accountById = AddressBook.getInstance().getAccountById(id);
		if (accountById instanceof RemoteXplgAccount) {
			RemoteXplgAccount acc = (RemoteXplgAccount) accountById;

			XplgNode xplgNode = CloudUtil.convertRemoteNode(acc);
			// the URN's route goes on this lookup's node, not on the shared address-book account
			if(xplgNode != null && StringUtil.isEmpty(accountById.getConnectionPath())) {
				// For a plain, non-URN id, connectionPath is still null at this point.
				xplgNode.setConnectionPath(connectionPath);
			}

			return xplgNode;
		}

		return null;

	}

	public XplgNode[] getAllXplgNodes() {
		return getAllXplgNodes(null);
	}

	/**
	 * Accounts that convertRemoteNode rejects (no host name) are left out, so the array can be
	 * shorter than the filtered account list.
	 */
	public XplgNode[] getAllXplgNodes(UserContext userContext) {

		AddressBook addrBook = AddressBook.getInstance();
		List accList = addrBook.getAccountsByFilter(new RemoteXplgAccountFilter(), userContext);

		List list = new LinkedList();

		for (int i = 0; i < accList.size(); i++) {
			RemoteXplgAccount acc = (RemoteXplgAccount) accList.get(i);
			XplgNode node = CloudUtil.convertRemoteNode(acc);
			if (node != null) {
				list.add(node);
			}
		}

		return (XplgNode[]) list.toArray(new XplgNode[list.size()]);

	}

	/**
	 * Host and port are compared as case-insensitive text against the listing made without a user
	 * context. Port "8080" matches only "8080", not "08080", and the first match wins.
	 */
	public String findByHostAndPort(String host, String port) {
		if ((host == null) || (port == null))
			return null;
		XplgNode[] arr = getAllXplgNodes();
		for (int i = 0; i < arr.length; i++) {
			if (arr[i].getHost().equalsIgnoreCase(host) && arr[i].getPort().equalsIgnoreCase(port)) {
				return arr[i].getId();
			}
		}
		return null;
	}

	public void addXplgNode(XplgNode node) {

	}

	public void removeXplgNode(String id) {

	}

	/**
	 * Does nothing for an empty id or a missing user context. The metadata is keyed by the type
	 * name "XplgNode".
	 */
	public void addXplgNodeToMetaData(String nodeId, UserContext userContext) {
		if (nodeId == null || nodeId.length() == 0 || userContext == null)
			return;
		MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
		mdMgr.addXplgObjMetaData(XplgNode.class.getSimpleName(), nodeId, userContext, true, true);
	}

	/**
	 * Same guards and type key as addXplgNodeToMetaData.
	 */
	public void removeXplgNodeFromMetaData(String nodeId, UserContext userContext) {
		if (nodeId == null || nodeId.length() == 0 || userContext == null)
			return;

		MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
		mdMgr.removeXplgObjectMetaData(XplgNode.class.getSimpleName(), nodeId, userContext, true);
	}

	public void saveCloudData() {

	}

	public void reloadCloud() {
		reloadCloud(new File(CLOUD_FILE));
	}

	public void reloadCloud(File source) {

	}

	/**
	 * The map is static, so a registration is process-wide, and a later call with the same id
	 * replaces the earlier node. ConcurrentHashMap rejects a null id or node with a
	 * NullPointerException.
	 */
	public static void addExternalNodes(String id, XplgNode node) {
		externalNodes.put(id, node);
	}

	public static void main(String[] args) {
		CloudMgr mgr = new CloudMgr();
		mgr.reloadCloud();
	}
}
