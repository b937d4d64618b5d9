package at.talvitor.opencms.modules.commons.dao;

/**
 * Checked base exception of the data access layer.
 */
public class DAOException extends Exception {

    private static final long serialVersionUID = 1L;

    public DAOException(String message) {
        super(message);
    }
}
