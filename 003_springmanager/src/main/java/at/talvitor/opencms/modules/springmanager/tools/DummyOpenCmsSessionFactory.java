/*
 * Hands a fixed pool name and OpenCms configuration map to the OpenCmsSessionFactory base through
 * getters. getHibernatePropertiesMergedWithCmsConfig takes the base's Hibernate properties, runs
 * the base's CMS merge on that same object, and returns it, so tests can inspect the merge result
 * directly.
 */
package at.talvitor.opencms.modules.springmanager.tools;

import java.util.Map;
import java.util.Properties;

public class DummyOpenCmsSessionFactory extends OpenCmsSessionFactory {
	private String poolName = "default";
	private Map<String, String> openCmsConfiguration;
	
	public DummyOpenCmsSessionFactory(String poolName, Map<String, String> openCmsConfiguration) {
		this.poolName = poolName;
		this.openCmsConfiguration = openCmsConfiguration;
	}
	
	public String getPoolName() {
		return poolName;
	}

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	public Map<String, String> getOpenCmsConfiguration() {
		return openCmsConfiguration;
	}

	/**
	 * The merge changes the props object in place, so its return value is discarded and props
	 * itself is returned.
	 */
	public Properties getHibernatePropertiesMergedWithCmsConfig() {
		Properties props = super.getHibernateProperties();
		super.addCmsHibernateProperties(props);
		return props;
	}
}
