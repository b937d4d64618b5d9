/*
 * Unchecked exception for a key lookup that matched more than one row. For example, ("Order", 7)
 * produces "Too many rows found for Order.id=7".
 */
package at.talvitor.opencms.modules.commons.dao;

/**
 * Exception indicating that more than one row was found for the given key
 */

public class TooManyRowsFoundException extends RuntimeException {

	private static final long serialVersionUID = -4813523462856418753L;

	/**
	 * The numeric id is boxed and passed on with the key name "id", through the single-key
	 * constructor.
	 */
	public TooManyRowsFoundException(String entityName, long entityId) {
		this(entityName, "id", entityId);
	}
	
    public TooManyRowsFoundException(String entityName, String keyName, Object keyValue) {
        this(entityName, new String[] {
            keyName
        }, new Object[] {
            keyValue
        });
    }
    
    /**
     * Each constructor ends here, so the message always starts with the "Too many rows found for"
     * prefix.
     */
    public TooManyRowsFoundException(String entityName, String[] keyNames, Object[] keyValues) {
        super(createErrorMessage(entityName, keyNames, keyValues));
    }

    /**
     * Pairs names and values by index, so keyValues must be at least as long as keyNames. Keys are
     * joined by " and ", as in "Too many rows found for Order.a=1 and Order.b=2".
     */
    private static final String createErrorMessage(String entityName, String[] keyNames, Object[] keyValues) {
        StringBuilder sb = new StringBuilder();
        sb.append("Too many rows found for ");
        for (int i = 0; i < keyNames.length; i++) {
            if (i > 0) {
                sb.append(" and ");
            }
            sb.append(entityName).append('.').append(keyNames[i]).append('=').append(keyValues[i]);
        }
        return sb.toString();
    }
}
