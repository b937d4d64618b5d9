package at.talvitor.opencms.modules.springmanager.tools;

import org.springframework.transaction.TransactionException;

/**
 * Execption thrown if something goes wrong during the Execution of the {@link Callback} inside the {@link Session}.
 */
public class InSessionExecutionException extends TransactionException {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable across builds.
	 */
	private static final long serialVersionUID = -2942677168308118215L;

	/**
	 * TransactionException is an unchecked Spring exception, so callers need not declare it.
	 */
	public InSessionExecutionException(final String msg, final Throwable cause) {
		super(msg, cause);
	}

	public InSessionExecutionException(final String msg) {
		super(msg);
	}
}
