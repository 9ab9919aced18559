/*
 * Starts one V3EngineStub for the whole class and points V3Scanner's settings at it in direct
 * mode, then scans clean content and content holding V3EngineStub.EICAR through scanFile, scanURL,
 * remoteScanFile and remoteScanMemFile. Each test checks the return code and the keys the call
 * puts into prop. Options 3 and 4 are checked to cut the EICAR bytes out (return 2) or to delete
 * the file (return 4), and content of 70000 bytes places the EICAR bytes beyond the first 64 KiB.
 */
package com.telsarix.v3engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.V3EngineStub;

/** V3Scanner in direct mode against the stand-in engine. */
public class DirectScanTest {
  /**
   * Shared by every test in the class; started once and closed once.
   */
  private static V3EngineStub s_engine;

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final Properties prop = new Properties();

  @BeforeClass
  public static void startEngine() throws Exception {
    s_engine = new V3EngineStub(0, "localhost").start();
    // Written after start, because the engine's port is only known once it runs.
    Settings.use("scanner=/scanner/direct", "server_ip=127.0.0.1", "server_port=" + s_engine.getPort(),
        "client_alive_time=10");
  }

  @AfterClass
  public static void stopEngine() throws Exception {
    s_engine.close();
  }

  /** padding zero bytes, then "before ", middle and " after". */
  static byte[] content(int padding, byte[] middle) throws Exception {
    // padding zero bytes come first so that the middle bytes can sit past a chosen offset.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    bytes.write(new byte[padding]);
    bytes.write("before ".getBytes("US-ASCII"));
    bytes.write(middle);
    bytes.write(" after".getBytes("US-ASCII"));
    return bytes.toByteArray();
  }

  static byte[] infected() throws Exception {
    return content(0, V3EngineStub.EICAR);
  }

  private File file(byte[] content) throws Exception {
    File file = folder.newFile();
    Files.write(file.toPath(), content);
    return file;
  }

  @Test
  public void scanFile() throws Exception {
    String clean = file("just text".getBytes("US-ASCII")).getPath();
    assertEquals(0, V3Scanner.scanFile(clean, prop));
    assertEquals(clean, prop.getProperty("request"));
    assertEquals("0", prop.getProperty("VirusCount"));
    assertEquals("malware not found", prop.getProperty("info"));

    String infected = file(infected()).getPath();
    // One find returns 1 and sets VirusName and VirusName0 to the same name, with FileName holding
    // the path.
    assertEquals(1, V3Scanner.scanFile(infected, prop));
    assertEquals("EICAR-Test-File", prop.getProperty("VirusName"));
    assertEquals("EICAR-Test-File", prop.getProperty("VirusName0"));
    assertEquals(infected, prop.getProperty("FileName"));
    assertEquals("1", prop.getProperty("VirusCount"));
    assertEquals(infected, prop.getProperty("request"));

    // A path that does not exist gives -1.
    assertEquals(-1, V3Scanner.scanFile(new File(folder.getRoot(), "missing").getPath(), prop));
    assertEquals("cannot scan file", prop.getProperty("info"));
  }

  @Test
  public void scanFileCleansAndDeletes() throws Exception {
    File cleaned = file(infected());
    // Option 3 returns 2 and removes only the EICAR bytes, so the spaces on both sides remain and
    // give "before  after".
    assertEquals(2, V3Scanner.scanFile(cleaned.getPath(), 3, prop));
    assertArrayEquals("before  after".getBytes("US-ASCII"), Files.readAllBytes(cleaned.toPath()));

    File deleted = file(infected());
    // Option 4 returns 4 and removes the file.
    assertEquals(4, V3Scanner.scanFile(deleted.getPath(), 4, prop));
    assertEquals("clean delete success", prop.getProperty("info"));
    assertFalse(deleted.exists());
  }

  @Test
  public void scanURL() throws Exception {
    assertEquals(0, V3Scanner.scanURL(file("just text".getBytes("US-ASCII")).toURI().toString(), null, prop));
    String url = file(infected()).toURI().toString();
    assertEquals(1, V3Scanner.scanURL(url, null, prop));
    assertEquals("EICAR-Test-File", prop.getProperty("VirusName"));
    // For scanURL the request key holds the URL, not a path.
    assertEquals(url, prop.getProperty("request"));
    assertEquals("1", prop.getProperty("VirusCount"));
  }

  @Test
  public void remoteScanFile() throws Exception {
    assertEquals(0, V3Scanner.remoteScanFile(file("just text".getBytes("US-ASCII")).getPath(), prop));
    String infected = file(infected()).getPath();
    assertEquals(1, V3Scanner.remoteScanFile(infected, prop));
    assertEquals("EICAR-Test-File", prop.getProperty("VirusName"));
    // Here the path comes back as FileName0, where scanFile set FileName.
    assertEquals(infected, prop.getProperty("FileName0"));
    assertEquals(infected, prop.getProperty("request"));

    // Past 64 KiB the engine reads on with read questions.
    File cleaned = file(content(70000, V3EngineStub.EICAR));
    assertEquals(2, V3Scanner.remoteScanFile(cleaned.getPath(), 3, prop));
    // After cleaning, only the padding and the text around it remain, the same bytes content gives
    // for an empty middle.
    assertArrayEquals(content(70000, new byte[0]), Files.readAllBytes(cleaned.toPath()));

    File deleted = file(infected());
    assertEquals(4, V3Scanner.remoteScanFile(deleted.getPath(), 4, prop));
    assertFalse(deleted.exists());
  }

  @Test
  public void remoteScanMemFile() throws Exception {
    byte[] clean = "just text".getBytes("US-ASCII");
    assertEquals(0, V3Scanner.remoteScanMemFile("/mem/clean.txt", clean.length, clean, prop).scanResult);

    byte[] infected = infected();
    MemScanResult result = V3Scanner.remoteScanMemFile("/mem/a.txt", infected.length, infected, prop);
    assertEquals(1, result.scanResult);
    assertEquals("1", prop.getProperty("scanRet"));
    assertEquals("EICAR-Test-File", prop.getProperty("VirusName"));

    byte[] large = content(70000, V3EngineStub.EICAR);
    result = V3Scanner.remoteScanMemFile("/mem/a.txt", 3, large.length, large, prop);
    assertEquals(2, result.scanResult);
    // memFile can be longer than the file it holds, so it is cut to fileSize before comparing.
    assertArrayEquals(content(70000, new byte[0]), Arrays.copyOf(result.memFile, result.fileSize));
    // The path comes back as it was given, because no rename took place.
    assertEquals("/mem/a.txt", result.strPath);

    result = V3Scanner.remoteScanMemFile("/mem/a.txt", 4, infected.length, infected(), prop);
    assertEquals(4, result.scanResult);
    // Deleting a memory file leaves a fileSize of 0.
    assertEquals(0, result.fileSize);
  }
}
