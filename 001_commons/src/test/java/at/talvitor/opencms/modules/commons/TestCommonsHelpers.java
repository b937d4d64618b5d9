/*
 * Unit tests of the commons module's small static helpers that run without a host: preparing an
 * object from a class name or an instance, clearing caches over an array, the messages the two DAO
 * exceptions build from an entity name and field values, and the text and level of the logging
 * helper's messages. The logging test sends the helper's log4j logger to an in-memory appender at
 * INFO. It then restores every logger change in finally, so later tests see the original setup.
 */
package at.talvitor.opencms.modules.commons;

import at.talvitor.opencms.modules.commons.dao.EntityNotFoundException;
import at.talvitor.opencms.modules.commons.dao.TooManyRowsFoundException;
import at.talvitor.opencms.testing.log4j.InMemmoryAppender;
import at.talvitor.opencms.testing.log4j.Log4jModifier;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.opencms.file.CmsObject;
import org.opencms.file.CmsVfsResourceNotFoundException;
import org.opencms.xml.CmsXmlException;
import org.opencms.xml.Messages;

/**
 * The small helpers of the commons module.
 */
public class TestCommonsHelpers extends TestCase {

    /** Records the calls of the two callback interfaces. */
    public static class Prepared implements I_PrepareWithCmsObject, I_CachedData {
        /**
         * Count of preprocessing calls, which the tests read directly to see how often a helper
         * called back.
         */
        int prepared;
        /**
         * Count of clearCache calls.
         */
        int cleared;

        public void preprocessing(CmsObject cms) {
            prepared++;
        }

        public void clearCache() {
            cleared++;
        }
    }

    public void testPrepareObjectByClassNameAndByObject() throws Exception {
        // From a class name the helper must create an instance and call preprocessing on it once,
        // so the counter starts at 1.
        Prepared prepared = (Prepared) PrepareObjectUtil.prepareObject(null, Prepared.class.getName());
        assertEquals(1, prepared.prepared);
        // Given an instance, the same object comes back and is prepared again, which takes the
        // count to 2.
        assertSame(prepared, PrepareObjectUtil.prepareObject(null, prepared));
        assertEquals(2, prepared.prepared);
        // With the static type Object the string is passed as an object and not as a class name,
        // and it comes back unchanged because it implements neither callback interface.
        assertEquals("plain", PrepareObjectUtil.prepareObject(null, (Object) "plain"));
    }

    public void testClearCachedData() {
        Prepared prepared = new Prepared();
        // The same instance appears twice, with a String and a null between them; the expected
        // count of 2 shows each occurrence is cleared and the other entries are passed over
        // without failing.
        CachedDataUtil.clearCachedData(new Object[] {prepared, "other", null, prepared});
        assertEquals(2, prepared.cleared);
    }

    public void testDaoExceptionMessages() {
        // With parallel arrays of field names and values, each pair is written as
        // Entity.field=value and the pairs are joined with "and".
        EntityNotFoundException notFound = new EntityNotFoundException("User", new String[] {"id", "name"},
            new Object[] {Integer.valueOf(5), "x"});
        assertEquals("User.id=5 and User.name=x not found", notFound.getMessage());
        assertEquals("User.id=7 not found", new EntityNotFoundException("User", 7).getMessage());
        assertEquals("Too many rows found for Order.id=7", new TooManyRowsFoundException("Order", 7).getMessage());
        assertEquals("Too many rows found for Order.key=k", new TooManyRowsFoundException("Order", "key", "k").getMessage());
    }

    public void testLoggingHelperMessages() {
        InMemmoryAppender appender = new InMemmoryAppender();
        // The appender and level are set before the calls, so every message the helper logs at
        // INFO or above ends up in the appender's list.
        Log4jModifier.setAppender(LoggingHelper.class, appender);
        Log4jModifier.setLevel(LoggingHelper.class, Level.INFO);
        try {
            // A null CmsObject is accepted; the expected messages show the helper writes "cms ==
            // NULL" in its place.
            LoggingHelper.logUnknownException(null, new IllegalStateException("boom"), "/element.xml");
            LoggingHelper.logCmsXmlException(null, new CmsXmlException(Messages.get().container(Messages.ERR_CD_NO_SCHEMA_NODE_0)), (String) null, "/broken.xml");
            LoggingHelper.logCmsVfsResourceNotFoundException(null, new CmsVfsResourceNotFoundException(Messages.get().container(Messages.ERR_CD_NO_SCHEMA_NODE_0)), "/e.xml",
                "/missing.xml");
            assertEquals(3, appender.getLogEvents().size());
            assertEquals(Level.ERROR, appender.getLogEvents().get(0).getLevel());
            assertEquals("UnknownException: boom\ncms == NULL\nThe current Element-File is: /element.xml\n",
                appender.getLogEvents().get(0).getMessage());
            String xml = (String) appender.getLogEvents().get(1).getMessage();
            // Only the start and end of this message are fixed by the test; the text between them
            // is not checked.
            assertTrue(xml, xml.startsWith("CmsXmlException:\nCannot parse Resource:       /broken.xml\n"));
            assertTrue(xml, xml.endsWith("cms == NULL\n"));
            // A missing resource is logged at WARN, while the unknown exception above is logged at
            // ERROR.
            assertEquals(Level.WARN, appender.getLogEvents().get(2).getLevel());
            assertEquals("CmsVfsResourceNotFoundException:\nCannot find Resource:        /missing.xml\n"
                + "cms == NULL\nThe current Element-File is: /e.xml\n", appender.getLogEvents().get(2).getMessage());
        } finally {
            Log4jModifier.restoreAll();
        }
    }
}
