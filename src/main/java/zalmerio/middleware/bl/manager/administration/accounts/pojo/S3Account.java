/*
 * An AWS S3 bucket account of the REST API (type "s3").
 */
package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class S3Account extends Account
{
	private static final long serialVersionUID = 1L;

	protected String accessKey;
	protected String secretKey;
}
