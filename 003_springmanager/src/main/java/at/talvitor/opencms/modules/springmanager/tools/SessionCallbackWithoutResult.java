/*
 * Adapts SessionCallback so subclasses supply only a void hook.
 */
package at.talvitor.opencms.modules.springmanager.tools;

public abstract class SessionCallbackWithoutResult implements SessionCallback {

    @Override
    public final Object doInSession() throws Exception {
        doInSessionWithoutResult();
        // Callers receive null whenever the hook completes without throwing.
        return null;
    }

    protected abstract void doInSessionWithoutResult()  throws Exception;

}
