/*
 * Runs DNSService and DNSQuery against a UDP responder on the loopback address that answers from a
 * fixed table of four names. startResponder runs before the tests: it starts the responder thread,
 * assigns its port to DNSService.DNS_SOCKET and sets loopback as the DNS address. answer builds
 * each reply from the raw query bytes, laying out records with name, mx and record.
 * answersAreDecoded goes over the socket through lookUp, while the second test passes answer's
 * bytes straight to ReadQuery.
 */
package drarania.util.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * DNSService and DNSQuery against a DNS responder of the test's own on 127.0.0.1.
 */
class DNSServiceTest {

	/**
	 * Bound to a loopback port; stop closes it, which also ends the responder loop.
	 */
	private static DatagramSocket responder;

	@BeforeAll
	static void startResponder() throws Exception {
		// Port 0 lets the system pick a free port, which getLocalPort reads back below.
		responder = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			// 512 bytes is the classic limit of a DNS message over UDP; the same buffer is reused
			// for every query.
			byte[] buffer = new byte[512];
			while (!responder.isClosed()) {
				try {
					DatagramPacket query = new DatagramPacket(buffer, buffer.length);
					responder.receive(query);
					// answer is given the received length, because bytes past it can be left over
					// from a longer earlier query.
					byte[] reply = answer(buffer, query.getLength());
					responder.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
				} catch (IOException e) {
					// closed
				}
			}
		});
		// A daemon thread blocked in receive does not keep the JVM alive after the tests; closing
		// the socket makes receive throw, and the loop then sees isClosed and ends.
		thread.setDaemon(true);
		thread.start();
		// The tests rely on DNSService sending its queries to this port on the address set next.
		DNSService.DNS_SOCKET = responder.getLocalPort();
		DNSService.SetDNSAddress(InetAddress.getLoopbackAddress(), null);
	}

	@AfterAll
	static void stop() {
		responder.close();
	}

	/**
	 * Writes a name as length-prefixed labels ending in a zero byte, so mx1.example becomes 3 m x
	 * 1 7 e x a m p l e 0.
	 */
	private static void name(DataOutputStream out, String name) throws IOException {
		for (String label : name.split("\\.")) {
			out.writeByte(label.length());
			out.writeBytes(label);
		}
		out.writeByte(0);
	}

	// The answer to a query for a.example, mx.example, soa.example, alias.example or any other, missing, name.
	private static byte[] answer(byte[] query, int length) throws IOException {
		StringBuilder asked = new StringBuilder();
		// The question name starts after the 12-byte header, and each length byte moves i past its
		// label, so 1 a 7 example 0 gives a.example.
		for (int i = 12; query[i] != 0; i += query[i] + 1)
			asked.append(asked.length() > 0 ? "." : "").append(new String(query, i + 1, query[i], "US-ASCII"));
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(records);
		int count = 0;
		switch (asked.toString()) {
		case "a.example":
			count = record(out, DNSQuery.TYPE_A, new byte[] { 10, 1, 2, 3 });
			break;
		case "mx.example":
			// The preference-20 server is written first, so the assertions in answersAreDecoded
			// check that the answers come back ordered by preference.
			count = record(out, DNSQuery.TYPE_MX, mx(20, "mx2.example")) + record(out, DNSQuery.TYPE_MX, mx(10, "mx1.example"));
			break;
		case "soa.example":
			ByteArrayOutputStream soa = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(soa);
			name(data, "ns.example");
			name(data, "admin.example");
			// Serial, refresh, retry, expire and minimum, in SOA order, each as a 32-bit value.
			for (int field : new int[] { 2026121101, 7200, 3600, 1209600, 300 })
				data.writeInt(field);
			count = record(out, DNSQuery.TYPE_SOA, soa.toByteArray());
			break;
		case "alias.example":
			// "www", then a pointer to "example" in the question
			count = record(out, DNSQuery.TYPE_CNAME, new byte[] { 3, 'w', 'w', 'w', (byte) 0xc0, 12 + 6 });
			break;
		}
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		DataOutputStream header = new DataOutputStream(reply);
		// Copies the query's ID so that the reply matches the query.
		header.write(query, 0, 2);
		// 0x8180 sets the response, recursion-desired and recursion-available bits; a name with no
		// records also gets the name-error code.
		header.writeShort(0x8180 | (count == 0 ? DNSQuery.RCODE_NAME_ERROR : 0));
		header.writeShort(1);
		header.writeShort(count);
		// The authority and additional counts, both zero, in one 32-bit write.
		header.writeInt(0);
		// The question is echoed unchanged, so the 0xc00c pointers in the records resolve to it.
		header.write(query, 12, length - 12);
		header.write(records.toByteArray());
		return reply.toByteArray();
	}

	private static byte[] mx(int preference, String server) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(preference);
		name(out, server);
		return bytes.toByteArray();
	}

	// a record whose name points at the question's
	private static int record(DataOutputStream out, int type, byte[] data) throws IOException {
		// 0xc00c is a compression pointer to offset 12, where the question name starts.
		out.writeShort(0xc00c);
		out.writeShort(type);
		out.writeShort(DNSQuery.CLASS_INTERNET);
		out.writeInt(300);
		out.writeShort(data.length);
		out.write(data);
		// Returns 1 so that callers can add up the answer count.
		return 1;
	}

	/**
	 * Fails the test unless PerformDNSQuery reports success, then returns the query whose m_arrAns
	 * the assertions read.
	 */
	private static DNSQuery lookUp(int type, String name) {
		DNSQuery query = new DNSQuery(type, DNSQuery.CLASS_INTERNET, name);
		assertTrue(DNSService.PerformDNSQuery(query));
		return query;
	}

	@Test
	void answersAreDecoded() {
		DNSResourceRecord a = lookUp(DNSQuery.TYPE_A, "a.example").m_arrAns[0];
		assertEquals("a.example", a.m_strDomainName);
		assertEquals(0x0a010203, a.m_lData);

		DNSResourceRecord[] mx = lookUp(DNSQuery.TYPE_MX, "mx.example").m_arrAns;
		assertEquals(10, mx[0].getMXPref());
		assertEquals("mx1.example", mx[0].getMXServer());
		assertEquals(20, mx[1].getMXPref());
		assertEquals("mx2.example", mx[1].getMXServer());

		DNSResourceRecord cname = lookUp(DNSQuery.TYPE_CNAME, "alias.example").m_arrAns[0];
		assertEquals(DNSQuery.TYPE_CNAME, cname.m_iType);
		assertEquals("www.example", cname.m_strData);

		DNSResourceRecord soa = lookUp(DNSQuery.TYPE_SOA, "soa.example").m_arrAns[0];
		assertEquals("ns.example", soa.m_strData);
		assertEquals("admin.example", soa.m_strData1);
		assertEquals(2026121101, soa.m_lData);
		assertEquals(7200, soa.m_lData1);
		assertEquals(3600, soa.m_lData2);
		assertEquals(1209600, soa.m_lData3);
		assertEquals(300, soa.m_lData4);
	}

	@Test
	void aNameErrorAndACutAnswerAreRefused() throws IOException {
		ByteArrayOutputStream query = new ByteArrayOutputStream();
		new DNSQuery(DNSQuery.TYPE_A, DNSQuery.CLASS_INTERNET, "missing.example").WriteQuery(query);
		// Calls answer directly, without the socket, so the test controls the exact reply bytes.
		byte[] reply = answer(query.toByteArray(), query.size());

		DNSQuery response = new DNSQuery();
		// missing.example gets no records and the name-error code: ReadQuery must refuse it but
		// keep the code in m_iRCode.
		assertFalse(response.ReadQuery(reply, reply.length));
		assertEquals(DNSQuery.RCODE_NAME_ERROR, response.m_iRCode);

		// an A record that ends in the middle of its address
		query.reset();
		new DNSQuery(DNSQuery.TYPE_A, DNSQuery.CLASS_INTERNET, "a.example").WriteQuery(query);
		reply = answer(query.toByteArray(), query.size());
		// Dropping the last 2 bytes leaves only 2 of the A record's 4 address bytes.
		assertFalse(new DNSQuery().ReadQuery(reply, reply.length - 2));
	}
}
