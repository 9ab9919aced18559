package com.telsarix.v3engine;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** Test helper: settings files for V3Scanner and the capture of what a call prints. */
final class Settings {
  private static long s_stamp = System.currentTimeMillis() / 1000 * 1000 - 3600000;

  interface Call {
    void run() throws Exception;
  }

  /** Writes the lines to a new settings file and has V3Scanner read it at the next scan. */
  static File use(String... lines) throws IOException {
    File file = File.createTempFile("V3Scanner", ".properties");
    file.deleteOnExit();
    write(file, lines);
    assertTrue(V3Scanner.setConfPropertiesPath(file.getPath()));
    return file;
  }

  /** Writes the lines with a modification time of their own, so that V3Scanner sees the change. */
  static void write(File file, String... lines) throws IOException {
    Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.ISO_8859_1);
    assertTrue(file.setLastModified(s_stamp += 1000));
  }

  static String capture(Call call) throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true, "UTF-8"));
    try {
      call.run();
    } finally {
      System.setOut(old);
    }
    return bytes.toString("UTF-8");
  }
}
