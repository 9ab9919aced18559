/*
 * With the settings property pointing at a file that does not exist, V3Scanner runs in bypass
 * mode; the tests check the block main prints for each name and the output and padding of
 * V3Base64Encoder.
 */
package com.telsarix.v3engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** V3Scanner with no settings file (bypass mode), its command line, and the Base64 program. */
public class CommandLineTest {
  @BeforeClass
  public static void noSettingsFile() {
    // Set before any test runs so that the first scan reads this missing path.
    System.setProperty("V3Scanner.properties", "target/no-such-V3Scanner.properties");
  }

  @Test
  public void mainPrintsEachNameWithItsResultAndMap() throws Exception {
    // capture collects what main prints so the output can be searched.
    String out = Settings.capture(() -> V3Scanner.main(new String[] {"one.txt", "two.txt"}));
    for (String name : new String[] {"one.txt", "two.txt"}) {
      int at = out.indexOf(" filename : " + name + "\n");
      assertTrue(out, at >= 0);
      String block = out.substring(at);
      assertTrue(out, block.startsWith(" filename : " + name + "\n return : 0\n{"));
      // The printed map runs from the block's start up to the first '}'.
      String map = block.substring(0, block.indexOf('}'));
      assertTrue(out, map.contains("filename=" + name));
      assertTrue(out, map.contains("StatusName=bypass scan configuration"));
    }
  }

  @Test
  public void base64ProgramAndPadding() throws Exception {
    String out = Settings.capture(() -> V3Base64Encoder.main(new String[0]));
    assertEquals("input: /home/jdoe/native/v3engine/install/install.sh\n"
        + "output(implemented): L2hvbWUvamRvZS9uYXRpdmUvdjNlbmdpbmUvaW5zdGFsbC9pbnN0YWxsLnNo\n", out);
    // One input byte gets two '=' pads and two bytes get one.
    assertEquals("YQ==", new String(V3Base64Encoder.encode(new byte[] {'a'})));
    assertEquals("YWI=", new String(V3Base64Encoder.encode(new byte[] {'a', 'b'})));
    // The ISO-8859-1 bytes 0xFF 0xEF split into 6-bit groups 63, 62 and 60, which give '/', '+'
    // and '8', plus one pad.
    assertEquals("/+8=", V3Base64Encoder.encodeStr("\u00ff\u00ef", "ISO-8859-1"));
  }
}
