/*
 * The node's accounts (remote nodes, plugin accounts ...), by id. Every change is saved at once
 * to conf/accounts/addressBook.xml under the home folder, one <Account> element per account
 * written by the account's own getConfiguration (with the classKey of its class), and the book
 * is read back from there at start: each element is turned into an account of its classKey
 * through Configurator and setConfiguration.
 */
package zalmerio.eye.media;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;

public class AddressBook {
	private static final Logger log = Logger.getLogger(AddressBook.class);
	public static final String ADDRESS_BOOK_FILE = "conf/accounts/addressBook.xml";
	public static final String ADDRESS_BOOK_TAG = "AddressBook";

	private static AddressBook instance;

	private final File file;
	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final List<Element> unloadedElements = new ArrayList<>();
	private boolean loadFailed;

	private AddressBook(File file) {
		this.file = file;
	}

	public static synchronized AddressBook getInstance() {
		if (instance == null) {
			init();
		}
		return instance;
	}

	/**
	 * Reads the address book of the current home folder; called at start.
	 */
	public static synchronized AddressBook init() {
		AddressBook addressBook = new AddressBook(new File(Configuration.ZALMERIO_ROOT_PATH + ADDRESS_BOOK_FILE));
		addressBook.load();
		instance = addressBook;
		return instance;
	}

	private void load() {
		if (!file.isFile())
			return;
		try (InputStream in = Files.newInputStream(file.toPath())) {
			Document doc = XMLUtil.parseXML(in);
			for (Element elem : XMLUtil.getChildsElementsByTagName(doc.getDocumentElement(), Account.ACCOUNT_TAG)) {
				Object obj = Configurator.createInstance(elem);
				if (obj instanceof Account) {
					Account account = (Account) obj;
					account.setConfiguration(elem);
					accounts.put(account.getId(), account);
				} else {
					log.error("Account " + elem.getAttribute(Account.ATT_NAME) + " of class " + elem.getAttribute(Configurator.CLASS_KEY_ATT) + " can't be loaded");
					unloadedElements.add(elem);
				}
			}
			log.info("Loaded " + accounts.size() + " accounts from " + file);
		} catch (Exception e) {
			log.error("Failed to read the address book " + file, e);
			loadFailed = true;
		}
	}

	private void save() {
		if (loadFailed)
			throw new IllegalStateException("The address book " + file + " could not be read and is not overwritten");
		Document doc = XMLUtil.buildXml();
		Element root = doc.createElement(ADDRESS_BOOK_TAG);
		doc.appendChild(root);
		for (Account account : accounts.values()) {
			Element elem = account.getConfiguration(doc);
			if (!elem.hasAttribute(Configurator.CLASS_KEY_ATT))
				elem.setAttribute(Configurator.CLASS_KEY_ATT, account.getClass().getName());
			root.appendChild(elem);
		}
		for (Element elem : unloadedElements)
			root.appendChild(doc.importNode(elem, true));
		try {
			file.getParentFile().mkdirs();
			File tmp = new File(file.getPath() + ".tmp");
			Files.writeString(tmp.toPath(), XMLUtil.getXml(root, true));
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			throw new IllegalStateException("Failed to save the address book " + file, e);
		}
	}

	public synchronized Account getAccountById(String id) {
		return id == null ? null : accounts.get(id);
	}

	public synchronized Account getAccountByName(String name) {
		for (Account account : accounts.values()) {
			if (account.getAccountName() != null && account.getAccountName().equals(name))
				return account;
		}
		return null;
	}

	/**
	 * The key of the account's type, as written in its element.
	 */
	public String getAccountType(Account account) {
		String type = account.getType();
		return type == null ? "" : type;
	}

	/**
	 * The accounts that every filter accepts; no filters give all accounts.
	 */
	public synchronized List<Account> getAccountsByAllFilters(List<AddressFilter> filters, UserContext userContext) {
		List<Account> result = new ArrayList<>();
		for (Account account : accounts.values()) {
			boolean accepted = true;
			if (filters != null) {
				for (AddressFilter filter : filters) {
					if (!filter.isAccepted(account)) {
						accepted = false;
						break;
					}
				}
			}
			if (accepted)
				result.add(account);
		}
		return result;
	}

	public List<Account> getAccountsByFilter(AddressFilter filter, UserContext userContext) {
		return getAccountsByAllFilters(filter == null ? null : Collections.singletonList(filter), userContext);
	}

	public void addAccount(Account account) {
		addAccount(account, null);
	}

	/**
	 * Adds the account, or replaces the one of the same id; an account without an id gets a new
	 * one.
	 */
	public synchronized void addAccount(Account account, UserContext userContext) {
		if (StringUtil.isEmpty(account.getId()))
			account.setId(UUID.randomUUID().toString());
		accounts.put(account.getId(), account);
		save();
		log.info("Saved account " + account.getAccountName() + " (" + account.getId() + ")");
	}

	public synchronized void removeAccount(String id, UserContext userContext) {
		Account account = accounts.remove(id);
		if (account != null) {
			save();
			log.info("Removed account " + account.getAccountName() + " (" + id + ")");
		}
	}

	/**
	 * Removes the account of the request.
	 */
	public void removeAccount(AccountAdministrationRequest request) {
		removeAccount(request.getAccount().getId(), request.getUserContext());
	}

	/**
	 * A system account may not be disabled.
	 */
	public void validateDisableAccount(Account account) {
		if (account != null && !account.isEnabled() && account.isSystemAccount())
			throw new IllegalArgumentException("The system account " + account.getAccountName() + " can't be disabled");
	}
}
