/*
 * Builds a serial server list whose first entry is a port on which nothing listens, checks that a
 * scan reaches the second entry, then closes that engine and checks that the scan reports a
 * network error.
 */
package com.telsarix.v3engine;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;

import org.junit.Test;

import stubs.V3EngineStub;

/** Direct mode with a list of servers, the first of which doesn't listen. */
public class ServerListTest {
  @Test
  public void serialListReachesTheSecondServerThenReportsNetworkError() throws Exception {
    int deadPort;
    // Binding and then closing the socket leaves a port with nothing listening on it.
    try (ServerSocket dead = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      deadPort = dead.getLocalPort();
    }
    V3EngineStub engine = new V3EngineStub(0, null).start();
    // serial with connect_retry=2 makes the client move on from the dead port to the engine's.
    Settings.use("scanner=/scanner/direct", "server_select=serial", "connect_retry=2", "client_alive_time=10",
        "server_addr=127.0.0.1:" + deadPort + ", 127.0.0.1:" + engine.getPort());
    File file = File.createTempFile("clean", ".txt");
    file.deleteOnExit();
    Properties prop = new Properties();

    // The scan succeeds through the second server even though the first refuses the connection.
    assertEquals(0, V3Scanner.scanFile(file.getPath(), prop));
    assertEquals(file.getPath(), prop.getProperty("request"));

    engine.close();
    // With neither server listening, the scan returns -5 and info says network error.
    assertEquals(-5, V3Scanner.scanFile(file.getPath(), prop));
    assertEquals("network error", prop.getProperty("info"));
  }
}
