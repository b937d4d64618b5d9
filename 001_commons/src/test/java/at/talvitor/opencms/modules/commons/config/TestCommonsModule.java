/*
 * Integration tests of the commons configuration inside a started OpenCms host. They check that
 * the module start wrote the config file and registered the configuration class in opencms.xml.
 * Parameters can be set, removed and written back to the file only by an administrator, and init
 * is refused once the host runs. The parameters are static state shared by every test in the
 * suite, so each test uses its own keys.
 */
package at.talvitor.opencms.modules.commons.config;

import at.talvitor.opencms.modules.commons.OpenCmsUtil;
import at.talvitor.opencms.testing.AbstractOpenCmsTestCase;

import java.io.File;

import junit.framework.Test;

import org.apache.commons.io.FileUtils;
import org.opencms.main.OpenCms;
import org.opencms.test.OpenCmsHost;

/**
 * The commons configuration as the host's start of the commons module sets it up.
 */
public class TestCommonsModule extends AbstractOpenCmsTestCase {

    /**
     * The file the module writes below the host's WEB-INF; the tests read it from disk to see what
     * writeConfiguration produced.
     */
    private static final File CONFIG_FILE = new File(OpenCmsHost.TARGET_WEB_INF + "config/talvitor-commons.xml");

    public TestCommonsModule(final String name) {
        super(name);
    }

    public static Test suite() {
        return createSuite(TestCommonsModule.class, "../../../src/test/config/imports/xmlcontent", "/");
    }

    public void testModuleStartCreatesConfigurationFromDefault() throws Exception {
        assertTrue(OpenCms.getModuleManager().hasModule("at.talvitor.opencms.modules.commons"));
        assertTrue(CONFIG_FILE.exists());
        assertTrue(FileUtils.readFileToString(new File(OpenCmsHost.TARGET_WEB_INF + "config/opencms.xml"), "UTF-8")
            .contains(CommonsConfiguration.class.getName()));
        // An unknown key reads as null, while the two-argument form returns its fallback instead.
        assertNull(CommonsConfiguration.getParam("missing"));
        assertEquals("fallback", CommonsConfiguration.getParam("missing", "fallback"));
    }

    public void testAdministratorChangesAndWritesParams() throws Exception {
        CommonsConfiguration.setParam(getCmsObject(), "written", "value");
        CommonsConfiguration.setParam(getCmsObject(), "removed", "value");
        // The key is removed before anything is written, which shows removal takes effect in
        // memory and that the later file holds only what is left.
        CommonsConfiguration.removeParam(getCmsObject(), "removed");
        assertEquals("value", CommonsConfiguration.getParam("written"));
        assertFalse(CommonsConfiguration.getParams().containsKey("removed"));
        // The file is checked only after this call, which writes the in-memory params as param
        // elements; the removed key must not appear anywhere in it.
        CommonsConfiguration.writeConfiguration(getCmsObject());
        String written = FileUtils.readFileToString(CONFIG_FILE, "UTF-8");
        assertTrue(written, written.contains("<param name=\"written\">value</param>"));
        assertFalse(written, written.contains("removed"));
    }

    public void testGuestMayNotChangeParams() throws Exception {
        try {
            // The guest is refused with a message naming the user, and the value is never stored,
            // as the null check at the end shows.
            CommonsConfiguration.setParam(OpenCmsUtil.createUserGuest(), "k", "v");
            fail("a guest changed a param");
        } catch (IllegalArgumentException e) {
            assertEquals("The current User must be an Administrator. Current User: Guest", e.getMessage());
        }
        try {
            CommonsConfiguration.writeConfiguration(OpenCmsUtil.createUserGuest());
            fail("a guest wrote the configuration");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().endsWith("Guest"));
        }
        assertNull(CommonsConfiguration.getParam("k"));
    }

    public void testInitAfterStartUpThrows() {
        try {
            // The host is already running here, so init throws IllegalStateException even when
            // given null.
            CommonsConfiguration.init(null);
            fail("init after start-up");
        } catch (IllegalStateException e) {
            // expected: run level 3
        }
    }
}
