package at.talvitor.opencms.modules.springmanager.tools;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.SessionFactory;
import org.hibernate.dialect.DB2400Dialect;
import org.hibernate.dialect.DB2Dialect;
import org.hibernate.dialect.HSQLDialect;
import org.hibernate.dialect.MySQLDialect;
import org.hibernate.dialect.MySQLMyISAMDialect;
import org.hibernate.dialect.Oracle8iDialect;
import org.hibernate.dialect.Oracle9iDialect;
import org.hibernate.dialect.PostgreSQLDialect;
import org.hibernate.dialect.SQLServerDialect;
import org.opencms.configuration.CmsConfigurationManager;
import org.opencms.file.CmsObject;
import org.opencms.main.OpenCms;
import org.opencms.security.CmsSecurityException;
import org.opencms.security.Messages;
import org.springframework.orm.hibernate3.LocalSessionFactoryBean;

/**
 * Factory class that spring can use as 'sessionFactory'
 * and creates the {@link SessionFactory} from the
 * openCms configuration.
 */
public class OpenCmsSessionFactory extends LocalSessionFactoryBean {

    /**
     * Keys are the OpenCms "db.name" values; values are Hibernate dialect class names. Read-only
     * after class init.
     */
    private static final Map<String, String> HIBERNATE_DIALECT_MAPPING;
    static {
        Map<String, String> tmpMap = new HashMap<String, String>();
        tmpMap.put("as400", DB2400Dialect.class.getName());
        tmpMap.put("db2", DB2Dialect.class.getName());
        tmpMap.put("hsqldb", HSQLDialect.class.getName());
        tmpMap.put("mssql", SQLServerDialect.class.getName());
        // Plain "mysql" maps to the MyISAM dialect; only "mysql_41" gets MySQLDialect.
        tmpMap.put("mysql", MySQLMyISAMDialect.class.getName());
        tmpMap.put("mysql_41", MySQLDialect.class.getName());
        tmpMap.put("oracle", Oracle9iDialect.class.getName());
        tmpMap.put("oracle_8", Oracle8iDialect.class.getName());
        tmpMap.put("postgresql", PostgreSQLDialect.class.getName());
        HIBERNATE_DIALECT_MAPPING = Collections.unmodifiableMap(tmpMap);
    }

    private static final Log LOG = LogFactory.getLog(OpenCmsSessionFactory.class);

    /**
     * Shared by all instances and null until initialize() runs, so initialize() must precede
     * buildSessionFactory().
     */
    private static Map<String, String> openCmsConfiguration;

    private String poolName = "default";


    public OpenCmsSessionFactory() {
        super();
        LOG.info("construct OpenCmsSessionFactory");
    }

    /**
     * Store the openCms configuration of the given
     * {@link CmsConfigurationManager} for all {@link OpenCmsSessionFactory} instances.
     *
     * <p>Should be called once at startup time - not thread safe.
     * Fails once the runlevel is higher than 2.</p>
     *
     * @param cmsObject the {@link CmsObject}
     * @param configurationManager the {@link CmsConfigurationManager} that manages the openCms configuration
     * @throws CmsSecurityException thrown if the runlevel is higher than 2
     */
    public static void initialize(CmsObject cmsObject, CmsConfigurationManager configurationManager)
            throws CmsSecurityException {
        // Configuration may only be captured during startup; later calls are rejected.
        if (OpenCms.getRunLevel() > OpenCms.RUNLEVEL_2_INITIALIZING) {
            throw new CmsSecurityException(Messages.get().container("ERR_STARTUP_FINISHED_0"));
        }
        openCmsConfiguration = Collections.unmodifiableMap(configurationManager.getConfiguration());
    }

    /**
     * Set and check the given poolname
     * @param poolName the name of the DbPool e.g. #opencms# or #springTest#
     */
    public void setPoolName(String poolName) {
        // A pool counts as configured only if "opencms:" + name is among the pool URLs, e.g.
        // "springTest" needs "opencms:springTest". Any other name falls back to "default".
        if (OpenCms.getSqlManager().getDbPoolUrls().contains("opencms:" + poolName)) {
            this.poolName = poolName;
        } else {
            LOG.warn(String.format(
                    "The poolname '%s' is not configured in /WEB-INF/config/opencms.properties. " +
                    "The default OpenCms poolname will be used: '%s'",
                    poolName,
                    "default"
            ));
            this.poolName = "default";
        }
    }

    protected String getPoolName() {
        return poolName;
    }

    protected Map<String, String> getOpenCmsConfiguration() {
        return openCmsConfiguration;
    }

    @Override
    protected SessionFactory buildSessionFactory() throws Exception {

        // Holds the Hibernate properties set on this bean in Spring. Keys copied from OpenCms
        // below overwrite equal keys there.
        Properties props = getHibernateProperties();

        addCmsHibernateProperties(props);

        // set the merged properties back, so that the
        // superclass will render the sessionFactory with these settings.
        setHibernateProperties(props);

        // Must run after setHibernateProperties so the merged set is used.
        return super.buildSessionFactory();
    }

    /**
     * Add the OpenCms Hibernate Configuration to the given properties
     * located in /WEB-INF/config/opencms.properties
     *
     * @param props the Hibernate properties to extend
     */
    protected void addCmsHibernateProperties(Properties props) {
        // property-prefix for the requested DbPool
        String databasePoolPrefix = "db.pool." + getPoolName() + '.';

        String databasePoolHibernatePrefix = databasePoolPrefix + "hibernate.";

        Map<String, String> configs = getOpenCmsConfiguration();

        // add the complete Hibernate configuration to the properties
        for (String openCmsPropertyKey : configs.keySet()) {

            // Only this pool's "hibernate." keys are copied; other pools and plain pool settings
            // are ignored.
            if (openCmsPropertyKey.startsWith(databasePoolHibernatePrefix)) {

                // Cutting only the pool prefix keeps "hibernate.", e.g.
                // "db.pool.default.hibernate.show_sql" becomes "hibernate.show_sql".
                String hibernateKey = openCmsPropertyKey.substring(databasePoolPrefix.length());
                props.setProperty(hibernateKey, configs.get(openCmsPropertyKey));

            }

        }

        // Try to set the Hibernate Dialect for the current DB if not already set
        if (!props.containsKey("hibernate.dialect")) {

            // set the HibernateDialect only if there is no user-defined Configuration
            LOG.warn("No cutom Hibernate Property is configure in opencms.properties. Expected PropertyKey: '" + databasePoolPrefix + "hibernate.dialect'. "
                        + "Try to get Default Dialect from OpenCms Config.");

            // The fallback applies only when neither Spring nor opencms.properties set a dialect.
            // An unmapped or missing db.name leaves the dialect unset.
            String dbName = getOpenCmsDBName();
            String dialect = HIBERNATE_DIALECT_MAPPING.get(dbName);

            if (dialect != null) {
                props.setProperty("hibernate.dialect", dialect);
                LOG.info("Use Hibernate dialect: " + dialect);
            } else {
                LOG.info("Cannot find matching HibernateDialect for Database: " + dbName);
            }
        }
    }

    protected String getOpenCmsDBName() {
        return getOpenCmsConfiguration().get("db.name");
    }
}
