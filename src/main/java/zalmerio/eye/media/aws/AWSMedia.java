/*
 * The media of AWS accounts and of S3 bucket accounts (external accounts of type s3): verify lists
 * the buckets with the account's access key and secret key. The S3 endpoint is AWS's for the
 * region of the setting media.aws.region (us-east-1 by default), or the one the setting
 * media.aws.endpoint names.
 */
package zalmerio.eye.media.aws;

import java.net.URI;

import org.apache.log4j.Logger;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.ext.ExternalAccount;
import zalmerio.eye.util.StringUtil;

public class AWSMedia implements Media
{
	private static final Logger log = Logger.getLogger(AWSMedia.class);

	private String lastErrorMessage;

	@Override
	public boolean verify(Account account, boolean debugMode)
	{
		lastErrorMessage = null;
		String accessKey = account instanceof AWSAccount ? ((AWSAccount) account).getAccessKeyId() : (String) ((ExternalAccount) account).getConfiguration().get("accessKey");
		PropertyManager properties = Configuration.getInstance().getPropertiesManager();
		String endpoint = properties.getProperty("media.aws.endpoint", "");
		try
		{
			S3ClientBuilder builder = S3Client.builder().region(Region.of(properties.getProperty("media.aws.region", "us-east-1")))
					.credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, account.getPassword())));
			if (StringUtil.isNotEmpty(endpoint))
				builder.endpointOverride(URI.create(endpoint)).forcePathStyle(true);
			try (S3Client s3 = builder.build())
			{
				int buckets = s3.listBuckets().buckets().size();
				if (debugMode)
					log.info("AWS access key " + accessKey + " lists " + buckets + " buckets");
			}
			return true;
		}
		catch (Exception e)
		{
			lastErrorMessage = "AWS access key " + accessKey + " could not list the S3 buckets: " + (e.getMessage() == null ? e.toString() : e.getMessage());
			log.debug(lastErrorMessage, e);
			return false;
		}
	}

	@Override
	public String getLastErrorMessage()
	{
		return lastErrorMessage;
	}
}
