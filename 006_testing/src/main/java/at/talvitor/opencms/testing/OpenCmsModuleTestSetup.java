package at.talvitor.opencms.testing;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import junit.extensions.TestSetup;
import junit.framework.Test;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.opencms.file.CmsObject;
import org.opencms.importexport.CmsImportParameters;
import org.opencms.main.OpenCms;
import org.opencms.report.CmsShellReport;
import org.opencms.test.OpenCmsTestCase;

/**
 * This class is a wrapper to setup and teardown the environment for testing OpenCms.
 *
 */
public class OpenCmsModuleTestSetup extends TestSetup
{
    private static final Log LOG = LogFactory.getLog(OpenCmsModuleTestSetup.class);

    private final String importFolderTestContent;
    private final String targetFolderTestContent;
    private final String moduleNameProject;
    private final String[] dependentModules;

    /**
     * Constructor of the wrapper.
     *
     * @param test_ The test to wrap around
     * @param importFolder_ The import folder to use
     * @param targetFolder_ The target folder to use
     * @param moduleNameProject The name of this project's module
     * @param dependentModules The names of the dependent modules
     */
    public OpenCmsModuleTestSetup(
                    final Test test_, final String importFolder_, final String targetFolder_,
                    final String moduleNameProject, final String[] dependentModules)
    {
        super(test_);
        importFolderTestContent = importFolder_;
        targetFolderTestContent = targetFolder_;
        this.moduleNameProject = moduleNameProject;
        this.dependentModules = dependentModules;
    }

    /**
     * @see junit.extensions.TestSetup#setUp()
     */
    @Override
    protected void setUp()
    {
        // Runs once for the whole suite. Modules are prepared right after OpenCms starts.
        final CmsObject cms = OpenCmsTestCase.setupOpenCms(importFolderTestContent, targetFolderTestContent);
        // prepare the required modules
        prepareRequiredModules(cms);
    }

    /**
     * @see junit.extensions.TestSetup#tearDown()
     */
    @Override
    protected void tearDown()
    {
        OpenCmsTestCase.removeOpenCms();

    }

    protected void prepareRequiredModules(final CmsObject cms)
    {
        try
        {
            // first delete all modules
            deleteModule(cms, moduleNameProject);

            // Copied into a new list because Arrays.asList writes through to the array. Reversing
            // it directly would reorder the dependentModules field.
            final List<String> dependentModulesReverse = new ArrayList<String>(Arrays.asList(dependentModules));
            // Reverse order deletes dependents before the modules they rely on. For {a, b} with b
            // needing a, deletion runs project module, b, a, and import runs a, b, project module.
            Collections.reverse(dependentModulesReverse);
            // delete the modules in reverse order
            for (final String module : dependentModulesReverse)
            {
                deleteModule(cms, module);
            }

            // import theses modules in the correct order
            for (final String module : dependentModules)
            {
                importModule(cms, module);
            }
            importThisProjectsModule(cms);

            // publish everything
            OpenCms.getPublishManager().publishProject(cms);
            OpenCms.getPublishManager().startPublishing();
            OpenCms.getPublishManager().waitWhileRunning();

        } catch (final Exception e)
        {
            // Any failure is logged and fails setUp, so no test runs against missing or stale
            // modules.
            LOG.error(e.getMessage(), e);
            throw new IllegalStateException("Preparing the modules failed: " + e.getMessage(), e);
        }
    }

    protected void importThisProjectsModule(final CmsObject cms) throws Exception
    {
        if (StringUtils.isEmpty(moduleNameProject))
        {
            return;
        }
        // folder import of the module
        final File moduleImportData = new File("src/main/opencms");
        // The module is imported from the unpacked folder src/main/opencms, relative to the
        // working directory, not from a ZIP.
        importData(cms, moduleNameProject, moduleImportData);
    }

    protected void importModule(final CmsObject cms, final String moduleName) throws Exception
    {
        if (StringUtils.isEmpty(moduleName))
        {
            return;
        }
        // get the module from the module folder
        final File importFolder = new File("target/test-opencms-modules");

        final String classifier = "-opencms-module";
        final String extension = ".zip";
        // For "foo" this yields target/test-opencms-modules/foo-opencms-module.zip.
        final String fileName = moduleName + classifier + extension;
        // ZIP import of the module
        final File moduleImportData = new File(importFolder, fileName);

        // Deleted first because importData skips modules that already exist.
        deleteModule(cms, moduleName);

        importData(cms, moduleName, moduleImportData);
    }

    protected void importData(final CmsObject cms, final String moduleName, final File moduleImportData) throws Exception
    {
        if (StringUtils.isEmpty(moduleName))
        {
            return;
        }
        // import only if the module does not exist yet
        if (!OpenCms.getModuleManager().hasModule(moduleName))
        {
            // Skipped when the module already exists, so callers must delete it first to force a
            // fresh import.
            OpenCms.getImportExportManager().importData(
                            cms, new CmsShellReport(cms.getRequestContext().getLocale()),
                            new CmsImportParameters(moduleImportData.getCanonicalPath(), "/", true));
        }
    }

    protected void deleteModule(final CmsObject cms, final String moduleName) throws Exception
    {
        if (StringUtils.isEmpty(moduleName))
        {
            return;
        }
        // delete if exists
        if (OpenCms.getModuleManager().hasModule(moduleName))
        {
            OpenCms.getModuleManager().deleteModule(
                            cms, moduleName, false,
                            new CmsShellReport(cms.getRequestContext().getLocale()));
        }
    }
}
