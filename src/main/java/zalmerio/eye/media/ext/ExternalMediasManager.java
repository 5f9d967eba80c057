/*
 * Knows the kinds of external media the node can hold accounts of ("s3") and creates their
 * accounts.
 */
package zalmerio.eye.media.ext;

import java.util.Set;

public class ExternalMediasManager
{
	public static final Set<String> EXTERNAL_TYPES = Set.of("s3");

	private static ExternalMediasManager instance;

	public static synchronized ExternalMediasManager getInstance()
	{
		if (instance == null)
			instance = new ExternalMediasManager();
		return instance;
	}

	/**
	 * A new account of the kind, verified by the AWS media, or null for an unknown kind.
	 */
	public ExternalAccount createExternalAccountByType(String type)
	{
		if (!EXTERNAL_TYPES.contains(type))
			return null;
		ExternalAccount account = new ExternalAccount(type);
		account.setMediaClass(zalmerio.eye.media.aws.AWSMedia.class.getName());
		return account;
	}
}
