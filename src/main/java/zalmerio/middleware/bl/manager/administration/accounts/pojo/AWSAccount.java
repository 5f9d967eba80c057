/*
 * An AWS account of the REST API (type "aws").
 */
package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AWSAccount extends Account
{
	private static final long serialVersionUID = 1L;

	protected String accessKey;
	protected String secretKey;
}
