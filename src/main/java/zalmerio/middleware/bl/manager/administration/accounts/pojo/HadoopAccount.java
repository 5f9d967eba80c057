/*
 * A Hadoop (HDFS) account of the REST API (type "hdfs").
 */
package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class HadoopAccount extends Account
{
	private static final long serialVersionUID = 1L;

	protected String hostaddress;
	protected int port;
	protected String additionalparams;
}
