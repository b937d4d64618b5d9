package at.talvitor.opencms.modules.templatehelper;

import at.talvitor.opencms.modules.templatehelper.util.CmsContentController;
import at.talvitor.opencms.testing.AbstractOpenCmsTestCase;
import at.talvitor.opencms.testing.servlet.ExpressionLanguageUtil;
import at.talvitor.opencms.testing.templatehelper.TemplateHelperTestUtils;

import java.util.List;
import java.util.Map;

import org.apache.taglibs.standard.lang.jstl.ELException;

import org.opencms.main.CmsException;

/**
 * Test base of the template helper tests: a suite on the host (createSuite), the content
 * controller of a request for a VFS file and EL helpers.
 */
public abstract class AbstractTemplateHelperTestCase extends AbstractOpenCmsTestCase {

    public AbstractTemplateHelperTestCase(final String name) {
        super(name);
    }

    /**
     * Evaluates an EL expression that gives a List.
     */
    protected List<?> getList(final String expression, final Map<String, Object> context) throws ELException {
        return (List<?>) ExpressionLanguageUtil.evaluateExpressionLanguage(expression, context, Object.class);
    }

    /**
     * Prints the entries of a content map, one a line.
     */
    protected void prettyPrintMap(final Map<String, ?> map) {
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            echo(entry.getKey() + " = " + entry.getValue());
        }
    }

    /**
     * The content controller of a request for the given file, registered with that request.
     */
    protected CmsContentController createMockController(final String filePath) throws CmsException {
        return TemplateHelperTestUtils.createMockController(filePath);
    }
}
