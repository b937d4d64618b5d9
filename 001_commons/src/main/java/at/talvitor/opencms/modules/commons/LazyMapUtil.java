package at.talvitor.opencms.modules.commons;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.Transformer;
import org.apache.commons.collections.TransformerUtils;
import org.apache.commons.collections.map.LazyMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class LazyMapUtil {

    ///////////////////////////////////////////////////////////////
    ///// FIELDS                                               ///
    ///////////////////////////////////////////////////////////////

    private static final Log LOG = LogFactory.getLog(LazyMapUtil.class);

    ///////////////////////////////////////////////////////////////
    ///// CONSTRUCTOR                                          ///
    ///////////////////////////////////////////////////////////////

    private LazyMapUtil() {
    }

    ///////////////////////////////////////////////////////////////
    ///// METHODS                                              ///
    ///////////////////////////////////////////////////////////////

    /**
     * Liefert eine Lazy-Map&lt;String,Boolean&gt;, deren get(pattern) liefert, ob compareValue
     * vollständig auf das Regex-Pattern passt. Ungültige Patterns liefern "false".
     *
     * @param compareValue der zu prüfende Wert
     * @return Map von Pattern auf Match-Ergebnis
     */
    public static Map<String, Boolean> createMatchPatternMap(final String compareValue) {

        // new Pattern-Impl
        Predicate predicate = new Predicate() {

            /**
             * {@inheritDoc}
             *
             * @see org.apache.commons.collections.Predicate#evaluate(java.lang.Object)
             */
            @Override
            public boolean evaluate(Object obj) {

                // A null key throws here, outside the try, so the exception reaches the caller of
                // get().
                String patternString = obj.toString();

                boolean result = false;

                try {
                    // Each pattern is compiled only on its first lookup, because LazyMap stores
                    // the result. A null compareValue throws during matching and ends up as false.
                    Pattern pattern = Pattern.compile(patternString);
                    Matcher matcher = pattern.matcher(compareValue);

                    // matches() needs the whole value to match: "ab.*" matches "abc", but "b" does
                    // not.
                    if (matcher.matches()) {
                        result = true;
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("TRUE '" + patternString + "'; '" + compareValue + "'");
                        }
                    }
                    else {
                        result = false;
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("FALSE '" + patternString + "'; '" + compareValue + "'");
                        }
                    }

                } catch (Exception exception) {
                    // Invalid regex syntax is logged and mapped to false. That false is cached, so
                    // each bad pattern is logged once per map.
                    LOG.error(String.format("Cann't matche Pattern '%s' with compareValue '%s'", patternString,
                            compareValue), exception);
                    result = false;
                }

                return result;
            }
        };

        return decorate(predicate);
    }

    /**
     * Erzeuge eine Map welche bei get() abhängig vom Antwort-Wert des Predicates "true" oder "false" liefert.
     *
     * @param predicate das auszuwertende Predicate
     * @return Decorated Lazy-Map.
     */
    @SuppressWarnings({"unchecked"})
    private static Map<String, Boolean> decorate(Predicate predicate) {
        // The predicate's boolean result becomes a Boolean value in the map.
        return decorate(new HashMap<String, Boolean>(), TransformerUtils.asTransformer(predicate));
    }

    /**
     * Erzeuge eine Map mit Keys und Values welche bei "get()" per Transformer-Impl ermittelt werden, sofern noch
     * kein Key -> Value Mapping existiert.
     *
     * @param <K>         Key-Type
     * @param <V>         Value-Type
     * @param map         the map to decorate
     * @param transformer the value transformer, must not be null
     * @return Decorated Lazy-Map.
     * @throws IllegalArgumentException if map or transformer is null
     */
    public static <K, V> Map<K, V> decorate(Map<K, V> map, Transformer transformer) throws IllegalArgumentException {
        // Writes go straight into the given map, so entries already in it are returned without
        // calling the transformer.
        return LazyMap.decorate(map, transformer);
    }

    /**
     * GenericType methode welche eine Map<K,V> und TransformerImpl erzeugt.
     *
     * @param <K>         Key-Type
     * @param <V>         Value-Type
     * @param transformer the value transformer, must not be null
     * @return Decorated Lazy-Map.
     * @throws IllegalArgumentException if transformer is null
     */
    @SuppressWarnings({"unchecked"})
    public static <K, V> Map<K, V> decorate(Transformer transformer) throws IllegalArgumentException {
        // A plain HashMap, so the map is not synchronized for concurrent get() calls.
        Map<K, V> map = new HashMap<K, V>();
        return decorate(map, transformer);
    }

    /**
     * Wandelt einen Integer-, Long-, Double- oder String-Wert in einen int um.
     *
     * @param intValue der umzuwandelnde Wert
     * @return der int-Wert
     */
    public static int getInteger(Object intValue) {
        if (intValue == null) {
            throw new NullPointerException("intValue == null! Please Check your Expression-Syntax!");
        }
        else if (intValue instanceof Integer) {
            return (Integer) intValue;
        }
        else if (intValue instanceof Long) {
            // Keeps only the low 32 bits: 4294967297L becomes 1.
            return ((Long) intValue).intValue();
        }
        else if (intValue instanceof Double) {
            // Truncates toward zero: 2.9 gives 2, -2.9 gives -2.
            return ((Double) intValue).intValue();
        }
        else if (intValue instanceof String) {
            // Strings are not trimmed, so " 5" throws NumberFormatException.
            return Integer.parseInt(intValue.toString());
        }
        return Integer.parseInt(intValue.toString().trim());
    }

}
