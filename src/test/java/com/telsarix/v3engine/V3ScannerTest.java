/*
 * Checks V3Scanner against settings files written by Settings: bypass mode answers every name as
 * clean, and dummy mode answers by the file's name with finds, an authorization failure, errors or
 * a clean result. It also checks that a directory or null is refused as the settings path, that a
 * changed file is read again, that a bad number fails the scan, and that log lines use
 * log_date_format.
 */
package com.telsarix.v3engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Calendar;
import java.util.Properties;

import org.junit.Test;

/** V3Scanner in bypass and dummy mode, and how it reads its settings file. */
public class V3ScannerTest {
  /**
   * One map for all calls in a test, so a null key after an earlier find shows that each call
   * clears what the last one set.
   */
  private final Properties prop = new Properties();

  @Test
  public void bypassSetting() throws Exception {
    Settings.use("scanner=/scanner/bypass");
    assertEquals(0, V3Scanner.scanFile("worm.exe", prop));
    assertEquals("bypass scan configuration", prop.getProperty("StatusName"));
    assertEquals("worm.exe", prop.getProperty("filename"));
    assertEquals("malware not found", prop.getProperty("info"));
    assertEquals("0", prop.getProperty("errorno"));
  }

  @Test
  public void dummyAnswersByName() throws Exception {
    Settings.use("scanner=/scanner/dummy");

    // Worm.zip reports two finds: the worm as find 0 and the virus as find 1, whose SubFileName1
    // is the path plus two backslashes and virus.exe.
    assertEquals(1, V3Scanner.scanFile("mail/Worm.zip", prop));
    assertEquals("WORM_Test_File", prop.getProperty("VirusName"));
    assertEquals("WORM_Test_File", prop.getProperty("VirusName0"));
    assertEquals("VIRUS_Test_File", prop.getProperty("VirusName1"));
    assertEquals("mail/Worm.zip\\\\virus.exe", prop.getProperty("SubFileName1"));
    assertEquals("malware found", prop.getProperty("info"));
    assertEquals("1", prop.getProperty("errorno"));

    assertEquals(1, V3Scanner.scanFile("worm.txt", prop));
    assertEquals("WORM_Test_File", prop.getProperty("VirusName0"));
    assertEquals("800", prop.getProperty("StatusCode"));
    // worm.txt reports one find, so the VirusName1 left by Worm.zip has been removed.
    assertNull(prop.getProperty("VirusName1"));

    assertEquals(1, V3Scanner.scanFile("virus.doc", prop));
    assertEquals("VIRUS_Test_File", prop.getProperty("VirusName"));
    assertEquals("VIRUS_Test_File", prop.getProperty("VirusName0"));

    assertEquals(-11, V3Scanner.scanFile("authorize.txt", prop));
    assertEquals("dummy authorization fail", prop.getProperty("info"));
    assertEquals("-11", prop.getProperty("errorno"));

    assertEquals(-1, V3Scanner.scanFile("error.txt", prop));
    assertEquals("dummy cannot scan file", prop.getProperty("info"));

    // exception.txt gives -1 and stores the exception's text under its own key.
    assertEquals(-1, V3Scanner.scanFile("exception.txt", prop));
    assertEquals("Exception is raised.", prop.getProperty("info"));
    assertEquals("dummy exception", prop.getProperty("exception"));

    assertEquals(0, V3Scanner.scanFile("plain.txt", prop));
    assertEquals("It's normal file.", prop.getProperty("info"));
    assertEquals("0", prop.getProperty("errorno"));
    // No VirusName remains from virus.doc, so a clean result clears it.
    assertNull(prop.getProperty("VirusName"));
  }

  @Test
  public void memoryScanNeedsDirectMode() throws Exception {
    Settings.use("scanner=/scanner/dummy");
    // A memory scan with the dummy scanner gives -4, since it needs direct mode.
    assertEquals(-4, V3Scanner.remoteScanMemFile("virus.doc", 3, new byte[] {1, 2, 3}, prop).scanResult);
    assertEquals("Remote scan memory file that need for direct scan mode", prop.getProperty("info"));
  }

  @Test
  public void settingsFileIsChosenAndReadAgainWhenChanged() throws Exception {
    File file = Settings.use("scanner=/scanner/dummy");
    assertEquals(1, V3Scanner.scanFile("virus.doc", prop));

    // A directory and null are both refused, and the path chosen earlier stays in force.
    assertFalse(V3Scanner.setConfPropertiesPath(file.getParent()));
    assertFalse(V3Scanner.setConfPropertiesPath(null));
    assertEquals(file.getPath(), V3Scanner.getConfPropertiesPath());

    // write sets a later modification time, so the next scan reads the file again and now
    // bypasses.
    Settings.write(file, "scanner=/scanner/bypass");
    assertEquals(0, V3Scanner.scanFile("virus.doc", prop));
    assertEquals("bypass scan configuration", prop.getProperty("StatusName"));
  }

  @Test
  public void badNumberInSettingsFails() throws Exception {
    Settings.use("scanner=/scanner/bypass", "log_level=many");
    // log_level=many is not a number, so the scan gives -4 but still sets filename.
    assertEquals(-4, V3Scanner.scanFile("plain.txt", prop));
    assertEquals("Failed to parse option properties file.", prop.getProperty("info"));
    assertEquals("plain.txt", prop.getProperty("filename"));
  }

  @Test
  public void logLinesUseTheDateFormat() throws Exception {
    // The quoted 'at ' is literal text, so at log_level 3 a line begins "{LOG3}at " followed by
    // the year.
    Settings.use("scanner=/scanner/dummy", "log_level=3", "log_date_format='at 'yyyy");
    String out = Settings.capture(() -> V3Scanner.scanFile("plain.txt", prop));
    // Swaps to a settings file that sets only log_level and scans once with null Properties; this
    // runs outside capture, so its output is not checked.
    Settings.use("log_level=1");
    V3Scanner.scanFile("plain.txt", null);
    // The year comes from the clock when the assertion runs.
    assertTrue(out, out.contains("{LOG3}at " + Calendar.getInstance().get(Calendar.YEAR) + " setProp()"));
  }
}
