/*
 * Runs the Spring manager on a started OpenCms host into which the suite imports a module whose
 * VFS folder holds Spring bean definitions. The suite setup records which modules contributed
 * before that import. Each test's setUp switches to the root site and reloads the bean factory, so
 * every test starts from a freshly built context. tearDown puts the default site back. Tests reach
 * beans only through SpringManager.getBean and cover reloading after published changes, the reload
 * dialog, the data source, the Hibernate session factory and the helpers that bind a session to
 * the thread.
 */
package at.talvitor.opencms.modules.springmanager;

import at.talvitor.opencms.modules.springmanager.frontend.SpringFactoryReload;
import at.talvitor.opencms.modules.springmanager.service.TestService;
import at.talvitor.opencms.modules.springmanager.tools.CmsDialogSessionWrapper;
import at.talvitor.opencms.modules.springmanager.tools.InSessionExecutionException;
import at.talvitor.opencms.modules.springmanager.tools.OpenCmsDataSource;
import at.talvitor.opencms.modules.springmanager.tools.SessionCallback;
import at.talvitor.opencms.modules.springmanager.tools.SessionCallbackWithoutResult;
import at.talvitor.opencms.modules.springmanager.tools.SessionUtil;
import at.talvitor.opencms.testing.AbstractOpenCmsModuleTestCase;
import at.talvitor.opencms.testing.CmsJspActionElementFactory;
import at.talvitor.opencms.testing.OpenCmsModuleTestSetup;

import java.io.File;
import java.sql.Connection;
import java.util.Collections;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.dialect.HSQLDialect;
import org.hibernate.engine.SessionFactoryImplementor;
import org.opencms.file.CmsFile;
import org.opencms.file.CmsObject;
import org.opencms.main.OpenCms;
import org.opencms.test.OpenCmsHost;
import org.springframework.orm.hibernate3.SessionHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * The Spring manager as the host starts it, with a test module whose VFS holds Spring bean files.
 */
public class TestSpringManager extends AbstractOpenCmsModuleTestCase {

    /**
     * The module name is used both to import the module and to compare against the manager's list
     * of loaded module names.
     */
    private static final String MODULE = "at.talvitor.opencms.modules.springmanager.test";

    /**
     * This is the module's VFS folder that holds beans.xml and springconfigs.xml; the trailing
     * slash lets file names be appended directly.
     */
    private static final String SPRING = "/system/modules/" + MODULE + "/spring/";

    /** Shows the dialog's page. */
    private static class ReloadPage extends SpringFactoryReload {
        ReloadPage(final org.opencms.jsp.CmsJspActionElement jsp) {
            super(jsp);
        }

        /**
         * Exposes the protected createDialogHtml so a test can check the HTML produced for a given
         * dialog page name.
         */
        String page(final String page) {
            return createDialogHtml(page);
        }
    }

    /** The modules that contributed on the started host, before the test module was installed. */
    private static List<String> namesBeforeInstall;

    public TestSpringManager(final String name) {
        super(name);
    }

    public static Test suite() {
        // Wraps the suite in a module setup that works from the "/" site root and names no further
        // modules (the empty array).
        return new OpenCmsModuleTestSetup(new TestSuite(TestSpringManager.class), null, "/", MODULE, new String[0]) {
            @Override
            protected void prepareRequiredModules(final CmsObject cms) {
                // This is captured before super prepares the required modules and before this
                // module is imported, so it lists what the bare host loaded;
                // testModuleStartConfiguresTheManager expects it to be empty.
                namesBeforeInstall = SpringManager.getLoadedModuleNames();
                super.prepareRequiredModules(cms);
            }

            @Override
            protected void importThisProjectsModule(final CmsObject cms) throws Exception {
                // Imports the module from a folder relative to the working directory, so the suite
                // must run from the project folder.
                importData(cms, MODULE, new File("src/test/config/modules/springtest"));
            }
        };
    }

    @Override
    protected void setUp() throws Exception {
        // Tests address resources by full /system paths, which resolve only from the root site.
        getCmsObject().getRequestContext().setSiteRoot("/");
        // Rebuilding the factory before each test discards bean instances and configuration left
        // by earlier tests, such as the instance the dialog test replaces.
        SpringManager.reloadBeanFactory(getCmsObject());
    }

    @Override
    protected void tearDown() {
        // Puts the site root back to /sites/default/ after setUp switched it to "/".
        getCmsObject().getRequestContext().setSiteRoot("/sites/default/");
    }

    /**
     * Locks the file, writes the text as UTF-8, unlocks it and publishes it, then blocks until
     * publishing ends. Without that wait, the reloadBeanFactory call that follows could still see
     * the old content.
     */
    private void publishFile(final String path, final String content) throws Exception {
        getCmsObject().lockResource(path);
        CmsFile file = getCmsObject().readFile(path);
        file.setContents(content.getBytes("UTF-8"));
        getCmsObject().writeFile(file);
        getCmsObject().unlockResource(path);
        OpenCms.getPublishManager().publishResource(getCmsObject(), path);
        OpenCms.getPublishManager().waitWhileRunning();
    }

    public void testModuleStartConfiguresTheManager() {
        // Starting the module wrote the manager's configuration file into the host's
        // WEB-INF/config folder.
        assertTrue(new File(OpenCmsHost.TARGET_WEB_INF + "config/talvitor-springmanager.xml").exists());
        assertEquals(Collections.emptyList(), namesBeforeInstall);
        assertEquals(Collections.singletonList(MODULE), SpringManager.getLoadedModuleNames());
        // HelloService joins its greeting and the argument with a space; with greeting "Hello",
        // the argument "VFS" gives "Hello VFS".
        assertEquals("Hello VFS", ((TestService) SpringManager.getBean("helloService")).getHelloWorld("VFS"));
        assertEquals("From the file system x", ((TestService) SpringManager.getBean("fileService")).getHelloWorld("x"));
    }

    public void testReloadPicksUpChangesAndKeepsContextOnParseError() throws Exception {
        String beans = new String(getCmsObject().readFile(SPRING + "beans.xml").getContents(), "UTF-8");
        String configs = new String(getCmsObject().readFile(SPRING + "springconfigs.xml").getContents(), "UTF-8");
        try {
            // Replacing value="Hello" with value="Changed" changes the greeting, so after the
            // reload getHelloWorld("x") gives "Changed x".
            publishFile(SPRING + "beans.xml", beans.replace("value=\"Hello\"", "value=\"Changed\""));
            SpringManager.reloadBeanFactory(getCmsObject());
            assertEquals("Changed x", ((TestService) SpringManager.getBean("helloService")).getHelloWorld("x"));
            // An unparsable springconfigs.xml makes the next reload fail, and the previous context
            // must stay in use, so the bean still answers "Changed x".
            publishFile(SPRING + "springconfigs.xml", "<SpringConfigs><broken>");
            SpringManager.reloadBeanFactory(getCmsObject());
            assertEquals("Changed x", ((TestService) SpringManager.getBean("helloService")).getHelloWorld("x"));
        } finally {
            // Both files get their original text back and are republished even if an assertion
            // failed, so later tests reload the original configuration.
            publishFile(SPRING + "beans.xml", beans);
            publishFile(SPRING + "springconfigs.xml", configs);
        }
    }

    public void testReloadDialogShowsConfirmationAndReloads() throws Exception {
        ReloadPage dialog = new ReloadPage(CmsJspActionElementFactory.createCmsJspActionElement(SPRING + "beans.xml",
            "Admin", "admin"));
        // The page name "page1" selects the confirmation page of the dialog.
        assertTrue(dialog.page("page1").contains("Do you realy want reload the SpringBeanFactory?"));
        Object before = SpringManager.getBean("helloService");
        // actionCommit reloads the bean factory, so helloService is afterwards a different
        // instance from the one fetched before.
        dialog.actionCommit();
        assertNotSame(before, SpringManager.getBean("helloService"));
    }

    public void testDataSourceAndSessionFactoryUseTheHostPool() throws Exception {
        // The dataSource bean hands out connections of the host's in-memory HSQLDB database, which
        // the test identifies by its URL. The connection is closed in finally even when the
        // assertion fails.
        Connection connection = ((OpenCmsDataSource) SpringManager.getBean("dataSource")).getConnection();
        try {
            assertEquals("jdbc:hsqldb:mem:opencms", connection.getMetaData().getURL());
        } finally {
            connection.close();
        }
        SessionFactory sessionFactory = (SessionFactory) SpringManager.getBean("sessionFactory");
        // The dialect is only reachable through SessionFactoryImplementor, so the factory is cast
        // to it.
        assertTrue(((SessionFactoryImplementor) sessionFactory).getDialect() instanceof HSQLDialect);
    }

    public void testSessionUtilBindsJoinsAndWraps() throws Exception {
        final SessionFactory sessionFactory = (SessionFactory) SpringManager.getBean("sessionFactory");
        // The outer execute binds a SessionHolder for this factory to the current thread before it
        // calls doInSession.
        Object result = SessionUtil.execute(sessionFactory, new SessionCallback() {
            public Object doInSession() throws Exception {
                final Object outer = ((SessionHolder) TransactionSynchronizationManager.getResource(sessionFactory)).getSession();
                // The nested execute finds the holder already bound and joins it, so it sees the
                // same Session instead of opening a new one.
                Object inner = SessionUtil.execute(sessionFactory, new SessionCallback() {
                    public Object doInSession() {
                        return ((SessionHolder) TransactionSynchronizationManager.getResource(sessionFactory)).getSession();
                    }
                });
                assertSame(outer, inner);
                // the joined call left the outer session bound
                assertTrue(TransactionSynchronizationManager.hasResource(sessionFactory));
                return "done";
            }
        });
        assertEquals("done", result);
        // Once the outer call has returned, no holder is bound for the factory any more.
        assertFalse(TransactionSynchronizationManager.hasResource(sessionFactory));
        // A callback without a result makes execute return null.
        assertNull(SessionUtil.execute(sessionFactory, new SessionCallbackWithoutResult() {
            @Override
            protected void doInSessionWithoutResult() {
                // nothing
            }
        }));
        try {
            // An exception thrown inside the callback reaches the caller wrapped in
            // InSessionExecutionException, with the original as its cause, and the session is
            // still unbound afterwards.
            SessionUtil.execute(sessionFactory, new SessionCallbackWithoutResult() {
                @Override
                protected void doInSessionWithoutResult() throws Exception {
                    throw new IllegalStateException("inside");
                }
            });
            fail("exception not wrapped");
        } catch (InSessionExecutionException e) {
            assertEquals("inside", e.getCause().getMessage());
        }
        assertFalse(TransactionSynchronizationManager.hasResource(sessionFactory));
        try {
            // Closing the bound session inside the callback makes execute's later flush throw a
            // HibernateException.
            SessionUtil.execute(sessionFactory, new SessionCallbackWithoutResult() {
                @Override
                protected void doInSessionWithoutResult() {
                    ((SessionHolder) TransactionSynchronizationManager.getResource(sessionFactory)).getSession().close();
                }
            });
            fail("flush of a closed session");
        } catch (HibernateException e) {
            // a failed flush still unbinds the session
            assertFalse(TransactionSynchronizationManager.hasResource(sessionFactory));
        }
    }

    public void testDialogWrapperDisplaysInsideASession() throws Exception {
        final SessionFactory sessionFactory = (SessionFactory) SpringManager.getBean("sessionFactory");
        // A one-element array lets the anonymous subclass record a value that the test reads after
        // the call, because captured locals must be final.
        final boolean[] bound = new boolean[1];
        SpringFactoryReload dialog = new SpringFactoryReload(CmsJspActionElementFactory.createCmsJspActionElement(
            SPRING + "beans.xml", "Admin", "admin")) {
            @Override
            public void displayDialog() {
                bound[0] = TransactionSynchronizationManager.hasResource(sessionFactory);
            }
        };
        // The wrapper calls the dialog's displayDialog while a session is bound for the factory
        // and unbinds it afterwards.
        new CmsDialogSessionWrapper(dialog, sessionFactory).displayDialog();
        assertTrue(bound[0]);
        assertFalse(TransactionSynchronizationManager.hasResource(sessionFactory));
    }
}
