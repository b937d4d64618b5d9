package at.talvitor.opencms.modules.templatehelper;

import at.talvitor.opencms.modules.templatehelper.util.CmsContentController;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opencms.file.CmsObject;
import org.opencms.file.CmsPropertyDefinition;
import org.opencms.file.CmsResource;
import org.opencms.flex.CmsFlexCache;
import org.opencms.flex.CmsFlexController;
import org.opencms.loader.CmsDumpLoader;
import org.opencms.loader.I_CmsFlexCacheEnabledLoader;
import org.opencms.main.CmsException;
import org.opencms.main.OpenCms;

/**
 * Resource loader of {@link CmsResourceTypeXmlTemplateContent}: writes the XML content of the resource
 * rendered through the Velocity template that its schema names (the content's NestedContentMap).
 * All instances are equal, so the module action registers it once.
 */
public class CmsXmlTemplateContentLoader extends CmsDumpLoader implements I_CmsFlexCacheEnabledLoader {

    /** The id of this loader. */
    public static final int RESOURCE_LOADER_ID = 20;

    /** The flex cache for the flex controller of a request that has none. */
    private CmsFlexCache flexCache;

    @Override
    public int getLoaderId() {
        return RESOURCE_LOADER_ID;
    }

    @Override
    public String getResourceLoaderInfo() {
        return "Renders XML contents through the Velocity template of their schema";
    }

    public void setFlexCache(CmsFlexCache cache) {
        flexCache = cache;
    }

    /**
     * Puts a flex controller for the resource into a request that has none, so the Velocity context
     * objects find it, and writes the rendered content in the resource's content encoding.
     */
    @Override
    public void load(CmsObject cms, CmsResource resource, HttpServletRequest req, HttpServletResponse res)
            throws IOException, CmsException {
        if (CmsFlexController.getController(req) == null) {
            CmsFlexController.setController(req, new CmsFlexController(cms, resource, flexCache, req, res, false, true));
        }
        Object content = CmsContentController.createController(cms, req, res).getMappedFileContent()
                .get(cms.getSitePath(resource));
        String encoding = cms.readPropertyObject(resource, CmsPropertyDefinition.PROPERTY_CONTENT_ENCODING, true)
                .getValue(OpenCms.getSystemInfo().getDefaultEncoding());
        res.setContentType("text/html; charset=" + encoding);
        // a template that cannot be rendered gives no text (its failure is logged): the body stays empty
        String body = content == null ? null : content.toString();
        res.getOutputStream().write(body == null ? new byte[0] : body.getBytes(encoding));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CmsXmlTemplateContentLoader;
    }

    @Override
    public int hashCode() {
        return RESOURCE_LOADER_ID;
    }
}
