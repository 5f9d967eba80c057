/*
 * Stand-in for an SNMP agent (a managed device, which can't be had here), for the SNMP accounts'
 * verify: a loopback UDP agent built on SNMP4J that answers GET requests of SNMP v1 and v2c for
 * the community "public" with its sysUpTime; other communities get no answer, as from an agent.
 * Run: SnmpAgentStandIn <port>.
 */
package snmp;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpAgentStandIn implements CommandResponder
{
	private final long started = System.currentTimeMillis();
	private final DefaultUdpTransportMapping transport;
	private final Snmp snmp;

	public SnmpAgentStandIn(int port) throws Exception
	{
		transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/" + port));
		snmp = new Snmp(transport);
		snmp.addCommandResponder(this);
		snmp.listen();
	}

	public int getPort()
	{
		return transport.getListenAddress().getPort();
	}

	public void stop() throws Exception
	{
		snmp.close();
	}

	@Override
	public <A extends org.snmp4j.smi.Address> void processPdu(CommandResponderEvent<A> event)
	{
		PDU pdu = event.getPDU();
		if (pdu == null || pdu.getType() != PDU.GET || !new OctetString("public").equals(new OctetString(event.getSecurityName())))
			return;
		PDU response = (PDU) pdu.clone();
		response.setType(PDU.RESPONSE);
		for (VariableBinding binding : response.getVariableBindings())
			binding.setVariable(new TimeTicks((System.currentTimeMillis() - started) / 10));
		try
		{
			event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(), event.getSecurityName(),
					event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
			event.setProcessed(true);
		}
		catch (Exception e)
		{
			System.err.println("SNMP stand-in could not answer: " + e);
		}
	}

	public static void main(String[] args) throws Exception
	{
		System.out.println("SNMP agent stand-in on udp port " + new SnmpAgentStandIn(Integer.parseInt(args[0])).getPort());
		// SNMP4J listens on a daemon thread
		Thread.currentThread().join();
	}
}
