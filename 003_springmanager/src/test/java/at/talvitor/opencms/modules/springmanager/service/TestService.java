/*
 * Test-only service interface with one method mapping a String to a String.
 */
package at.talvitor.opencms.modules.springmanager.service;

public interface TestService {
    String getHelloWorld(String value);
}
