/*
 * Stand-in for the OpenCms test framework's org.opencms.test.AllTests: the test properties folder.
 */
package org.opencms.test;

public final class AllTests {

    /** The test folder below the working folder of a part. */
    public static final String TEST_PROPERTIES_PATH = "test/";

    private AllTests() {
    }
}
