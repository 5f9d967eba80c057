/*
 * The SNMP media: verify asks the agent at the account's host and port for its sysUpTime, with
 * the account's SNMP version (1, or 2 for v2c) and the community "public", and needs an answer
 * without error.
 */
package zalmerio.eye.media.snmp;

import org.apache.log4j.Logger;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;

public class SNMPMedia implements Media
{
	private static final Logger log = Logger.getLogger(SNMPMedia.class);

	public static final String COMMUNITY = "public";

	/**
	 * Cleared at the start of each verify and set only on failure, so it is null after a
	 * successful check.
	 */
	private String lastErrorMessage;

	@Override
	public boolean verify(Account account, boolean debugMode)
	{
		lastErrorMessage = null;
		SNMPAccount snmpAccount = (SNMPAccount) account;
		// This host:port text is used only in the log and error messages.
		String address = snmpAccount.getHost() + ":" + snmpAccount.getPort();
		// Try-with-resources closes the Snmp session and its UDP transport on success and on every
		// exception.
		try (Snmp snmp = new Snmp(new DefaultUdpTransportMapping()))
		{
			// listen starts the transport so the response to the send below can be received.
			snmp.listen();
			CommunityTarget<?> target = new CommunityTarget<>(GenericAddress.parse("udp:" + snmpAccount.getHost() + "/" + snmpAccount.getPort()), new OctetString(COMMUNITY));
			// For example, a version of 0 or 1 selects v1 and a version of 2 selects v2c.
			boolean v1 = snmpAccount.getVersion() < 2;
			target.setVersion(v1 ? SnmpConstants.version1 : SnmpConstants.version2c);
			// A 3000 ms timeout with one retry means at most two requests are sent before giving
			// up.
			target.setTimeout(3000);
			target.setRetries(1);
			PDU pdu = v1 ? new PDUv1() : new PDU();
			pdu.setType(PDU.GET);
			pdu.add(new VariableBinding(SnmpConstants.sysUpTime));
			ResponseEvent<?> event = snmp.send(pdu, target);
			PDU response = event.getResponse();
			// A null response is reported with the event's error when there is one, otherwise as
			// no answer.
			if (response == null)
				throw new Exception(event.getError() != null ? event.getError().toString() : "the agent did not answer");
			// An answer carrying a non-zero error status is also a failure, reported by its status
			// text.
			if (response.getErrorStatus() != PDU.noError)
				throw new Exception(response.getErrorStatusText());
			if (debugMode)
				log.info("SNMP agent " + address + " answered " + response.getVariableBindings());
			return true;
		}
		catch (Exception e)
		{
			// Falls back to toString when the exception has no message, so the text never ends in
			// "null".
			lastErrorMessage = "Could not reach the SNMP agent " + address + ": " + (e.getMessage() == null ? e.toString() : e.getMessage());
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
