/*
 * Checks that ServerSelector parses a comma-separated server list and hands the servers out in
 * turn, and that ObjectPool reuses released ScanClients, makes a separate client when all its
 * clients are taken, and finalizes a client that is past its idle time.
 */
package com.telsarix.tsenginesuite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

/** ServerSelector's list of servers and ObjectPool's reuse of clients. */
public class PoolTest
{
	@Test
	public void serverListIsReadAndServedInTurn()
	{
		// The space after the comma is skipped, and "b" has no port, so it gets 3003.
		ServerSelector selector = new ServerSelector("a:1, b", false);
		ServerSelector.AddrPort first = selector.getServer();
		assertEquals("a", first.address);
		assertEquals(1, first.port);
		ServerSelector.AddrPort second = selector.getServer();
		assertEquals("b", second.address);
		assertEquals(3003, second.port);
		// The third call wraps round to the first entry and returns that very object.
		assertSame(first, selector.getServer());
	}

	@Test
	public void badServerListsAreRefused()
	{
		// An empty list, a list of separators only and a port that is not a number are each
		// refused.
		for (String list : new String[] { "", " , ", "a:port" })
		{
			try
			{
				new ServerSelector(list, false);
				fail(list);
			}
			catch (IllegalArgumentException expected)
			{
			}
		}
	}

	@Test
	public void releasedClientIsHandedOutAgain()
	{
		// With two clients held, both slots of this pool of 2 are taken.
		ObjectPool pool = new ObjectPool(new ScanClient("127.0.0.1", 1, 1, 1, null), 2, 60);
		ScanClient first = (ScanClient) pool.acquireObject();
		ScanClient second = (ScanClient) pool.acquireObject();
		assertNotSame(first, second);
		pool.releaseObject(first);
		assertSame(first, pool.acquireObject());

		// Past the pool's size a client of its own is made, and finalized on release.
		ScanClient extra = (ScanClient) pool.acquireObject();
		// A third acquire finds no free slot and gets a client numbered -1.
		assertEquals(-1, extra.getInstanceNumber());
		pool.releaseObject(extra);
		// Releasing the extra client finalizes it, while the pooled first client keeps its
		// protocol.
		assertNull(extra.protocol);
		assertNotNull(first.protocol);
	}

	@Test
	public void idleClientPastItsTimeIsFinalized()
	{
		// A time of 0 makes any released client stale by the next acquire.
		ObjectPool pool = new ObjectPool(new ScanClient("127.0.0.1", 1, 1, 1, null), 2, 0);
		ScanClient idle = (ScanClient) pool.acquireObject();
		pool.releaseObject(idle);
		// The stale client is finalized and a different one is handed out.
		assertNotSame(idle, pool.acquireObject());
		assertNull(idle.protocol);
	}
}
