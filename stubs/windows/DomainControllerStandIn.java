/*
 * Stand-in for a Windows domain controller (it can't be had here), for the Windows
 * authentication accounts' verify: a loopback LDAP server (the UnboundID LDAP SDK's listener)
 * that takes StartTLS with the key of this Java's key store (javax.net.ssl.keyStore), answers an
 * anonymous bind with success, and a simple bind as user@domain with success for its one user and
 * password, with invalidCredentials for others, and with strongAuthRequired on a connection
 * without TLS; it serves no directory (other operations are refused). Run:
 * DomainControllerStandIn <port> <user@domain> <password> with
 * -Djavax.net.ssl.keyStore=stubs/windows/domain-controller.p12 -Djavax.net.ssl.keyStorePassword=standin,
 * and set media.winAuthentication.ldapPort to the port; the server trusts the same file as its
 * javax.net.ssl.trustStore.
 */
package windows;

import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import com.unboundid.ldap.listener.LDAPListener;
import com.unboundid.ldap.listener.LDAPListenerClientConnection;
import com.unboundid.ldap.listener.LDAPListenerConfig;
import com.unboundid.ldap.listener.LDAPListenerRequestHandler;
import com.unboundid.ldap.listener.StartTLSRequestHandler;
import com.unboundid.ldap.protocol.AddRequestProtocolOp;
import com.unboundid.ldap.protocol.AddResponseProtocolOp;
import com.unboundid.ldap.protocol.BindRequestProtocolOp;
import com.unboundid.ldap.protocol.BindResponseProtocolOp;
import com.unboundid.ldap.protocol.CompareRequestProtocolOp;
import com.unboundid.ldap.protocol.CompareResponseProtocolOp;
import com.unboundid.ldap.protocol.DeleteRequestProtocolOp;
import com.unboundid.ldap.protocol.DeleteResponseProtocolOp;
import com.unboundid.ldap.protocol.ExtendedRequestProtocolOp;
import com.unboundid.ldap.protocol.ExtendedResponseProtocolOp;
import com.unboundid.ldap.protocol.LDAPMessage;
import com.unboundid.ldap.protocol.ModifyDNRequestProtocolOp;
import com.unboundid.ldap.protocol.ModifyDNResponseProtocolOp;
import com.unboundid.ldap.protocol.ModifyRequestProtocolOp;
import com.unboundid.ldap.protocol.ModifyResponseProtocolOp;
import com.unboundid.ldap.protocol.SearchRequestProtocolOp;
import com.unboundid.ldap.protocol.SearchResultDoneProtocolOp;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.ResultCode;

public class DomainControllerStandIn extends LDAPListenerRequestHandler
{
	private static final int REFUSED = ResultCode.UNWILLING_TO_PERFORM_INT_VALUE;

	private final String user;
	private final String password;
	private LDAPListener listener;
	/** The client connection of a handler made by newInstance, null in the one the listener holds. */
	private LDAPListenerClientConnection connection;

	public DomainControllerStandIn(int port, String user, String password) throws Exception
	{
		this.user = user;
		this.password = password;
		listener = new LDAPListener(new LDAPListenerConfig(port, new StartTLSRequestHandler(SSLContext.getDefault().getSocketFactory(), this)));
		listener.startListening();
	}

	private DomainControllerStandIn(DomainControllerStandIn listening, LDAPListenerClientConnection connection)
	{
		this.user = listening.user;
		this.password = listening.password;
		this.connection = connection;
	}

	public int getPort()
	{
		return listener.getListenPort();
	}

	public void stop()
	{
		listener.shutDown(true);
	}

	@Override
	public LDAPListenerRequestHandler newInstance(LDAPListenerClientConnection connection)
	{
		return new DomainControllerStandIn(this, connection);
	}

	@Override
	public LDAPMessage processBindRequest(int messageID, BindRequestProtocolOp request, List<Control> controls)
	{
		boolean anonymous = request.getCredentialsType() == BindRequestProtocolOp.CRED_TYPE_SIMPLE && request.getBindDN().isEmpty()
				&& request.getSimplePassword().getValueLength() == 0;
		if (!anonymous && !(connection.getSocket() instanceof SSLSocket))
			return new LDAPMessage(messageID, new BindResponseProtocolOp(ResultCode.STRONG_AUTH_REQUIRED_INT_VALUE, null,
					"A bind with a password needs TLS on the connection (StartTLS)", null, null));
		boolean ok = anonymous || request.getCredentialsType() == BindRequestProtocolOp.CRED_TYPE_SIMPLE && user.equalsIgnoreCase(request.getBindDN())
				&& password.equals(request.getSimplePassword().stringValue());
		return new LDAPMessage(messageID, new BindResponseProtocolOp(ok ? ResultCode.SUCCESS_INT_VALUE : ResultCode.INVALID_CREDENTIALS_INT_VALUE, null,
				ok ? null : "80090308: LdapErr: DSID-0C09044E, comment: AcceptSecurityContext error, data 52e", null, null));
	}

	@Override
	public LDAPMessage processAddRequest(int messageID, AddRequestProtocolOp request, List<Control> controls)
	{
		return new LDAPMessage(messageID, new AddResponseProtocolOp(REFUSED, null, null, null));
	}

	@Override
	public LDAPMessage processCompareRequest(int messageID, CompareRequestProtocolOp request, List<Control> controls)
	{
		return new LDAPMessage(messageID, new CompareResponseProtocolOp(REFUSED, null, null, null));
	}

	@Override
	public LDAPMessage processDeleteRequest(int messageID, DeleteRequestProtocolOp request, List<Control> controls)
	{
		return new LDAPMessage(messageID, new DeleteResponseProtocolOp(REFUSED, null, null, null));
	}

	@Override
	public LDAPMessage processExtendedRequest(int messageID, ExtendedRequestProtocolOp request, List<Control> controls)
	{
		return new LDAPMessage(messageID, new ExtendedResponseProtocolOp(REFUSED, null, null, null, null, null));
	}

	@Override
	public LDAPMessage processModifyRequest(int messageID, ModifyRequestProtocolOp request, List<Control> controls)
	{
		return new LDAPMessage(messageID, new ModifyResponseProtocolOp(REFUSED, null, null, null));
	}

	@Override
	public LDAPMessage processModifyDNRequest(int messageID, ModifyDNRequestProtocolOp request, List<Control> controls)
	{
		return new LDAPMessage(messageID, new ModifyDNResponseProtocolOp(REFUSED, null, null, null));
	}

	@Override
	public LDAPMessage processSearchRequest(int messageID, SearchRequestProtocolOp request, List<Control> controls)
	{
		return new LDAPMessage(messageID, new SearchResultDoneProtocolOp(REFUSED, null, null, null));
	}

	public static void main(String[] args) throws Exception
	{
		System.out.println("Domain controller stand-in on port " + new DomainControllerStandIn(Integer.parseInt(args[0]), args[1], args[2]).getPort());
	}
}
