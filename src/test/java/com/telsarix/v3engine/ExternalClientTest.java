/*
 * Points V3Scanner's scanner setting at an external program, stubs/v3scan_client or a shell
 * script, and checks the results it gives for clean, infected and missing files, with and without
 * use_network, through scanURL, and with clean options that only direct mode takes. Two more cases
 * run a client that writes 200000 bytes to stderr and a scanner path that names no program.
 */
package com.telsarix.v3engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** V3Scanner running the stand-in for the engine's command-line client, stubs/v3scan_client. */
public class ExternalClientTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final Properties prop = new Properties();

  private String file(byte[] content) throws Exception {
    File file = folder.newFile();
    Files.write(file.toPath(), content);
    return file.getPath();
  }

  @Test
  public void scanFile() throws Exception {
    // Each test writes its own settings file, so a setting from one test does not carry into
    // another.
    Settings.use("scanner=stubs/v3scan_client");
    assertEquals(0, V3Scanner.scanFile(file("just text".getBytes("US-ASCII")), prop));
    assertEquals("0", prop.getProperty("scanRet"));

    String infected = file(DirectScanTest.infected());
    assertEquals(1, V3Scanner.scanFile(infected, prop));
    assertEquals("EICAR-Test-File", prop.getProperty("VirusName"));
    assertEquals(infected, prop.getProperty("FileName"));

    // A missing file gives -1 here as it does in direct mode.
    assertEquals(-1, V3Scanner.scanFile(new File(folder.getRoot(), "missing").getPath(), prop));
    assertEquals("cannot scan file", prop.getProperty("info"));
  }

  @Test
  public void remoteScanFileOverNetwork() throws Exception {
    // use_network=yes is set only here, for remoteScanFile.
    Settings.use("scanner=stubs/v3scan_client", "use_network=yes");
    assertEquals(0, V3Scanner.remoteScanFile(file("just text".getBytes("US-ASCII")), prop));
    assertEquals(1, V3Scanner.remoteScanFile(file(DirectScanTest.infected()), prop));
    assertEquals("EICAR-Test-File", prop.getProperty("VirusName"));
  }

  @Test
  public void scanURL() throws Exception {
    Settings.use("scanner=stubs/v3scan_client");
    assertEquals(0, V3Scanner.scanURL(new File(file("just text".getBytes("US-ASCII"))).toURI().toString(), null, prop));
    assertEquals(1, V3Scanner.scanURL(new File(file(DirectScanTest.infected())).toURI().toString(), null, prop));
    assertEquals("EICAR-Test-File", prop.getProperty("VirusName"));
  }

  @Test
  public void optionsNeedDirectMode() throws Exception {
    Settings.use("scanner=stubs/v3scan_client");
    // Option 3 outside direct mode gives -4 with the direct-mode message.
    assertEquals(-4, V3Scanner.scanFile("a.txt", 3, prop));
    assertEquals("Clean option setting is only allowed for direct scan mode", prop.getProperty("info"));
    // Option 7 gives -4 with a different message, for arguments that are not valid.
    assertEquals(-4, V3Scanner.scanFile("a.txt", 7, prop));
    assertEquals("Invalid scan arguments", prop.getProperty("info"));
  }

  /**
   * If stderr were left unread, the script could block once the pipe fills; the timeout turns such
   * a hang into a failure.
   */
  @Test(timeout = 20000)
  public void clientThatWritesMuchToStderr() throws Exception {
    File client = folder.newFile("client.sh");
    // The script writes 200000 '#' characters to stderr, then prints scanRet=1, which becomes the
    // return value.
    Files.write(client.toPath(), "#!/bin/sh\nhead -c 200000 /dev/zero | tr '\\0' '#' >&2\necho scanRet=1\n".getBytes("US-ASCII"));
    // The script can only run once it is marked executable.
    assertTrue(client.setExecutable(true));
    Settings.use("scanner=" + client.getPath());
    assertEquals(1, V3Scanner.scanFile("a.txt", prop));
  }

  @Test
  public void scannerThatIsNoProgram() throws Exception {
    Settings.use("scanner=stubs/no-such-client");
    // A path that names no program gives -111, and the exception property names that path.
    assertEquals(-111, V3Scanner.scanFile("a.txt", prop));
    assertTrue(prop.getProperty("exception"), prop.getProperty("exception").contains("stubs/no-such-client"));
  }
}
