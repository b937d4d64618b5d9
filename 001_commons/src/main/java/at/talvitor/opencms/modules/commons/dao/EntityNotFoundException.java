/*
 * DAO exception whose message lists the keys that matched no entity. For example, ("User", 5)
 * produces "User.id=5 not found".
 */
package at.talvitor.opencms.modules.commons.dao;

public class EntityNotFoundException extends DAOException {

    public static final long serialVersionUID = 666L;

    /**
     * The numeric id is passed on with the key name "id" and boxed as the key value.
     */
    public EntityNotFoundException(String entityName, long entityId) {
        this(entityName, "id", entityId);
    }

    public EntityNotFoundException(String entityName, String keyName, Object keyValue) {
        this(entityName, new String[] {
            keyName
        }, new Object[] {
            keyValue
        });
    }

    public EntityNotFoundException(String entityName, String[] keyNames, Object[] keyValues) {
        super(createErrorMessage(entityName, keyNames, keyValues));
    }

    /**
     * Pairs names and values by index, so keyValues must be at least as long as keyNames. Two keys
     * give "Order.a=1 and Order.b=2 not found".
     */
    private static final String createErrorMessage(String entityName, String[] keyNames, Object[] keyValues) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < keyNames.length; i++) {
            if (i > 0) {
                sb.append(" and ");
            }
            sb.append(entityName).append('.').append(keyNames[i]).append('=').append(keyValues[i]);
        }
        sb.append(" not found");
        return sb.toString();
    }
}
