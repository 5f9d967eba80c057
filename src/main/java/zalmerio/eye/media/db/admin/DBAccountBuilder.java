/*
 * Builds a database account from its parts and reads the parts back: the connection string is
 * the driver's template filled with host, port, database name and extra info (a driver without a
 * template, like "other", takes the connection string as given).
 */
package zalmerio.eye.media.db.admin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.XpoDriverInfo;

public class DBAccountBuilder
{
	/**
	 * The placeholders a driver's URL template may hold; updateDataFromConnStr turns each one into
	 * a capture group, and updateDbAccount replaces each one with the matching field.
	 */
	private static final String[] PARTS = {"{host}", "{port}", "{dbName}", "{extraInfo}"};

	/**
	 * May be null; getTemplate then returns null, so no parts are parsed and the connection string
	 * is used exactly as it was set.
	 */
	private final XpoDriverInfo driverInfo;
	/**
	 * Set by updateFromAccount or updateDbAccount; getDbAccount returns null until one of them has
	 * run.
	 */
	private DBAccount dbAccount;
	private String id;
	private String xpoName;
	private String xpoDesc;
	private String dbDriverName;
	private String extraInfo;
	private String host;
	private String port;
	private String dbName;
	private String userName;
	private String password;
	private String connectionString;
	private String databaseType;
	private String dbDriverType;
	private boolean enabled = true;

	public DBAccountBuilder(XpoDriverInfo driverInfo)
	{
		this.driverInfo = driverInfo;
	}

	private String getTemplate()
	{
		return driverInfo == null ? null : driverInfo.getUrlTemplate();
	}

	/**
	 * Copies only the fields stored on the account. Host, port, database name and extra info are
	 * not stored there, so they stay as they were until updateDataFromConnStr is called with the
	 * account's connection string.
	 */
	public void updateFromAccount(DBAccount account)
	{
		dbAccount = account;
		id = account.getId();
		xpoName = account.getAccountName();
		xpoDesc = account.getDescription();
		dbDriverName = account.getDriverName();
		userName = account.getUserName();
		password = account.getPassword();
		connectionString = account.getConnectionString();
		databaseType = account.getDatabaseType();
		dbDriverType = account.getDriverType();
		enabled = account.isEnabled();
	}

	/**
	 * Reads host, port, database name and extra info from a connection string of the driver's
	 * template; nothing is read from a string that does not match it.
	 */
	public void updateDataFromConnStr(String connStr)
	{
		String template = getTemplate();
		if (template == null || connStr == null)
			return;
		StringBuilder regex = new StringBuilder();
		int from = 0;
		java.util.List<String> order = new java.util.ArrayList<String>();
		while (true)
		{
			int next = -1;
			String part = null;
			for (String p : PARTS)
			{
				int i = template.indexOf(p, from);
				if (i >= 0 && (next < 0 || i < next))
				{
					next = i;
					part = p;
				}
			}
			if (next < 0)
				break;
			regex.append(Pattern.quote(template.substring(from, next)));
			// extraInfo takes the rest of the string, port takes only digits (possibly none), and
			// host and database name stop at ':', '/', ';' or '?', so they don't swallow the
			// literal text that follows them.
			regex.append(part.equals("{extraInfo}") ? "(.*)" : part.equals("{port}") ? "(\\d*)" : "([^:/;?]*)");
			// Group i+1 belongs to order[i]. A placeholder that appears twice in the template gets
			// two groups, and the later group's value wins.
			order.add(part);
			from = next + part.length();
		}
		// The trailing literal is appended because matches() needs the whole string to fit.
		regex.append(Pattern.quote(template.substring(from)));
		Matcher m = Pattern.compile(regex.toString()).matcher(connStr);
		// On a mismatch every part keeps its previous value.
		if (!m.matches())
			return;
		for (int i = 0; i < order.size(); i++)
		{
			String value = m.group(i + 1);
			switch (order.get(i))
			{
				case "{host}": host = value; break;
				case "{port}": port = value; break;
				case "{dbName}": dbName = value; break;
				default: extraInfo = value;
			}
		}
	}

	/**
	 * Builds the account of the parts set.
	 */
	public void updateDbAccount()
	{
		// Builds a new account on every call and replaces dbAccount with it.
		DBAccount account = new DBAccount();
		account.setId(id);
		account.setAccountName(xpoName);
		account.setDescription(xpoDesc);
		account.setDriverType(dbDriverType);
		// An explicit driver name wins; otherwise the driver's class is used, or null when there
		// is no driver.
		account.setDriverName(dbDriverName != null && !dbDriverName.isEmpty() ? dbDriverName : driverInfo == null ? null : driverInfo.getDriverClass());
		String template = getTemplate();
		if (template != null)
		{
			connectionString = template.replace("{host}", host == null ? "" : host).replace("{port}", port == null ? "" : port)
					.replace("{dbName}", dbName == null ? "" : dbName).replace("{extraInfo}", extraInfo == null ? "" : extraInfo);
		}
		account.setConnectionString(connectionString);
		account.setUserName(userName);
		account.setPassword(password);
		account.setDatabaseType(databaseType);
		account.setEnabled(enabled);
		dbAccount = account;
	}

	public Account getDbAccount()
	{
		return dbAccount;
	}

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getXpoName() { return xpoName; }
	public void setXpoName(String xpoName) { this.xpoName = xpoName; }
	public String getXpoDesc() { return xpoDesc; }
	public void setXpoDesc(String xpoDesc) { this.xpoDesc = xpoDesc; }
	public String getDbDriverName() { return dbDriverName; }
	public void setDbDriverName(String dbDriverName) { this.dbDriverName = dbDriverName; }
	public String getExtraInfo() { return extraInfo; }
	public void setExtraInfo(String extraInfo) { this.extraInfo = extraInfo; }
	public String getHost() { return host; }
	public void setHost(String host) { this.host = host; }
	public String getPort() { return port; }
	public void setPort(String port) { this.port = port; }
	public String getDbName() { return dbName; }
	public void setDbName(String dbName) { this.dbName = dbName; }
	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
	public void setPassword(String password) { this.password = password; }
	public String getConnectionString() { return connectionString; }
	public void setConnectionString(String connectionString) { this.connectionString = connectionString; }
	public String getDatabaseType() { return databaseType; }
	public void setDatabaseType(String databaseType) { this.databaseType = databaseType; }
	public void setDbDriverType(String dbDriverType) { this.dbDriverType = dbDriverType; }
	public boolean isEnabled() { return enabled; }
	public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
