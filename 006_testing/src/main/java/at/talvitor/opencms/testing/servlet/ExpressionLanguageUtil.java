package at.talvitor.opencms.testing.servlet;

import java.util.Map;

import org.apache.taglibs.standard.lang.jstl.ELEvaluator;
import org.apache.taglibs.standard.lang.jstl.ELException;
import org.apache.taglibs.standard.lang.jstl.VariableResolver;

/**
 * Evaluates JSP expression language text, such as <code>${a.b['c']}</code>, against a Map of
 * variables with the JSTL 1.1 evaluator.
 */
public final class ExpressionLanguageUtil {

    /** Resolves a top level name from the Map handed in as the context. */
    private static final VariableResolver MAP_RESOLVER = new VariableResolver() {
        public Object resolveVariable(String name, Object context) {
            return ((Map<?, ?>) context).get(name);
        }
    };

    private ExpressionLanguageUtil() {
        // utils class
    }

    /**
     * Evaluates the text and converts the result to the expected type.
     */
    public static Object evaluateExpressionLanguage(String expression, Map<String, Object> context, Class<?> expectedType)
            throws ELException {
        return new ELEvaluator(MAP_RESOLVER).evaluate(expression, context, expectedType, null, null);
    }

    /**
     * Evaluates the text to a String.
     */
    public static String evaluateExpressionLanguage(String expression, Map<String, Object> context) throws ELException {
        return (String) evaluateExpressionLanguage(expression, context, String.class);
    }
}
