/*
 * The node's mail server settings (the general settings of type "email").
 */
package zalmerio.middleware.bl.manager.settings.mail.pojo;

import java.io.Serializable;

import lombok.Data;

@Data
public class MailSettings implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String host;
	private int port = 25;
	private String from;
	private String user;
	private String password;
}
