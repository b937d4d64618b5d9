package at.talvitor.opencms.modules.springmanager.tools;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.opencms.main.OpenCms;
import org.springframework.jdbc.datasource.AbstractDataSource;

public class OpenCmsDataSource extends AbstractDataSource {
  private static final Log LOG = LogFactory.getLog(OpenCmsDataSource.class);
  
  private String poolName;
      

  public OpenCmsDataSource() {
    super();
    poolName = "default"; // relation key for OpenCms configuration: "opencms:default"
    LOG.info("construct OpenCmsDataSource");
  }

  /**
   * the pool-name must be the name after the ':'.
   * so for the pool url "opencms:bpm" 
   * the poolname must be "bpm"
   *
   * @param poolName the name of a configured OpenCms pool; unknown names fall back to "default"
   */
  public void setPoolName(String poolName) {
    // The name is matched as "opencms:" plus the name against the configured pool URLs. An unknown
    // name only logs a warning and falls back to "default", and a null name is matched as
    // "opencms:null".
    if(OpenCms.getSqlManager().getDbPoolUrls().contains("opencms:"+poolName)){
      this.poolName = poolName;
    }else{
      LOG.warn(String.format("The poolname '%s' is not configured in /WEB-INF/config/opencms.properties. The default OpenCms poolname will be used: '%s'",poolName,"default"));
      this.poolName = "default";
    }  
  }

  protected String getPoolName(){
    return this.poolName;
  }


  @Override
  public Connection getConnection() throws SQLException {
    // Goes through getPoolName() so a subclass can change which pool is used.
    return OpenCms.getSqlManager().getConnection(getPoolName());
  }

  @Override
  public Connection getConnection(String username, String password) throws SQLException {
    // The username and password are never passed on. Connections always use the pool's own
    // configured login, and only the username is logged.
    LOG.warn("Ignore DataSource login username and password for "+username);
    return this.getConnection();
  }
  
}
