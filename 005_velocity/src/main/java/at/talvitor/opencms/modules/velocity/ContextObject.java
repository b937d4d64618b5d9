package at.talvitor.opencms.modules.velocity;

/**
 * Interface for Velocity Context Objects.
 */
public interface ContextObject {
    /**
     * Get Help.
     * 
     * @return The help text
     */
    String getHelp();

}
