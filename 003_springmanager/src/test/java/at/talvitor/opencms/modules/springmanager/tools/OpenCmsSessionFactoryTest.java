/*
 * JUnit 3 tests that build an OpenCms-style configuration map, pass it with a pool name to
 * DummyOpenCmsSessionFactory, and check the merged Hibernate properties. Keys of the form
 * db.pool.<poolName>.hibernate.* are expected to come out as hibernate.* with the pool prefix
 * removed. Only keys under the chosen pool name are expected to count. When the map has no such
 * keys, the dialect is expected to be chosen from db.name. Each test builds its own map and
 * factory, so no state is shared between tests except the logger.
 */
package at.talvitor.opencms.modules.springmanager.tools;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import junit.framework.TestCase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OpenCmsSessionFactoryTest extends TestCase {

	private static final Log LOG = LogFactory.getLog(OpenCmsSessionFactoryTest.class);

	/**
	 * Merge cms properties to default pool - no spring hibernate props may exist
	 */
	public void testAddCmsPropertiesDefault() {
		LOG.info("testAddCmsPropertiesDefault");
		String poolName = "default";
		Map<String, String> openCmsConfiguration = createDefaultOpenCmsConfiguration();
		// The pool segment equals poolName, so this key should come out as hibernate.dialect with
		// value test.
		openCmsConfiguration.put("db.pool.default.hibernate.dialect", "test");
		openCmsConfiguration.put("db.pool.default.hibernate.xy", "testXY");
		DummyOpenCmsSessionFactory dummy = new DummyOpenCmsSessionFactory(poolName, openCmsConfiguration);
		Properties newHibernateProps = dummy.getHibernatePropertiesMergedWithCmsConfig();
		assertEquals("test", newHibernateProps.get("hibernate.dialect"));
		assertEquals("testXY", newHibernateProps.get("hibernate.xy"));
	}

	/**
	 * OpenCms properties should overwrite existing spring hibernate properties
	 */
	public void testAddCmsPropertiesDefaultOverwriteSpringConfiguration() {
		LOG.info("testAddCmsPropertiesDefault");
		String poolName = "default";
		Map<String, String> openCmsConfiguration = createDefaultOpenCmsConfiguration();
		openCmsConfiguration.put("db.pool.default.hibernate.dialect", "test");
		openCmsConfiguration.put("db.pool.default.hibernate.xy", "testXY");
		DummyOpenCmsSessionFactory dummy = new DummyOpenCmsSessionFactory(poolName, openCmsConfiguration);
		Properties dummyProps = new Properties();
		dummyProps.put("hibernate.dialect", "dummyDialect");
		dummyProps.put("hibernate.uvw", "dummyProperty");
		// Spring-side properties are set before the merge. The CMS value for hibernate.dialect
		// must replace dummyDialect, while hibernate.uvw has no CMS counterpart and must be kept
		// unchanged.
		dummy.setHibernateProperties(dummyProps);
		Properties newHibernateProps = dummy.getHibernatePropertiesMergedWithCmsConfig();
		assertEquals("test", newHibernateProps.get("hibernate.dialect"));
		assertEquals("testXY", newHibernateProps.get("hibernate.xy"));
		assertEquals("dummyProperty", newHibernateProps.get("hibernate.uvw"));
	}

	/**
	 * Merge cms properties to custom pool - no spring hibernate props may exist
	 */
	public void testAddCmsPropertiesCustom() {
		LOG.info("testAddCmsPropertiesCustom");
		String poolName = "myPoolName";
		Map<String, String> openCmsConfiguration = createDefaultOpenCmsConfiguration();
		// These keys use the custom pool name instead of default, so the merge must build its key
		// prefix from poolName rather than a fixed string.
		openCmsConfiguration.put("db.pool.myPoolName.hibernate.dialect", "test");
		openCmsConfiguration.put("db.pool.myPoolName.hibernate.xy", "testXY");
		DummyOpenCmsSessionFactory dummy = new DummyOpenCmsSessionFactory(poolName, openCmsConfiguration);
		Properties newHibernateProps = dummy.getHibernatePropertiesMergedWithCmsConfig();
		assertEquals("test", newHibernateProps.get("hibernate.dialect"));
		assertEquals("testXY", newHibernateProps.get("hibernate.xy"));
	}

	/**
	 * no config got merged
	 */
	public void testAddCmsPropertiesDefaultWithoutConfig() {
		LOG.info("testAddCmsPropertiesDefaultWithoutConfig");
		String poolName = "default";
		Map<String, String> openCmsConfiguration = createDefaultOpenCmsConfiguration();
		DummyOpenCmsSessionFactory dummy = new DummyOpenCmsSessionFactory(poolName, openCmsConfiguration);
		Properties newHibernateProps = dummy.getHibernatePropertiesMergedWithCmsConfig();
		// With no db.pool.default.hibernate.* keys, the dialect is expected to be chosen from
		// db.name, which is mysql_41 in the helper map.
		assertEquals("org.hibernate.dialect.MySQLDialect", newHibernateProps.get("hibernate.dialect"));
		assertNull(newHibernateProps.get("hibernate.xy"));
	}

	/**
	 * no config got merged and default dialect is null
	 */
	public void testAddCmsPropertiesDefaultWithoutConfigUnknownDatabase() {
		LOG.info("testAddCmsPropertiesDefaultWithoutConfigUnknownDatabase");
		String poolName = "default";
		Map<String, String> openCmsConfiguration = createDefaultOpenCmsConfiguration();
		// HashMap.put replaces the helper's mysql_41 entry, so no dialect can be chosen from
		// db.name.
		openCmsConfiguration.put("db.name", "unknown");
		DummyOpenCmsSessionFactory dummy = new DummyOpenCmsSessionFactory(poolName, openCmsConfiguration);
		Properties newHibernateProps = dummy.getHibernatePropertiesMergedWithCmsConfig();
		// With an unrecognised db.name and no explicit CMS dialect, the merge must leave
		// hibernate.dialect unset instead of filling in a default.
		assertNull(newHibernateProps.get("hibernate.dialect"));
		assertNull(newHibernateProps.get("hibernate.xy"));
	}
	
	/**
	 * Returns a new mutable HashMap on each call, so tests can add or replace keys without
	 * affecting one another. It describes a single default pool with JDBC settings and no
	 * hibernate keys.
	 */
	private Map<String, String> createDefaultOpenCmsConfiguration() {
		Map<String, String> openCmsConfiguration = new HashMap<>();
		openCmsConfiguration.put("db.pools", "default");
		openCmsConfiguration.put("db.pool.default.jdbcDriver", "org.gjt.mm.mysql.Driver");
		openCmsConfiguration.put("db.pool.default.jdbcUrl", "jdbc:mysql://localhost:3306/example_cms");
		openCmsConfiguration.put("db.pool.default.jdbcUrl.params", "?characterEncoding=UTF-8");
		openCmsConfiguration.put("db.name", "mysql_41");
		openCmsConfiguration.put("db.vfs.driver", "org.opencms.db.mysql.CmsVfsDriver");
		openCmsConfiguration.put("db.vfs.pool", "opencms:default");
		openCmsConfiguration.put("db.vfs.sqlmanager", "org.opencms.db.mysql.CmsSqlManager");
		return openCmsConfiguration;
	}
}
