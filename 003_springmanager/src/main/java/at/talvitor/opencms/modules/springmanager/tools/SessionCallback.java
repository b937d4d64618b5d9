/*
 * Single-method callback that runs some work and returns an Object result or throws.
 */
package at.talvitor.opencms.modules.springmanager.tools;

public interface SessionCallback {

    Object doInSession() throws Exception;
}
