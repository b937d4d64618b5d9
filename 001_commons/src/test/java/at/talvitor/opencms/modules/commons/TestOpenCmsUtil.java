/*
 * Tests OpenCmsUtil inside an OpenCms test instance set up by suite. A guest CmsObject from
 * createUserGuest is tested beside the object from getCmsObject. The guest can read existing
 * property definitions, but gets null where it cannot create one or has no offline project. Tests
 * that need a project the guest belongs to create a temporary group and project, and delete them
 * in finally blocks.
 */
package at.talvitor.opencms.modules.commons;

import at.talvitor.opencms.testing.AbstractOpenCmsTestCase;
import at.talvitor.opencms.testing.lang.ClassTestUtils;

import java.util.Locale;

import junit.framework.Test;

import org.opencms.file.CmsGroup;
import org.opencms.file.CmsObject;
import org.opencms.file.CmsProject;
import org.opencms.file.CmsPropertyDefinition;
import org.opencms.main.OpenCms;

/**
 * Test-class for OpenCmsUtil
 */
public class TestOpenCmsUtil extends AbstractOpenCmsTestCase {

    /**
     * Constructor.
     *
     * @param name
     */
    public TestOpenCmsUtil(String name) {
        super(name);
    }

    /**
     * Main suite for this test class.
     *
     * @return the created test
     */
    public static Test suite() {
        // Builds the suite through AbstractOpenCmsTestCase.createSuite with the xmlcontent import
        // folder and the root path "/".
        return AbstractOpenCmsTestCase.createSuite(TestOpenCmsUtil.class, "../../../src/test/config/imports/xmlcontent", "/");
    }

    /**
     * Tests the method {@link OpenCmsUtil#createUserGuest()}
     */
    public void testCreateUserGuest() {
        echo("Testing testCreateUserGuest");
        // The guest context must point at URI "/" in site root /sites/default, with UTF-8 encoding
        // and an English locale.
        CmsObject guestUser = OpenCmsUtil.createUserGuest();
        assertNotNull(guestUser);
        assertNotNull(guestUser.getRequestContext());
        assertEquals("/", guestUser.getRequestContext().getUri());
        assertEquals("/sites/default", guestUser.getRequestContext().getSiteRoot());
        assertEquals("UTF-8", guestUser.getRequestContext().getEncoding());
        assertEquals(Locale.ENGLISH, guestUser.getRequestContext().getLocale());
    }

    /**
     * Tests the method {@link OpenCmsUtil#createPropertyDefinitions(CmsObject, String[]) }
     *
     * @throws Exception
     */
    public void testCreatePropertyDefinitions() throws Exception {
        echo("Testing testCreatePropertyDefinitions");
        CmsPropertyDefinition[] result = OpenCmsUtil.createPropertyDefinitions(getCmsObject(),
                new String[]{"unknownProperty1", "unknownProperty2"});
        assertEquals("unknownProperty1", result[0].getName());
        assertEquals("unknownProperty2", result[1].getName());
        // The same names are requested again, so already existing definitions must be returned
        // rather than cause a failure.
        result = OpenCmsUtil.createPropertyDefinitions(getCmsObject(), new String[]{"unknownProperty1", "unknownProperty2"});
        assertEquals("unknownProperty1", result[0].getName());
        assertEquals("unknownProperty2", result[1].getName());
    }

    /**
     * Tests the method {@link OpenCmsUtil#createPropertyDefinition(CmsObject, String)}
     *
     * @throws Exception
     */
    public void testCreatePropertyDefinition() throws Exception {
        echo("Testing testCreatePropertyDefinition");
        CmsPropertyDefinition test1 = OpenCmsUtil.createPropertyDefinition(getCmsObject(), "unknownProperty3");
        assertEquals("unknownProperty3", test1.getName());
        CmsPropertyDefinition test2 = OpenCmsUtil.createPropertyDefinition(getCmsObject(), "unknownProperty3");
        assertEquals("unknownProperty3", test2.getName());

        // The guest gets unknownProperty3 because it already exists. unknownProperty4 does not
        // exist, and the guest cannot create it, so null comes back.
        CmsPropertyDefinition test3 = OpenCmsUtil.createPropertyDefinition(OpenCmsUtil.createUserGuest(), "unknownProperty3");
        assertEquals("unknownProperty3", test3.getName());
        CmsPropertyDefinition test4 = OpenCmsUtil.createPropertyDefinition(OpenCmsUtil.createUserGuest(), "unknownProperty4");
        assertNull(test4);

        CmsProject proj = null;
        CmsGroup group = null;
        try {
            // Adds the guest to a new group that serves as the user group of a new project. Even
            // with that project, creating a new definition as guest must return null.
            group = getCmsObject().createGroup("_testCreatePropertyDefinition", "group testing", 0, null);
            getCmsObject().addUserToGroup(OpenCms.getDefaultUsers().getUserGuest(), group.getName());
            proj = getCmsObject().createProject("_testProject", "", group.getName(), OpenCms.getDefaultUsers().getGroupUsers());
            CmsPropertyDefinition test5 = OpenCmsUtil.createPropertyDefinition(OpenCmsUtil.createUserGuest(),
                    "unknownProperty5");
            assertNull(test5);
        } finally {
            // The finally block removes the project and then the group, even if an assertion
            // failed.
            if (proj != null) {
                getCmsObject().deleteProject(proj.getUuid());
            }
            if (group != null) {
                getCmsObject().deleteGroup(group.getId(), null);
            }
        }
    }

    /**
     * Tests the method {@link OpenCmsUtil#readPropertyDefinition(CmsObject, String)}
     *
     * @throws Exception
     */
    public void testReadPropertyDefinition() throws Exception {
        echo("Testing testReadPropertyDefinition");
        assertEquals("Title", OpenCmsUtil.readPropertyDefinition(getCmsObject(), "Title").getName());
        // An unknown name yields null rather than an exception, and this holds for both the guest
        // and the getCmsObject user.
        assertNull(OpenCmsUtil.readPropertyDefinition(getCmsObject(), "unknownProperty8"));
        assertEquals("Title", OpenCmsUtil.readPropertyDefinition(OpenCmsUtil.createUserGuest(), "Title").getName());
        assertNull(OpenCmsUtil.readPropertyDefinition(OpenCmsUtil.createUserGuest(), "unknownProperty8"));
    }

    /**
     * Tests the method {@link OpenCmsUtil#getOfflineProject(CmsObject)}
     *
     * @throws Exception
     */
    public void testGetOfflineProject() throws Exception {
        echo("Testing testGetOfflineProject");
        assertEquals("Offline", OpenCmsUtil.getOfflineProject(getCmsObject()).getName());
        // Before it joins any project group, the guest has no offline project, so null is
        // expected.
        assertNull(OpenCmsUtil.getOfflineProject(OpenCmsUtil.createUserGuest()));
        CmsProject proj = null;
        CmsGroup group = null;
        try {
            group = getCmsObject().createGroup("_testGetOfflineProject", "group testing", 0, null);
            getCmsObject().addUserToGroup(OpenCms.getDefaultUsers().getUserGuest(), group.getName());
            proj = getCmsObject().createProject("_testProject", "", group.getName(), OpenCms.getDefaultUsers().getGroupUsers());
            // Once the guest belongs to the project's user group, the offline project it gets is
            // the new one, not "Offline".
            assertEquals("_testProject", OpenCmsUtil.getOfflineProject(OpenCmsUtil.createUserGuest()).getName());
        } finally {
            if (proj != null) {
                getCmsObject().deleteProject(proj.getUuid());
            }
            if (group != null) {
                getCmsObject().deleteGroup(group.getId(), null);
            }
        }
    }

    /**
     * Checks that OpenCmsUtil, a class of static helpers, cannot be built through a public default
     * constructor.
     */
    public void testHiddenConstructor() {
        assertTrue(ClassTestUtils.isDefaultConstructorHidden(OpenCmsUtil.class));
    }
}
