/*
 * Stand-in for the OpenCms test framework's org.opencms.test.OpenCmsTestProperties: the folder of
 * the test data and class path lookups, the members this project calls.
 */
package org.opencms.test;

import java.io.File;
import java.net.URL;

public final class OpenCmsTestProperties {

    private static String m_testDataPath = AllTests.TEST_PROPERTIES_PATH + "data/";

    private OpenCmsTestProperties() {
    }

    /**
     * Sets the test folder: its "data/imports/" folder holds the import folders of setupOpenCms.
     */
    public static void initialize(final String propertiesPath) {
        m_testDataPath = propertiesPath + "data/";
    }

    public static String getTestDataPath() {
        return m_testDataPath;
    }

    /**
     * Returns the file system path of a class path resource, or null if it is not on the class path.
     */
    public static String getResourcePathFromClassloader(final String fileName) {
        URL url = OpenCmsTestProperties.class.getClassLoader().getResource(fileName);
        if (url == null) {
            return null;
        }
        String path = new File(url.getPath()).getAbsolutePath();
        return fileName.endsWith("/") ? path + "/" : path;
    }
}
