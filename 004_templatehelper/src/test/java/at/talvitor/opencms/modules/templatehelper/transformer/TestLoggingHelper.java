/*
 * Checks the message LoggingHelper.logUnknownException writes, once given an element path string
 * and once given a request, and that LoggingHelper hides its default constructor. setUp sends
 * LoggingHelper's logger, at INFO, to an in-memory appender held by the test, and tearDown
 * restores the logger settings. Both logging tests assert the appender is empty, log one
 * exception, then compare the single rendered message.
 */
package at.talvitor.opencms.modules.templatehelper.transformer;

import at.talvitor.opencms.testing.AbstractOpenCmsTestCase;
import at.talvitor.opencms.testing.lang.ClassTestUtils;
import at.talvitor.opencms.testing.log4j.InMemmoryAppender;
import at.talvitor.opencms.testing.log4j.Log4jModifier;

import javax.servlet.http.HttpServletRequest;

import junit.framework.Test;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Level;
import org.opencms.jsp.CmsJspActionElement;

public class TestLoggingHelper extends AbstractOpenCmsTestCase {
	private static final Log LOG = LogFactory.getLog(TestLoggingHelper.class);

	/**
	 * JUnit 3 builds a new test instance per test method, so each method gets a fresh, empty
	 * appender.
	 */
	private final InMemmoryAppender testAppender = new InMemmoryAppender();

	/**
	 * Constructor for TestLoggingHelper.
	 * @param name the name of the test.
	 */
	public TestLoggingHelper(final String name) {
		super(name);
	}

	public static Test suite() {
		return createSuite(TestLoggingHelper.class, "../../../src/test/config/imports/xmlcontent", "/");
	}

	@Override
	protected void setUp() {
		Log4jModifier.setAppender(LoggingHelper.class, testAppender);
		// The level must let the helper's message through, otherwise the event count stays at 0.
		Log4jModifier.setLevel(LoggingHelper.class, Level.INFO);
	}

	@Override
	protected void tearDown() {
		Log4jModifier.restoreAll();
	}

	public void testUnknownExceptionWithElementUri() throws Exception {
		LOG.info("start testUnknownExceptionWithElementUri");
		assertEquals(0, testAppender.getLogEvents().size());
		LoggingHelper.logUnknownException(getCmsObject(), new RuntimeException("Irgendwas"), "index.html");
		assertEquals(1, testAppender.getLogEvents().size());
		// The page line shows "/" from the test's CmsObject, while the element line echoes the
		// path string passed in.
		assertEquals("UnknownException: Irgendwas\n" 
				+ "The current Page is:         /\n"
				+ "The current Element-File is: index.html\n", 
				testAppender.getLogEvents().get(0).getRenderedMessage());
	}

	public void testUnknownExceptionWithHttpRequest() throws Exception {
		LOG.info("start testUnknownExceptionWithElementUri");
		assertEquals(0, testAppender.getLogEvents().size());
		CmsJspActionElement jspActionElement = createCmsJspActionElement("/testPage.xml");
		HttpServletRequest request = jspActionElement.getRequest();
		// With a request instead of a path, the element line is expected to show /testPage.xml,
		// the resource the request was created for.
		LoggingHelper.logUnknownException(getCmsObject(), new RuntimeException("Irgendwas"), request);
		assertEquals(1, testAppender.getLogEvents().size());
		assertEquals("UnknownException: Irgendwas\n" + "The current Page is:         /\n"
				+ "The current Element-File is: /testPage.xml\n", testAppender.getLogEvents().get(0)
				.getRenderedMessage());
	}
	
	public void testHiddenConstructor() {
		assertTrue(ClassTestUtils.isDefaultConstructorHidden(LoggingHelper.class));
	}
}
