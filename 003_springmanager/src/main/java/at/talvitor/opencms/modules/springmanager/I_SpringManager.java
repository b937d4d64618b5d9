/*
 * Declares what a Spring manager offers: reloading its bean factory with a CMS context and report,
 * finding beans by name, and listing loaded modules.
 */
package at.talvitor.opencms.modules.springmanager;

import java.util.List;

import org.opencms.file.CmsObject;
import org.opencms.main.CmsException;
import org.opencms.report.I_CmsReport;

public interface I_SpringManager {

    void reloadBeanFactory(CmsObject cms, I_CmsReport report) throws CmsException;

    Object getBean(String beanName);

    List<String> getLoadedModuleNames();

    /**
     * SpringManager.initialize calls this on the previous instance before it builds a new one.
     */
    void close();

}
