/*
 * Stand-in for the OpenCms test framework's org.opencms.test.OpenCmsTestCase (served only for
 * OpenCms 11, which does not run on the 8.0.3 core): only the members this project calls. It boots
 * the real host through OpenCmsHost and imports a folder of test files into the VFS.
 */
package org.opencms.test;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import junit.framework.TestCase;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.opencms.file.CmsObject;
import org.opencms.importexport.CmsImportParameters;
import org.opencms.main.OpenCms;
import org.opencms.report.CmsShellReport;

public class OpenCmsTestCase extends TestCase {

    /** The Admin CmsObject of the running host. */
    private static CmsObject m_cms;

    /** The installation the host runs on, copied once per JVM. */
    private static String m_webInf;

    public OpenCmsTestCase(final String name) {
        this(name, true);
    }

    public OpenCmsTestCase(final String name, final boolean initialize) {
        super(name);
    }

    /**
     * Boots the host and imports the files of importFolder (relative to the imports folder of the
     * test data, see OpenCmsTestProperties) below targetFolder of the default site, then publishes.
     * A folder with a manifest.xml is imported by the host's import; any other folder file by file.
     *
     * @return the Admin CmsObject in the Offline project
     */
    public static CmsObject setupOpenCms(final String importFolder, final String targetFolder) {
        try {
            if (m_webInf == null) {
                m_webInf = OpenCmsHost.prepareWebInf();
            }
            m_cms = OpenCmsHost.boot(m_webInf);
            if (importFolder != null) {
                Path folder = Paths.get(OpenCmsTestProperties.getTestDataPath(), "imports", importFolder).normalize();
                if (new File(folder.toFile(), "manifest.xml").exists()) {
                    OpenCms.getImportExportManager().importData(m_cms, new CmsShellReport(m_cms.getRequestContext().getLocale()),
                        new CmsImportParameters(folder.toAbsolutePath().toString() + "/", targetFolder, true));
                } else {
                    OpenCmsHost.importFiles(m_cms, folder.toFile(), targetFolder);
                }
                OpenCms.getPublishManager().publishProject(m_cms);
                OpenCms.getPublishManager().waitWhileRunning();
            }
            return m_cms;
        } catch (Exception e) {
            throw new IllegalStateException("OpenCms setup failed: " + e.getMessage(), e);
        }
    }

    /**
     * Shuts the host down, so that the next setup boots a fresh one.
     */
    public static void removeOpenCms() {
        try {
            OpenCmsHost.shutDown(m_webInf);
            m_cms = null;
        } catch (Exception e) {
            throw new IllegalStateException("OpenCms shutdown failed: " + e.getMessage(), e);
        }
    }

    public CmsObject getCmsObject() {
        return m_cms;
    }

    protected void echo(final String message) {
        System.out.println(message);
    }

    /**
     * Compares the root elements of two XML documents by their serialised form, leaving out text
     * that is only white space.
     */
    public static void assertEquals(final Document expected, final Document actual) {
        assertEquals(withoutBlankText(expected.getRootElement()).asXML(), withoutBlankText(actual.getRootElement()).asXML());
    }

    private static Element withoutBlankText(final Element element) {
        Element copy = element.createCopy();
        for (Object node : copy.selectNodes("descendant-or-self::text()")) {
            if (((Node) node).getText().trim().length() == 0) {
                ((Node) node).detach();
            }
        }
        return copy;
    }
}
