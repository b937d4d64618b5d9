/*
 * Checks OpenCmsModuleTestSetup in three ways: a suite whose setup imports a module from a plain
 * folder, a setup told to prepare a required module that has no archive, and the module test
 * base's createSuite called without modules.
 */
package at.talvitor.opencms.testing;

import java.io.File;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.opencms.file.CmsObject;
import org.opencms.main.OpenCms;

/**
 * A suite whose setup imports a module folder into the host, as the module test setup does for a
 * part's src/main/opencms.
 */
public class TestOpenCmsModuleTestSetup extends AbstractOpenCmsModuleTestCase {

    private static final String MODULE = "at.talvitor.opencms.testing.testmodule";

    public TestOpenCmsModuleTestSetup(final String name) {
        super(name);
    }

    public static Test suite() {
        // The anonymous subclass replaces the module import with an import from a folder relative
        // to the working directory, and it lists no required modules.
        return new OpenCmsModuleTestSetup(new TestSuite(TestOpenCmsModuleTestSetup.class), null, "/", MODULE, new String[0]) {
            @Override
            protected void importThisProjectsModule(final CmsObject cms) throws Exception {
                importData(cms, MODULE, new File("src/test/config/modules/testmodule"));
            }
        };
    }

    public void testModuleAndItsFilesAreImported() throws Exception {
        assertTrue(hasModule(MODULE));
        // The version comes from the imported module folder.
        assertEquals("1.0", OpenCms.getModuleManager().getModule(MODULE).getVersion().toString());
        CmsObject cms = getCmsObject();
        // Module files lie under /system, outside the site, so the root site is needed to read
        // them; the finally block restores the default site for later tests.
        cms.getRequestContext().setSiteRoot("/");
        try {
            assertEquals("module file", new String(cms.readFile("/system/modules/" + MODULE + "/module.txt").getContents(),
                "UTF-8"));
        } finally {
            cms.getRequestContext().setSiteRoot("/sites/default/");
        }
    }

    public void testSetupFailsWithoutAModuleArchive() {
        try {
            // The setup is built only to call prepareRequiredModules directly; with no archive it
            // throws, and the module must not end up installed.
            new OpenCmsModuleTestSetup(new TestSuite(), null, "/", null, new String[] {"no.such.module"})
                .prepareRequiredModules(getCmsObject());
            fail("setup passed without the module");
        } catch (IllegalStateException e) {
            assertFalse(hasModule("no.such.module"));
        }
    }

    public void testCreateSuiteWithoutModulesIsNotImplemented() {
        try {
            // Without module arguments, createSuite of the module test base throws instead of
            // building a suite.
            createSuite(TestOpenCmsModuleTestSetup.class, null, "/");
            fail("not implemented");
        } catch (UnsupportedOperationException e) {
            // expected
        }
    }
}
