/*
 * The settings of WebSEAL sign-on (type "webseal"): the request header holding the signed-on user.
 */
package zalmerio.middleware.bl.manager.administration.settings.pojo;

import java.io.Serializable;

import lombok.Data;

@Data
public class WebSeal implements Serializable
{
	private static final long serialVersionUID = 1L;

	private boolean enabled;
	private String userHeader;
}
