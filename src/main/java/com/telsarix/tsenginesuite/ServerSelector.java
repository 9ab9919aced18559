/*
 * Parses the peer list once into an array of address/port pairs and hands them out one per
 * getServer call. The index wraps modulo the array length, so each round visits every entry once.
 * In random mode the array is reshuffled in place each time a round starts, which gives a new
 * order per round.
 */
package com.telsarix.tsenginesuite;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Hands out servers from a comma-separated list of address[:port] entries,
 * in turn or shuffled on each round.
 */

public class ServerSelector {
	private AddrPort[] servers;
	private boolean bRandomSelect;
	private int curIndex;
	private Random rnd;
	static final int DEFAULT_PORT = 3003;
	
	public class AddrPort {
		int port;
		String address;
	}
	
	/**
	 * Splits on commas and skips blank entries, e.g. "a, ,b:80" yields a:3003 and b:80; throws
	 * IllegalArgumentException if nothing remains.
	 */
	public ServerSelector(String peers, boolean bRandomSelect) {
		int startList = 0, endList;
		List<AddrPort> lstServers = new ArrayList<AddrPort>();
		do {
			endList = peers.indexOf(',',startList);
			if(endList < 0)
				endList = peers.length();
			String sub = peers.substring(startList,endList).trim();
			if(sub.length() != 0) {
				AddrPort srv = getAddrPort(sub);
				lstServers.add(srv);
			}
			startList = endList + 1;
		}while(startList < peers.length());
		
		if(lstServers.size() == 0) 
			throw new IllegalArgumentException("invalid server list");
		
		servers = lstServers.toArray(new AddrPort[lstServers.size()]);
		this.bRandomSelect = bRandomSelect;
		this.curIndex = 0;
		rnd = new Random();
	}

	/**
	 * Splits at the first colon; a non-numeric port becomes IllegalArgumentException.
	 */
	private AddrPort getAddrPort(String addr) {
		AddrPort ap = new AddrPort();
		int startPort = addr.indexOf(':');
		if(startPort < 0) {
			ap.address = addr;
			ap.port = DEFAULT_PORT;
		} else {
			ap.address = addr.substring(0,startPort);
			try {
				ap.port = Integer.parseInt(addr.substring(startPort+1));
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException(e);
			}
		}
		return ap;
	}
	
	/**
	 * Synchronized because the index and the shuffled array are shared between callers.
	 */
	public synchronized AddrPort getServer() {
		int idx = curIndex;
		if(bRandomSelect && idx == 0) {
			shuffle();
		}
		curIndex = (curIndex + 1) % servers.length;
		return servers[idx];
	}
	
	/**
	 * Fisher-Yates shuffle: position i swaps with a random index from i to the end.
	 */
	private void shuffle(){
		for(int i = 0; i < servers.length - 1; i++){
			int idx = rnd.nextInt(servers.length - i) + i;
			AddrPort tmp = servers[idx];
			servers[idx] = servers[i];
			servers[i] = tmp;
		}
	}
}
