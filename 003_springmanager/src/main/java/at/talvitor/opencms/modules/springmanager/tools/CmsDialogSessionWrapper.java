package at.talvitor.opencms.modules.springmanager.tools;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.hibernate.SessionFactory;
import org.opencms.jsp.CmsJspActionElement;
import org.opencms.workplace.CmsWidgetDialog;

/**
 * Wraps a {@link CmsWidgetDialog} to wrap the {@link CmsWidgetDialog#displayDialog()} method to a in Session Execution.
 * So the developer does not need to be aware to do this themself.
 */
public class CmsDialogSessionWrapper implements I_CmsDialogSessionWrapper {

	private final CmsWidgetDialog cmsWidgetDialogImpl;
	private final SessionFactory sessionFactory;

	/**
	 * Constructor.<br/>
	 * Wraps a {@link CmsWidgetDialog} to wrap the {@link CmsWidgetDialog#displayDialog()} method to a in Session
	 * Execution.
	 * 
	 * @param cmsWidgetDialogImpl
	 *            The {@link CmsWidgetDialog} to wrap.
	 * @param sessionFactory
	 *            The {@link SessionFactory} to get the {@link Session} from.
	 */
	public CmsDialogSessionWrapper(final CmsWidgetDialog cmsWidgetDialogImpl, final SessionFactory sessionFactory) {
		this.cmsWidgetDialogImpl = cmsWidgetDialogImpl;
		this.sessionFactory = sessionFactory;
	}

	/**
	 * Wraps the {@link CmsWidgetDialog#displayDialog()} method to {@link CmsDialogSessionWrapper#displayDialog()}.
	 */
	public void displayDialog() {
		// The local callback captures the wrapped dialog, so displayDialog() runs only inside
		// SessionUtil.execute with the stored factory.
		final class DisplayDialogCallback extends SessionCallbackWithoutResult {

			@Override
			protected void doInSessionWithoutResult() throws Exception {
				cmsWidgetDialogImpl.displayDialog();
			}
		}
		SessionUtil.execute(sessionFactory, new DisplayDialogCallback());
	}

	/**
	 * Wraps the {@link CmsWidgetDialog#displayDialog(boolean writeLater)} method to
	 * {@link CmsDialogSessionWrapper#displayDialog(boolean)}.
	 * 
	 * @param writeLater
	 *            <code>true</code> if the dialog should be written later
	 */
	public void displayDialog(final boolean writeLater) {
		// writeLater is final so the local class can capture it; it is passed unchanged to the
		// wrapped dialog.
		final class DisplayDialogWriteLaterCallback extends SessionCallbackWithoutResult {

			@Override
			protected void doInSessionWithoutResult() throws Exception {
				cmsWidgetDialogImpl.displayDialog(writeLater);
			}
		}
		SessionUtil.execute(sessionFactory, new DisplayDialogWriteLaterCallback());

	}

	/**
	 * These members delegate straight to the wrapped dialog and, unlike displayDialog, do not run
	 * inside the session callback.
	 */
	public void setOnlineHelpUriCustom(final String uri) {
		cmsWidgetDialogImpl.setOnlineHelpUriCustom(uri);
	}

	public CmsJspActionElement getJsp() {
		return cmsWidgetDialogImpl.getJsp();
	}

	public boolean isForwarded() {
		return cmsWidgetDialogImpl.isForwarded();
	}

	public void writeDialog() throws IOException, JspException {
		cmsWidgetDialogImpl.writeDialog();
	}
}
