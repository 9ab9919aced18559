/*
 * Connects a Protocol to a loopback ServerSocket and wraps the accepted socket in the stub's Peer,
 * so each test can send with Protocol and read with Peer, or write with Peer and receive with
 * Protocol. It checks sequence numbers, raw data that holds newlines and zero bytes, refusal of a
 * bad hash or end mark, and the escaping of values.
 */
package com.telsarix.tsenginesuite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.V3EngineStub.Message;
import stubs.V3EngineStub.Peer;

/** Protocol's framing against the stand-in engine's, and its escaping of values. */
public class ProtocolTest
{
	private ServerSocket server;
	private Protocol protocol;
	private Peer peer;

	@Before
	public void connect() throws Exception
	{
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		protocol = new Protocol("UTF-8");
		protocol.connect("127.0.0.1", server.getLocalPort(), 5);
		// accept comes after connect, because it blocks until the client's connection arrives.
		peer = new Peer(server.accept());
	}

	@After
	public void disconnect() throws Exception
	{
		protocol.disconnect();
		peer.close();
		server.close();
	}

	@Test
	public void messagesWithAndWithoutRawData() throws Exception
	{
		protocol.addMsgToSend("request", "scan_file");
		// The space makes escapeValue wrap the value in double quotes, which arrive as part of the
		// value.
		protocol.addMsgToSend("path", Protocol.escapeValue("/tmp/a b"));
		protocol.send(5);
		Message request = peer.read();
		// The first send carries sequence 1, and the next one carries 2.
		assertEquals("1", request.header.get("sequence"));
		assertEquals("scan_file", request.get("request"));
		assertEquals("\"/tmp/a b\"", request.get("path"));
		assertNull(request.raw);

		protocol.addMsgToSend("request", "remote_scan_file");
		// The non-ASCII path goes out as raw data in the UTF-8 given to the constructor, and
		// rawText reads it back.
		protocol.addStringRawDataToSend("/tmp/\u00e9t\u00e9");
		protocol.send(5);
		request = peer.read();
		assertEquals("2", request.header.get("sequence"));
		assertEquals("remote_scan_file", request.get("request"));
		assertEquals("/tmp/\u00e9t\u00e9", request.rawText());

		// The raw data holds newlines and a zero byte, so it must come through by its length and
		// not be cut at either.
		peer.reply(request, Message.of("result", "4", "path", "C:\\dir").with(new byte[] { 1, '\n', '\n', 0, 2 }));
		protocol.receive(5);
		assertEquals("4", protocol.getValueInReceivedMsg("result"));
		assertEquals("C:\\dir", protocol.getValueInReceivedMsg("path"));
		// The received raw data keeps the message's closing '\0'.
		assertArrayEquals(new byte[] { 1, '\n', '\n', 0, 2, 0 }, protocol.getReceivedRaw());

		// A second reply without raw data leaves a raw size of 0, so nothing carries over from the
		// previous message.
		peer.reply(request, Message.of("result", "0", "scan_ret", "1"));
		protocol.receive(5);
		assertEquals("1", protocol.getValueInReceivedMsg("scan_ret"));
		assertEquals(0, protocol.sizeOfReceivedRaw());
	}

	@Test
	public void badHashAndEndMarkAreRefused() throws Exception
	{
		protocol.addMsgToSend("request", "query_scanner");
		protocol.send(5);
		byte[] message = reply("result=0");
		// Changing the third byte from the end alters the hash, as the expected error shows.
		message[message.length - 3] = '1';
		expectRefused(message, "Invalid hash value");

		message = reply("result=0");
		// The last byte is the end mark.
		message[message.length - 1] = 'x';
		expectRefused(message, "Invalid message end mark");
	}

	/** A reply to the first request, framed by the stand-in, that ends in the given body line. */
	private static byte[] reply(String line) throws IOException
	{
		// Splitting "result=0" on '=' gives the key and the value that Message.of takes.
		Message reply = Message.of(line.split("="));
		// Sequence 1 answers the only request sent, so only the hash or the end mark can make
		// receive fail.
		reply.header.put("sequence", "1");
		reply.header.put("sub_sequence", "0");
		return reply.frame();
	}

	private void expectRefused(byte[] message, String why) throws IOException
	{
		// The bytes are written straight to the socket so that Peer does not frame them again.
		peer.socket.getOutputStream().write(message);
		try
		{
			protocol.receive(5);
			fail(why);
		}
		catch (IOException e)
		{
			assertEquals(why, e.getMessage());
		}
	}

	@Test
	public void escapedValuesComeBack()
	{
		String text = "a\"b`c\r\nd";
		// Backquote is the escape: '"' becomes `", '`' becomes ``, CR becomes `r and LF becomes
		// `n, and the whole value is put in quotes.
		assertEquals("\"a`\"b``c`r`nd\"", Protocol.escapeValue(text));
		assertEquals(text, Protocol.unescapeValue(Protocol.escapeValue(text)));
		// A value without surrounding quotes comes back unchanged, even with a `n in it.
		assertEquals("plain `n", Protocol.unescapeValue("plain `n"));
	}
}
