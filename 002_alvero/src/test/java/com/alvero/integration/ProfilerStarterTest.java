package com.alvero.integration;

import com.alvero.util.FileUtils;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Drives the console wizard with typed answers, one line per read as on a terminal. The 002 native
 * stand-in is the agent library: the wizard's option check runs in it.
 */
public class ProfilerStarterTest {
  @Rule
  public TemporaryFolder myDir = new TemporaryFolder();

  private static String ourAgent;

  /**
   * The agent path must be set before any wizard run reads it.
   */
  @BeforeClass
  public static void useStandIn() {
    ourAgent = new File("../stubs/target/native/002/libyjpagent.so").getAbsolutePath();
    System.setProperty("yjp.agent.path", ourAgent);
  }

  @Test
  public void tomcatStartupScriptGetsProfiledCopy() throws Exception {
    File script = myDir.newFile("startup.sh");
    String original = "#!/bin/sh\nPRGDIR=`dirname \"$0\"`\nexec \"$PRGDIR\"/\"$EXECUTABLE\" start \"$@\"\n";
    FileUtils.writeString(script, original);

    // Tomcat, 64-bit, the file, disablestacktelemetry yes, exception telemetry no, probes on, delay yes, no more
    String out = drive("7", "2", script.getPath(), "1", "2", "1", "1", "");

    // The copy goes next to the script under a derived name; the original script must stay
    // byte-for-byte unchanged.
    File copy = new File(myDir.getRoot(), "startup_with_yjp.sh");
    assertTrue(out, out.contains("successfully created:\n\n" + copy));
    String agentOption = "-agentpath:" + ourAgent + "=disablestacktelemetry,delay=10000,sessionname=Tomcat";
    String text = FileUtils.readString(copy);
    // The options are prepended to any existing JAVA_OPTS and exported just before the exec line.
    assertTrue(text, text.contains("JAVA_OPTS=\"" + agentOption + " $JAVA_OPTS\"\nexport JAVA_OPTS\nexec \"$PRGDIR\""));
    assertEquals(original, FileUtils.readString(script));

    // a script with nothing to rewrite (only '#' lines: logged) is refused and leaves no copy
    FileUtils.writeString(script, "#!/bin/sh\n");
    assertTrue(copy.delete());
    // The copy from the first run was deleted, so the absence check below proves that nothing was
    // written.
    out = drive("7", "2", script.getPath(), "2", "2", "1", "2", "");
    assertTrue(out, out.contains("Cannot automatically create Tomcat 3/4/5/6/7/8 startup script."));
    assertFalse(copy.exists());
  }

  @Test
  public void glassFishDomainGetsProfiledCopyAndZeroExits() throws Exception {
    File domain = myDir.newFile("domain.xml");
    String original = "<domain>\n<!-- <jvm-options>old</jvm-options> -->\n<java-config>\n<jvm-options>-Xmx512m</jvm-options>\n</java-config>\n</domain>\n";
    FileUtils.writeString(domain, original);

    // GlassFish, 64-bit, the file, no, no, probes off, no delay; a rejected option, re-enter, a good one
    String out = drive("2", "2", domain.getPath(), "2", "2", "2", "2", "delay=soon", "1", "port=10001");

    assertTrue(out, out.contains("Invalid option: delay=soon"));
    String text = FileUtils.readString(new File(myDir.getRoot(), "domain_yjp.xml"));
    String agentOption = "-agentpath:" + ourAgent + "=probe_disable=*,port=10001,sessionname=SunServer";
    // The commented-out jvm-options is left untouched; the new block is inserted at the start of
    // java-config.
    assertTrue(text, text.startsWith("<domain>\n<!-- <jvm-options>old</jvm-options> -->\n<java-config>\n<profiler "));
    assertTrue(text, text.contains("<jvm-options>" + agentOption + "</jvm-options>\n"));
    assertTrue(text, text.endsWith("</profiler>\n\n<jvm-options>-Xmx512m</jvm-options>\n</java-config>\n</domain>\n"));
    assertEquals(original, FileUtils.readString(domain));

    // "0" at a prompt exits, writing nothing
    assertTrue(new File(myDir.getRoot(), "domain_yjp.xml").delete());
    // Only two answers are given; if the wizard asked for more, drive would throw.
    assertTrue(drive("2", "0").endsWith("Exited\n"));
    assertFalse(new File(myDir.getRoot(), "domain_yjp.xml").exists());
    // two answers that arrive in one read are taken one after the other
    assertTrue(drive("2\n0").endsWith("Exited\n"));
  }

  /** Runs the wizard with the lines as console input, each returned by its own read; returns the output. */
  private static String drive(final String... lines) {
    InputStream in = System.in;
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // The single-byte read throws, so the wizard is forced onto bulk reads. Each bulk read returns
    // exactly one line, as a terminal does.
    System.setIn(new InputStream() {
      private int myLine;

      @Override
      public int read() {
        throw new UnsupportedOperationException();
      }

      @Override
      public int read(byte[] b, int off, int len) {
        // Running out of answers fails the test instead of blocking forever.
        if (myLine == lines.length) throw new IllegalStateException("wizard asked for more input");
        byte[] bytes = (lines[myLine++] + "\n").getBytes(StandardCharsets.UTF_8);
        // Each line, plus its newline, must fit within len bytes of the caller's buffer.
        System.arraycopy(bytes, 0, b, off, bytes.length);
        return bytes.length;
      }
    });
    System.setOut(new PrintStream(buf, true));
    try {
      ProfilerStarter.runWizard();
    } finally {
      System.setIn(in);
      System.setOut(out);
    }
    return buf.toString();
  }
}
