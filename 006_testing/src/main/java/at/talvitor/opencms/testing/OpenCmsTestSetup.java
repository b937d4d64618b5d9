package at.talvitor.opencms.testing;

import junit.extensions.TestSetup;
import junit.framework.Test;

import org.opencms.test.OpenCmsTestCase;

/**
 * This class is a wrapper to setup and teardown the environment for testing OpenCms.
 *
 */
public class OpenCmsTestSetup extends TestSetup
{

    private final String importFolder;
    private final String targetFolder;

    /**
     * Constructor of the wrapper, should be called with for example the statement <code>OpenCmsTestSetup(test, "webapp/WEB-INF", "target/test-opencms/example")</code>.
     *
     * @param test_ The test to wrap around
     * @param importFolder_ The import folder to use
     * @param targetFolder_ The target folder to use
     */
    public OpenCmsTestSetup(final Test test_, final String importFolder_, final String targetFolder_)
    {
        super(test_);
        importFolder = importFolder_;
        targetFolder = targetFolder_;
    }

    /**
     * @see junit.extensions.TestSetup#setUp()
     */
    @Override
    protected void setUp()
    {
        // Runs once before all wrapped tests, not before each one.
        OpenCmsTestCase.setupOpenCms(importFolder, targetFolder);
    }

    /**
     * @see junit.extensions.TestSetup#tearDown()
     */
    @Override
    protected void tearDown()
    {
        // Runs once after all wrapped tests and removes the OpenCms instance set up above.
        OpenCmsTestCase.removeOpenCms();

    }
}
