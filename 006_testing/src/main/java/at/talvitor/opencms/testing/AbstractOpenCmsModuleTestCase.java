package at.talvitor.opencms.testing;

import at.talvitor.opencms.modules.templatehelper.CmsVelocityTemplateHelper;
import at.talvitor.opencms.testing.templatehelper.TemplateHelperTestUtils;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.apache.commons.lang.NotImplementedException;
import org.opencms.file.CmsFile;
import org.opencms.file.CmsResource;
import org.opencms.file.types.I_CmsResourceType;
import org.opencms.main.OpenCms;
import org.opencms.test.AllTests;
import org.opencms.test.OpenCmsTestProperties;

/**
 * Abstract TestCase for all Tests using the OpenCms Module and Classpath Utilities.
 *
 */
public abstract class AbstractOpenCmsModuleTestCase extends AbstractOpenCmsTestCase
{
    /**
     * Constructor.
     *
     * @param name
     *            The Name of the Test.
     */
    public AbstractOpenCmsModuleTestCase(final String name)
    {
        super(name);
    }

    /**
     * Not supported, always throws a {@link NotImplementedException}.
     */
    public static Test createSuite(final Class<? extends Test> testClass, final String importFolder, final String targetFolder)
    {
        throw new NotImplementedException("This is not implemented at this the Moment.");
    }

    /**
     * Prepare the given Modules for being used.
     *
     * @param testClass
     *            The class that has test methods
     * @param importFolder
     *            The import folder to use, e.g. "webapp/WEB-INF"
     * @param targetFolder
     *            The target folder to use, e.g. "target/test-opencms/example"
     * @param moduleNameProject
     *            The name of This Projects Module that should be imported during testing. <p>
     *            The Module should be located in "src/main/opencms"
     * @param dependentModules
     *            Module names of dependent Modules to the Modules that are being tested.
     * @return the setup test
     */
    public static Test createSuite(final Class<? extends Test> testClass, final String importFolder, final String targetFolder,
                    final String moduleNameProject, final String[] dependentModules)
    {
        // use the test settings from the org.opencms-test Module (it has to be dependent)
        OpenCmsTestProperties.initialize(AllTests.TEST_PROPERTIES_PATH);

        // collect all tests
        final TestSuite suite = new TestSuite(testClass);

        // init test setup with module imports
        // The returned wrapper runs the module setup once before all tests of the suite and
        // removes OpenCms once after them, so every test shares one instance and its imported
        // modules.
        return new OpenCmsModuleTestSetup(suite, importFolder, targetFolder, moduleNameProject, dependentModules);
    }

    /**
     * Asks the running OpenCms instance, so the result reflects modules imported during suite
     * setup.
     */
    protected boolean hasModule(final String moduleName)
    {
        return OpenCms.getModuleManager().hasModule(moduleName);
    }

    /**
     * Creates the resource, reads it and publishes it.
     *
     * @param resourceName
     * @param resourceType
     * @return the created file
     * @throws Exception
     */
    protected CmsFile createResource(final String resourceName, final String resourceType) throws Exception
    {
        final I_CmsResourceType resType = OpenCms.getResourceManager().getResourceType(resourceType);
        final CmsResource resource = getCmsObject().createResource(resourceName, resType.getTypeId());
        // The file is read before publishing, so the returned contents are those right after
        // creation.
        final CmsFile file = getCmsObject().readFile(resource);
        // Publishing blocks until the queue is idle, so the resource is online when this method
        // returns.
        publishResourceAndWait(resourceName);
        return file;
    }

    /**
     * @throws Exception
     */
    protected void publishProjectAndWait() throws Exception
    {
        OpenCms.getPublishManager().publishProject(getCmsObject());
        // Start the publishing
        OpenCms.getPublishManager().startPublishing();
        // Blocks until the queued publish job has finished, so later reads do not see the state
        // before publishing.
        OpenCms.getPublishManager().waitWhileRunning();
    }

    /**
     * @param resourceName
     * @throws Exception
     */
    protected void publishResourceAndWait(final String resourceName) throws Exception
    {
        OpenCms.getPublishManager().publishResource(getCmsObject(), resourceName);
        // Start the publishing
        OpenCms.getPublishManager().startPublishing();
        OpenCms.getPublishManager().waitWhileRunning();
    }

    /**
     * @param resourceTyp
     * @throws Exception
     */
    protected void testCreateResourceTyp(final String resourceTyp) throws Exception
    {
        // For type "news" this creates "/CreateTestnews.xml" and compares it with
        // "CreateTestnews-data.xml" from the test class's package.
        final CmsFile file = createResource("/CreateTest" + resourceTyp + ".xml", resourceTyp);
        // The actual contents are written to the temp folder before the assertion, so they remain
        // for inspection when it fails.
        writeBytesToFile(file.getContents(), "CreateTest" + resourceTyp + "-data.xml");
        final String expected = readStringFromClasspath("CreateTest" + resourceTyp + "-data.xml");
        // The contents are decoded as UTF-8 regardless of getReadStringEncoding, which only
        // governs how the expected file is read.
        assertEquals(expected, new String(file.getContents(), "UTF-8"));
    }

    /**
     * @param resourceTyp
     * @throws Exception
     */
    protected void testRenderingResourceTyp(final String resourceTyp) throws Exception
    {
        final CmsVelocityTemplateHelper velocityTemplateHelper = TemplateHelperTestUtils.createVelocityTemplateHelper("/RenderingTest" + resourceTyp
                        + ".xml");
        final Object template = velocityTemplateHelper.getContent();
        assertNotNull(template);

        final String pageData = template.toString();
        assertNotNull(pageData);
        // Written before the optional check, so the output is available even when validation is
        // switched off.
        writeStringToFile(pageData, "RenderingTest" + resourceTyp + ".html");
        if (validateRenderingOutput())
        {
            final String expected = readStringFromClasspath("RenderingTest" + resourceTyp + ".html");
            assertEquals(expected, pageData);
        }
    }

    /**
     * Derived Classes can override this method to return false if they don't want to validate the rendered file.
     * @return whether the rendered output is validated
     */
    protected boolean validateRenderingOutput()
    {
        return true;
    }
}
