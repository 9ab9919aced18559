/*
 * Scripts V3EngineStub's answers through anonymous subclasses and a silent socket to check how
 * ScanClient.scanFile copes with them: it skips a reply that answers no request, queries again
 * after result -8, and maps -12 to a clean result with the version fields copied into the
 * Properties. A server that never answers makes the call give up with -7 within a bound on time.
 */
package com.telsarix.tsenginesuite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

import stubs.V3EngineStub;
import stubs.V3EngineStub.Message;
import stubs.V3EngineStub.Peer;

/** ScanClient's handling of the engine's answers, scripted with the stand-in's message code. */
public class ScanClientTest
{
	@Test
	public void staleReplySkippedScannerDisabledRetriedSkipAnswered() throws Exception
	{
		// A one-element array, so the anonymous engine can count its queries.
		final int[] queries = { 0 };
		V3EngineStub engine = new V3EngineStub(0, null)
		{
			protected void handle(Peer peer, Message request) throws IOException
			{
				// The first query gets a reply with sequence 0 and 150 bytes of padding before the
				// real reply, so the client must read past a message meant for no request of its
				// own.
				if (++queries[0] == 1)
				{
					char[] padding = new char[150];
					Arrays.fill(padding, 'p');
					Message stale = Message.of("result", "0", "padding", new String(padding));
					stale.header.put("sequence", "0");
					stale.header.put("sub_sequence", "0");
					peer.write(stale);
					// After -8 the client asks again; the count of 2 below shows one retry.
					peer.reply(request, Message.of("result", "-8"));
				}
				else
					peer.reply(request, Message.of("result", "-12", "engine_version", "e", "ts_engine_version", "t",
						"scan_date_time", "d"));
			}
		}.start();
		Properties prop = new Properties();
		try
		{
			// -12 from the second query becomes a return of 0, with scanRet and VirusCount both
			// "0".
			assertEquals(0, new ScanClient("127.0.0.1", engine.getPort(), 10, 1, "UTF-8").scanFile("/x", 0, null, prop));
		}
		finally
		{
			engine.close();
		}
		assertEquals(2, queries[0]);
		assertEquals("/x", prop.getProperty("request"));
		assertEquals("e", prop.getProperty("EngineVersion"));
		assertEquals("t", prop.getProperty("TSEngineVersion"));
		assertEquals("d", prop.getProperty("ScanDateTime"));
		assertEquals("0", prop.getProperty("VirusCount"));
		assertEquals("0", prop.getProperty("scanRet"));
	}

	@Test
	public void silentEngineTimesOut() throws Exception
	{
		// The socket accepts the connection into its backlog but never replies.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			Properties prop = new Properties();
			long start = System.currentTimeMillis();
			// -7 comes back in under 3000 ms and is also stored as scanRet.
			assertEquals(-7, new ScanClient("127.0.0.1", silent.getLocalPort(), 1, 2, "UTF-8").scanFile("/x", 0, null, prop));
			assertTrue(System.currentTimeMillis() - start < 3000);
			assertEquals("-7", prop.getProperty("scanRet"));
		}
	}
}
