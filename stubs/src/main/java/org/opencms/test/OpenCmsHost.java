/*
 * Stand-in for the servlet container and the setup wizard of an OpenCms installation: boots the
 * real OpenCms 8.0.3 core headless (run level 3) on HSQLDB in memory from the WEB-INF in stubs/.
 * On a new database it sets the installation up as the wizard would (install): the tables, the
 * "Offline" project, the default site folders, the Title property definition, the workplace files
 * of stubs/vfs and the files of each part's module folder (every src/main/opencms), published; then
 * it stops the host, keeping the database, so that the module actions of the next start see them.
 * main(..) starts the host's own shell, org.opencms.main.CmsShell, on that installation.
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
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.opencms.configuration.CmsParameterConfiguration;
import org.opencms.file.CmsObject;
import org.opencms.file.CmsProject;
import org.opencms.file.CmsPropertyDefinition;
import org.opencms.file.types.CmsResourceTypeFolder;
import org.opencms.file.types.CmsResourceTypeXmlContent;
import org.opencms.importexport.CmsImportParameters;
import org.opencms.importexport.CmsVfsImportExportHandler;
import org.opencms.main.CmsShell;
import org.opencms.main.OpenCms;
import org.opencms.report.CmsShellReport;
import org.opencms.security.I_CmsPrincipal;
import org.opencms.xml.CmsXmlEntityResolver;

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
        install(webInf);
        List<String> shellArgs = new ArrayList<String>(Arrays.asList(args));
        shellArgs.add(0, "-base=" + webInf);
        CmsShell.main(shellArgs.toArray(new String[shellArgs.size()]));
    }

    /**
     * The project folder: the working folder or the first folder above it that holds stubs/webapp/WEB-INF.
     */
    private static File projectFolder() throws IOException {
        File dir = new File("").getAbsoluteFile();
        while (dir != null && !new File(dir, "stubs/webapp/WEB-INF").isDirectory()) {
            dir = dir.getParentFile();
        }
        if (dir == null) {
            throw new IOException("stubs/webapp/WEB-INF not found above " + new File("").getAbsolutePath());
        }
        return dir;
    }

    /**
     * Copies stubs/webapp/WEB-INF (found in the working folder or above it) to TARGET_WEB_INF.
     *
     * @return the absolute path of the copy, ending with "/"
     */
    public static String prepareWebInf() throws IOException {
        File target = new File(TARGET_WEB_INF).getAbsoluteFile();
        FileUtils.deleteDirectory(target);
        FileUtils.copyDirectory(new File(projectFolder(), "stubs/webapp/WEB-INF"), target);
        return target.getAbsolutePath() + "/";
    }

    /**
     * Creates the tables of setup/create_tables.sql when CMS_USERS is missing.
     *
     * @return whether the database was new
     */
    public static boolean createSchema(final String webInf) throws Exception {
        Connection con = openConnection(webInf);
        try {
            if (con.getMetaData().getTables(null, null, "CMS_USERS", null).next()) {
                return false;
            }
            Statement stmt = con.createStatement();
            for (Object line : FileUtils.readLines(new File(webInf, "setup/create_tables.sql"), "UTF-8")) {
                String sql = (String) line;
                if (sql.startsWith("CREATE")) {
                    stmt.execute(sql.substring(0, sql.lastIndexOf(';')));
                }
            }
            stmt.close();
            return true;
        } finally {
            con.close();
        }
    }

    /**
     * On a new database: boots the host once, sets the installation up and stops the host again,
     * keeping the database.
     */
    public static void install(final String webInf) throws Exception {
        if (!createSchema(webInf)) {
            return;
        }
        // the schemas of the configured XML content types come with the files installed below, so
        // this first start cannot read them; it does not log that
        Logger.getLogger(CmsXmlEntityResolver.class).setLevel(Level.OFF);
        Logger.getLogger(CmsResourceTypeXmlContent.class).setLevel(Level.OFF);
        CmsObject cms = start(webInf);
        Logger.getLogger(CmsXmlEntityResolver.class).setLevel(null);
        Logger.getLogger(CmsResourceTypeXmlContent.class).setLevel(null);
        cms.getRequestContext().setSiteRoot("/");
        CmsProject offline = cms.createProject("Offline", "The Offline project", OpenCms.getDefaultUsers().getGroupUsers(),
            OpenCms.getDefaultUsers().getGroupProjectmanagers(), CmsProject.PROJECT_TYPE_NORMAL);
        cms.getRequestContext().setCurrentProject(offline);
        cms.copyResourceToProject("/");
        cms.createResource("/sites/", CmsResourceTypeFolder.getStaticTypeId());
        cms.createResource("/sites/default/", CmsResourceTypeFolder.getStaticTypeId());
        // visitors of the site read it
        cms.chacc("/sites/", I_CmsPrincipal.PRINCIPAL_GROUP, OpenCms.getDefaultUsers().getGroupGuests(), "+r+v+i");
        cms.createPropertyDefinition(CmsPropertyDefinition.PROPERTY_TITLE);
        importFiles(cms, new File(projectFolder(), "stubs/vfs"), "/");
        File[] parts = projectFolder().listFiles();
        Arrays.sort(parts);
        for (File part : parts) {
            File moduleFolder = new File(part, "src/main/opencms");
            if (new File(moduleFolder, "manifest.xml").isFile()) {
                // the files only: the installation's opencms-modules.xml registers the modules
                CmsVfsImportExportHandler files = new CmsVfsImportExportHandler();
                files.setImportParameters(new CmsImportParameters(moduleFolder.getAbsolutePath() + "/", "/", true));
                files.importData(cms, new CmsShellReport(cms.getRequestContext().getLocale()));
            }
        }
        cms.unlockProject(offline.getUuid());
        OpenCms.getPublishManager().publishProject(cms);
        stop();
    }

    /**
     * Imports the files of a file system folder below vfsFolder, creating the folders that are missing.
     */
    public static void importFiles(final CmsObject cms, final File folder, final String vfsFolder) throws Exception {
        File[] files = folder.listFiles();
        if (files == null) {
            throw new IllegalArgumentException("No import folder " + folder);
        }
        for (File file : files) {
            String path = vfsFolder + file.getName();
            if (file.isDirectory()) {
                if (!cms.existsResource(path + "/")) {
                    cms.createResource(path + "/", CmsResourceTypeFolder.getStaticTypeId());
                }
                importFiles(cms, file, path + "/");
            } else {
                int type = OpenCms.getResourceManager().getDefaultTypeForName(file.getName()).getTypeId();
                cms.createResource(path, type, FileUtils.readFileToByteArray(file), null);
            }
        }
    }

    /**
     * Boots the host, after install(..) on a new database, and returns an Admin CmsObject in the
     * "Offline" project on the default site.
     */
    public static CmsObject boot(final String webInf) throws Exception {
        install(webInf);
        CmsObject cms = start(webInf);
        cms.getRequestContext().setCurrentProject(cms.readProject("Offline"));
        cms.getRequestContext().setSiteRoot("/sites/default/");
        return cms;
    }

    private static CmsObject start(final String webInf) throws Exception {
        m_shell = new CmsShell(webInf, "/opencms/*", "ROOT", "${user}@${project}>", null);
        CmsObject cms = OpenCms.initCmsObject(OpenCms.getDefaultUsers().getUserGuest());
        cms.loginUser("Admin", "admin");
        return cms;
    }

    /**
     * Shuts the host down after its publish threads ended; the database stays.
     */
    private static void stop() throws Exception {
        OpenCms.getPublishManager().waitWhileRunning();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("OpenCms: Publishing")) {
                thread.join(5000);
            }
        }
        m_shell.exit();
    }

    /**
     * Shuts the host down and drops the in-memory database.
     */
    public static void shutDown(final String webInf) throws Exception {
        stop();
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
