/*
 * Stops account verification being used to scan ports: counts the failed verifications per
 * host:port and refuses further ones once a host:port had MAX_FAILURES failures within
 * WINDOW_MILLIS.
 */
package zalmerio.eye.media.security.account.limiter;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.security.account.AccountVerificationLimitRequest;

/**
 * Timestamps are counted per host:port key, and a key whose recent count reaches MAX_FAILURES is
 * reported as limited until enough of them age out of the window.
 */
public class AccountVerificationHostPortLimiter
{
	public static final int MAX_FAILURES = 10;
	/**
	 * 10 * 60000 ms gives 600000 ms, a ten-minute sliding window.
	 */
	public static final long WINDOW_MILLIS = 10 * 60000L;

	/**
	 * Each key holds timestamps in arrival order, oldest at the front; isLimitReached prunes old
	 * ones, but keys are never removed from the map.
	 */
	private final Map<String, Deque<Long>> failures = new HashMap<String, Deque<Long>>();

	/**
	 * Every call appends the current time under the request's key, and a request whose key is null
	 * is not counted.
	 */
	public synchronized void handleVerificationAttempts(AccountVerificationLimitRequest request)
	{
		String key = key(request);
		if (key != null)
			failures.computeIfAbsent(key, k -> new ArrayDeque<Long>()).addLast(System.currentTimeMillis());
	}

	public synchronized boolean isLimitReached(AccountVerificationLimitRequest request)
	{
		String key = key(request);
		Deque<Long> times = key == null ? null : failures.get(key);
		if (times == null)
			return false;
		long now = System.currentTimeMillis();
		// Pruning from the front works because timestamps are only appended in time order; for
		// example, at now 1000000 every entry before 400000 is dropped.
		while (!times.isEmpty() && times.peekFirst() < now - WINDOW_MILLIS)
			times.removeFirst();
		// Ten or more entries left in the window means limited, so the tenth recorded attempt
		// within ten minutes blocks the next check.
		return times.size() >= MAX_FAILURES;
	}

	/**
	 * host:port of the account (the connection string of a database account); null for an
	 * account without a host.
	 */
	private String key(AccountVerificationLimitRequest request)
	{
		Account account = request.getCoreAccount();
		if (account instanceof zalmerio.eye.media.remote.RemoteXplgAccount)
		{
			zalmerio.eye.media.remote.RemoteXplgAccount remote = (zalmerio.eye.media.remote.RemoteXplgAccount) account;
			// Remote accounts key on hostName and httpPort, for example "h1:30303", without the
			// null-host check below.
			return remote.getHostName() + ":" + remote.getHttpPort();
		}
		if (account instanceof zalmerio.eye.media.db.DBAccount)
			return ((zalmerio.eye.media.db.DBAccount) account).getConnectionString();
		if (account == null || account.getHost() == null)
			return null;
		// Account types without a known port keep an empty port, so "h1:" is shared by all such
		// accounts on that host.
		String port = "";
		if (account instanceof zalmerio.eye.media.telsh.TelnetAccount)
			port = String.valueOf(((zalmerio.eye.media.telsh.TelnetAccount) account).getPort());
		else if (account instanceof zalmerio.eye.media.snmp.SNMPAccount)
			port = ((zalmerio.eye.media.snmp.SNMPAccount) account).getPort();
		else if (account instanceof zalmerio.eye.media.dfs.hdfs.HDFSAccount)
			port = String.valueOf(((zalmerio.eye.media.dfs.hdfs.HDFSAccount) account).getPort());
		return account.getHost() + ":" + port;
	}
}
