/*
 * Checks the VelocityTestUtils and log4j helpers that run without an OpenCms host. It covers
 * splitting help text into lines, writing a generated APT page to disk, and capturing log events
 * with an appender and then restoring the logger.
 */
package at.talvitor.opencms.testing;

import at.talvitor.opencms.modules.velocity.contextobjects.VelocityContextObject;
import at.talvitor.opencms.testing.log4j.InMemmoryAppender;
import at.talvitor.opencms.testing.log4j.Log4jModifier;
import at.talvitor.opencms.testing.velocity.VelocityTestUtils;

import java.io.File;

import junit.framework.TestCase;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.opencms.file.CmsObject;

/**
 * The utilities that need no host: help lines, APT help text and the log capture.
 */
public class TestTestingUtilities extends TestCase {

    /**
     * A title line and a ##### rule open the text, and another rule closes it; only the lines
     * between them count. With nothing between the rules, the result is empty.
     */
    public void testHelpLinesDropHeaderAndFooter() {
        assertEquals(2, VelocityTestUtils.getHelpLines("title\n#####\none\ntwo\n#####\n").length);
        assertEquals("one", VelocityTestUtils.getHelpLines("title\n#####\none\ntwo\n#####\n")[0]);
        assertEquals(0, VelocityTestUtils.getHelpLines("title\n#####\n#####").length);
        // The four-argument form takes counts and a separator; "\\|" escapes the pipe, and one
        // element is expected from a, b, c.
        assertEquals(1, VelocityTestUtils.getHelpLines("a|b|c", 1, 1, "\\|").length);
        try {
            VelocityTestUtils.getHelpLines(null);
            fail("null help text");
        } catch (IllegalArgumentException e) {
            // expected
        }
    }

    /**
     * The APT file is read from a path relative to the working folder, so the test must run from
     * the part's root. The CmsObject is null.
     */
    public void testWriteOutAptHelptext() throws Exception {
        VelocityTestUtils.writeOutAptHelptext(new VelocityContextObject.Factory(), "velocity", (CmsObject) null);
        String apt = FileUtils.readFileToString(new File("src/site/apt/generated/VelocityContextObject.apt"), "UTF-8");
        assertTrue(apt, apt.contains("  * ${velocity.helpAll}"));
        assertTrue(apt, apt.contains("factory-class=\"" + VelocityContextObject.Factory.class.getName()));
    }

    public void testLog4jCaptureAndRestore() {
        InMemmoryAppender appender = new InMemmoryAppender();
        // The level is saved before the change, possibly null when unset, so the last assertion
        // can show that restoreAll put it back.
        Level before = Logger.getLogger(TestTestingUtilities.class).getLevel();
        Log4jModifier.setAppender(TestTestingUtilities.class, appender);
        Log4jModifier.setLevel(TestTestingUtilities.class, Level.INFO);
        LogFactory.getLog(TestTestingUtilities.class).info("captured");
        assertEquals(1, appender.getLogEvents().size());
        assertEquals("captured", appender.getLogEvents().get(0).getMessage());
        // restoring removes and closes the appender, which clears its events
        Log4jModifier.restoreAll();
        // A message logged after restoring must not reach the appender.
        LogFactory.getLog(TestTestingUtilities.class).info("not captured");
        assertTrue(appender.getLogEvents().isEmpty());
        assertEquals(before, Logger.getLogger(TestTestingUtilities.class).getLevel());
    }
}
