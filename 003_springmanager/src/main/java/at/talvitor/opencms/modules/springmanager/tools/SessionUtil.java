package at.talvitor.opencms.modules.springmanager.tools;

import org.apache.commons.logging.Log;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.opencms.main.CmsLog;
import org.springframework.orm.hibernate3.SessionFactoryUtils;
import org.springframework.orm.hibernate3.SessionHolder;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Runs code inside a Hibernate session that is bound to the current thread through Spring's
 * synchronization manager.
 */
public final class SessionUtil {
	private static final Log LOG = CmsLog.getLog(SessionUtil.class);

	// Nicht instanzierbar
	private SessionUtil() {
	}

	/**
	 * Call the SessionCallback in a Hibernate Session. If a session is already bound to the factory, it joins that one.
	 *
	 * @param sessionFactory Hibernate Session Factory.
	 * @param action The logic which is executed in session.
	 * @return The return Object of the action.doInSession.
	 * @throws InSessionExecutionException Wraps the exceptions which can be thrown by doInSession.
	 */
	public static Object execute(SessionFactory sessionFactory, SessionCallback action) throws TransactionException {
		boolean participate = false;
		Object result;

		// Any resource already bound for this factory is joined, and whoever bound it is left to
		// close it.
		if (TransactionSynchronizationManager.hasResource(sessionFactory)) {
			// Do not modify the Session: just set the participate flag.
			participate = true;
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("###########################################################################");
				LOG.debug("open Session");
			}

			openSession(sessionFactory);
		}

		try {
			result = action.doInSession();
		} catch (Exception e) {
			// Checked and unchecked exceptions alike are wrapped; the finally block still closes a
			// session this call opened.
			throw new InSessionExecutionException(e.getMessage(), e);
		} finally {
			// Only a session opened by this call is closed.
			if (!participate) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("close Session");
					LOG.debug("###########################################################################");
				}

				closeSession(sessionFactory);
			}
		}

		return result;
	}

	protected static void openSession(SessionFactory sessionFactory) {
		Session s = sessionFactory.openSession();
		// Binding makes Spring's Hibernate support on this thread find this session.
		TransactionSynchronizationManager.bindResource(sessionFactory, new SessionHolder(s));
	}

	protected static void closeSession(SessionFactory sessionFactory) {
		SessionHolder holder = (SessionHolder) TransactionSynchronizationManager.getResource(sessionFactory);
		if (null != holder) {
			Session s = holder.getSession();
			// Pending changes are flushed before the session is unbound and released; a failed
			// flush still unbinds and releases it.
			try {
				s.flush();
			} finally {
				TransactionSynchronizationManager.unbindResource(sessionFactory);
				SessionFactoryUtils.releaseSession(s, sessionFactory);
			}
		}
	}
}
