/*
 * Sends records through one data forwarder output. Output types: "syslog" (configuration host,
 * port, protocol udp or tcp: one "<13>record" message per record; a tcp message ends with a new
 * line) and "http" (configuration url: the records, one a line, in one POST at close).
 */
package com.zalmerio.logcollection.data.writers;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.simple.JSONObject;

import zalmerio.eye.data.forwarders.DataForwarderWrapper;

/**
 * Sends each record to the one output described by the wrapper, choosing syslog or http by the
 * wrapper's type on every write. Syslog records leave at once over a socket opened on the first
 * record and kept until close, while http records only pile up in a buffer that close posts in a
 * single request. setDataForwarderWrapper has to come before the first write, and close ends the
 * use of the writer: it posts what is buffered, then releases both sockets whatever the post did.
 */
public class DataForwarderPacketWriter extends PacketWriter {
	protected DataForwarderWrapper dataForwarderWrapper;
	protected Socket tcpSocket;
	protected DatagramSocket udpSocket;
	protected StringBuilder httpBody;

	public void setDataForwarderWrapper(DataForwarderWrapper dataForwarderWrapper) {
		this.dataForwarderWrapper = dataForwarderWrapper;
	}

	@Override
	public void write(String record, long time) throws Exception {
		// Configuration and type are read again on each call, so a change to the wrapper's
		// configuration takes effect with the next record.
		JSONObject conf = dataForwarderWrapper.getConfiguration();
		String type = dataForwarderWrapper.getType();
		if ("syslog".equals(type)) {
			byte[] message = ("<13>" + record).getBytes(StandardCharsets.UTF_8);
			InetAddress host = InetAddress.getByName(String.valueOf(conf.get("host")));
			// A missing port becomes the text "null" here, and parseInt then throws
			// NumberFormatException before anything is sent.
			int port = Integer.parseInt(String.valueOf(conf.get("port")));
			// Only the exact value "tcp" selects TCP; any other value, or no protocol at all,
			// sends the record by UDP.
			if ("tcp".equals(conf.get("protocol"))) {
				// One connection serves every later record until close sets the field back to
				// null.
				if (tcpSocket == null) {
					tcpSocket = new Socket(host, port);
				}
				OutputStream out = tcpSocket.getOutputStream();
				out.write(message);
				// The newline marks where one message ends in the TCP stream; UDP needs no marker
				// because each datagram carries exactly one record.
				out.write('\n');
				out.flush();
			} else {
				if (udpSocket == null) {
					udpSocket = new DatagramSocket();
				}
				udpSocket.send(new DatagramPacket(message, message.length, host, port));
			}
		} else if ("http".equals(type)) {
			if (httpBody == null) {
				httpBody = new StringBuilder();
			}
			httpBody.append(record).append('\n');
		} else {
			throw new IllegalArgumentException("Unknown data forwarder output type " + type);
		}
	}

	@Override
	public void close() throws Exception {
		try {
			// When no http record was written, or the type is syslog, no request is made.
			if (httpBody != null && httpBody.length() > 0) {
				String url = String.valueOf(dataForwarderWrapper.getConfiguration().get("url"));
				HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
						.header("Content-Type", "text/plain; charset=UTF-8")
						.POST(HttpRequest.BodyPublishers.ofString(httpBody.toString())).build(), HttpResponse.BodyHandlers.ofString());
				// The buffer is cleared before the status is checked, so a body the server refused
				// is not posted again by a later close.
				httpBody = null;
				// Any status of 300 or more, for example 404, becomes an exception, and the
				// finally block still closes the sockets.
				if (response.statusCode() >= 300) {
					throw new Exception("Data forwarder output " + url + " answered " + response.statusCode());
				}
			}
		} finally {
			// The fields are reset to null so that a write after close opens new sockets rather
			// than using closed ones.
			if (tcpSocket != null) {
				tcpSocket.close();
				tcpSocket = null;
			}
			if (udpSocket != null) {
				udpSocket.close();
				udpSocket = null;
			}
		}
	}
}
