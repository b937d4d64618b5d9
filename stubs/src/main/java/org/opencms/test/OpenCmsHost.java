/*
 * Stand-in for the servlet container and the setup wizard of an OpenCms installation: boots the
 * real OpenCms 8.0.3 core headless (run level 3) on HSQLDB in memory from the WEB-INF in stubs/,
 * creating the database tables, the "Offline" project, the default site folders and the Title
 * property definition when the database is new. main(..) starts the host's own shell, org.opencms.main.CmsShell.
 */
package org.opencms.test;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.opencms.configuration.CmsParameterConfiguration;
import org.opencms.file.CmsObject;
import org.opencms.file.CmsProject;
import org.opencms.file.CmsPropertyDefinition;
import org.opencms.file.types.CmsResourceTypeFolder;
import org.opencms.main.CmsShell;
import org.opencms.security.I_CmsPrincipal;
import org.opencms.main.OpenCms;
import org.opencms.main.CmsException;

public final class OpenCmsHost {

    /** Where the installation is copied to, below the working folder. */
    public static final String TARGET_WEB_INF = "target/test-opencms-config/WEB-INF/";

    /** The shell whose constructor booted the host. */
    private static CmsShell m_shell;

    private OpenCmsHost() {
    }

    /**
     * Starts the host's shell on a fresh copy of the installation; the arguments go to CmsShell.
     */
    public static void main(final String[] args) throws Exception {
        String webInf = prepareWebInf();
        createSchema(webInf);
        List<String> shellArgs = new ArrayList<String>(Arrays.asList(args));
        shellArgs.add(0, "-base=" + webInf);
        CmsShell.main(shellArgs.toArray(new String[shellArgs.size()]));
    }

    /**
     * Copies stubs/webapp/WEB-INF (found in the working folder or above it) to TARGET_WEB_INF.
     *
     * @return the absolute path of the copy, ending with "/"
     */
    public static String prepareWebInf() throws IOException {
        File dir = new File("").getAbsoluteFile();
        File source = null;
        while (dir != null && source == null) {
            File candidate = new File(dir, "stubs/webapp/WEB-INF");
            source = candidate.isDirectory() ? candidate : null;
            dir = dir.getParentFile();
        }
        if (source == null) {
            throw new IOException("stubs/webapp/WEB-INF not found above " + new File("").getAbsolutePath());
        }
        File target = new File(TARGET_WEB_INF).getAbsoluteFile();
        FileUtils.deleteDirectory(target);
        FileUtils.copyDirectory(source, target);
        return target.getAbsolutePath() + "/";
    }

    /**
     * Creates the tables of setup/create_tables.sql when CMS_USERS is missing.
     */
    public static void createSchema(final String webInf) throws Exception {
        Connection con = openConnection(webInf);
        try {
            if (con.getMetaData().getTables(null, null, "CMS_USERS", null).next()) {
                return;
            }
            Statement stmt = con.createStatement();
            for (Object line : FileUtils.readLines(new File(webInf, "setup/create_tables.sql"), "UTF-8")) {
                String sql = (String) line;
                if (sql.startsWith("CREATE")) {
                    stmt.execute(sql.substring(0, sql.lastIndexOf(';')));
                }
            }
            stmt.close();
        } finally {
            con.close();
        }
    }

    /**
     * Boots the host and returns an Admin CmsObject in the "Offline" project on the default site.
     */
    public static CmsObject boot(final String webInf) throws Exception {
        createSchema(webInf);
        m_shell = new CmsShell(webInf, "/opencms/*", "ROOT", "${user}@${project}>", null);
        CmsObject cms = OpenCms.initCmsObject(OpenCms.getDefaultUsers().getUserGuest());
        cms.loginUser("Admin", "admin");
        cms.getRequestContext().setSiteRoot("/");
        CmsProject offline;
        try {
            offline = cms.readProject("Offline");
        } catch (CmsException e) {
            offline = cms.createProject("Offline", "The Offline project", OpenCms.getDefaultUsers().getGroupUsers(),
                OpenCms.getDefaultUsers().getGroupProjectmanagers(), CmsProject.PROJECT_TYPE_NORMAL);
            cms.getRequestContext().setCurrentProject(offline);
            cms.copyResourceToProject("/");
            cms.createResource("/sites/", CmsResourceTypeFolder.getStaticTypeId());
            cms.createResource("/sites/default/", CmsResourceTypeFolder.getStaticTypeId());
            // visitors of the site read it
            cms.chacc("/sites/", I_CmsPrincipal.PRINCIPAL_GROUP, OpenCms.getDefaultUsers().getGroupGuests(), "+r+v+i");
            cms.createPropertyDefinition(CmsPropertyDefinition.PROPERTY_TITLE);
            cms.unlockResource("/sites/");
            OpenCms.getPublishManager().publishProject(cms);
            OpenCms.getPublishManager().waitWhileRunning();
        }
        cms.getRequestContext().setCurrentProject(offline);
        cms.getRequestContext().setSiteRoot("/sites/default/");
        return cms;
    }

    /**
     * Shuts the host down after its publish threads ended, and drops the in-memory database.
     */
    public static void shutDown(final String webInf) throws Exception {
        OpenCms.getPublishManager().waitWhileRunning();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("OpenCms: Publishing")) {
                thread.join(5000);
            }
        }
        m_shell.exit();
        Connection con = openConnection(webInf);
        try {
            con.createStatement().execute("SHUTDOWN");
        } finally {
            con.close();
        }
    }

    private static Connection openConnection(final String webInf) throws IOException, SQLException {
        CmsParameterConfiguration props = new CmsParameterConfiguration(webInf + "config/opencms.properties");
        try {
            Class.forName(props.get("db.pool.default.jdbcDriver"));
        } catch (ClassNotFoundException e) {
            throw new SQLException(e);
        }
        return DriverManager.getConnection(props.get("db.pool.default.jdbcUrl"), props.get("db.pool.default.user"),
            props.get("db.pool.default.password"));
    }
}
