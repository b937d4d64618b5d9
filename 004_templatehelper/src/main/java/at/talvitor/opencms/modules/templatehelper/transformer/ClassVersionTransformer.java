package at.talvitor.opencms.modules.templatehelper.transformer;

import at.talvitor.opencms.modules.commons.LazyMapUtil;

import java.util.Map;

import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Transformer to retrieve java class version by class name or class object.
 */
public final class ClassVersionTransformer implements Transformer {

    /** Logger for this class. */
    private static final Log LOG = LogFactory.getLog(ClassVersionTransformer.class);


    /**
     * Creates a fresh map which will use this transformer to retrieve versions.
     * 
     * Values will be retrieved by lazy initialization.
     * 
     * @return map with lazy initialization
     */
    public static Map<Object, String> createMap() {
        return LazyMapUtil.decorate(new ClassVersionTransformer());
    }

    /** {@inheritDoc} */
    @Override
    public String transform(final Object input) {

        // A null key yields null rather than an exception, so a map lookup with a missing key
        // stays harmless.
        if (input == null) {
            return null;
        }

        Class<?> clazz;

        if (input instanceof Class) {
            clazz = (Class<?>) input;
        } else if (input instanceof String) {
            try {
                // An unknown name is logged and yields null instead of throwing, so a JSP lookup
                // with a bad name still renders.
                clazz = ClassUtils.getClass((String) input);
            } catch (final ClassNotFoundException e) {
                LOG.error(e.getMessage(), e);
                return null;
            }
        } else {
            // Keys that are neither a Class nor a String have no version and yield null.
            return null;
        }

        // primitives, arrays and default-package classes may have no package
        final Package pkg = clazz.getPackage();
        if (pkg == null) {
            return null;
        }

        // Read from the jar manifest's Implementation-Version; null when that entry is absent.
        return pkg.getImplementationVersion();
    }


}
