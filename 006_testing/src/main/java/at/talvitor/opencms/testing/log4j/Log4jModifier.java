package at.talvitor.opencms.testing.log4j;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Utility which stores the class names that have changes made and 
 * allows to set a {@link Level} programmatically for specific classes.
 * 
 * @see {@link Level}
 */
public final class Log4jModifier {

	/**
	 * Stores the name of the changed classes and the necessary info
	 * to restore the value to its original state.
	 */
    private static Map<String, ChangesHolder> changedClasses = new HashMap<String, ChangesHolder>();

    /**
     * Private constructor
     */
    private Log4jModifier() {
    }

    /**
     * Sets a programmatically appender for the defined Class
     * 
     * @param clazz The class that will have its appender changed.
     * @param appender the new appender 
     */
    public static void setAppender(Class<?> clazz, Appender appender) {
    	// Uses the fully qualified class name, the same key log4j uses for getLogger(Class).
    	setAppender(clazz.getName(), appender);
    }
    
    /**
     * Sets a programmatically appender for the defined Class name
     * 
     * @param name complete qualified name of the class
     * @param appender the new appender 
     */
    public static void setAppender(String name, Appender appender) {
        Logger logger = Logger.getLogger(name);
        // Recording the change before the logger is altered is what lets restoreAll find this name
        // later.
        ChangesHolder changesHolder = getChangesHolder(name);
        changesHolder.setAppenderHasChanged(true);        
        // With additivity off, events stop at this logger's appenders and no longer reach those of
        // its parents.
        logger.setAdditivity(false);
        // Each call adds another appender, and restoreAll then removes every appender of this
        // logger, including any that were there before.
        logger.addAppender(appender);
    }

    /**
     * Sets a programmatically logging level for the defined Class
     * 
     * @param clazz The class that will have its log level changed.
     * @param level The {@link Level} that to be set for the class.
     */
    public static void setLevel(Class<?> clazz, Level level) {
    	setLevel(clazz.getName(), level);    	
    }
    
    /**
     * Sets a programmatically logging level for the defined Class name
     * 
     * @param name complete qualified name of the class
     * @param level The {@link Level} that to be set for the class.
     */
    public static void setLevel(String name, Level level) {
        Logger logger = Logger.getLogger(name);
        ChangesHolder changesHolder = getChangesHolder(name);
        // keep the level from before the first change so restoreAll returns to it
        if (!changesHolder.isLevelHasChanged()) {
            // getLevel returns null when the level is inherited, and restoring null makes the
            // logger inherit again.
            changesHolder.setOriginalLevel(logger.getLevel());
        }
        changesHolder.setLevelHasChanged(true);
        logger.setLevel(level);
    }

    
    /**
     * Restores all classes that had the logging level or appender changed to their original state
     */
    public static void restoreAll() {
        // Covers every name touched since the last restoreAll, and repeated calls share one
        // holder, so each logger is restored exactly once.
        for (Map.Entry<String, ChangesHolder> entry : changedClasses.entrySet()) {
            Logger logger = Logger.getLogger(entry.getKey());
            if (entry.getValue().isLevelHasChanged()) {
                logger.setLevel(entry.getValue().getOriginalLevel());
            }
            if (entry.getValue().isAppenderHasChanged()) {
            	logger.removeAllAppenders();
            	logger.setAdditivity(true);            	
            }
        }
        // Clearing lets the next round of changes record fresh originals.
        changedClasses.clear();
    }

    /**
     * Returns the holder for the given name and creates a new one if it is not present.
     * @param name of the class which {@link ChangesHolder} will be returned.
     * @return the {@link ChangesHolder} for the given class name.
     */
    private static ChangesHolder getChangesHolder(String name) {
        ChangesHolder changesHolder = changedClasses.get(name);
        if (changesHolder == null) {
            // Both flags start false, so restoreAll only touches what a setter actually changed.
            changesHolder = new ChangesHolder();
            changedClasses.put(name, changesHolder);
        }
        return changesHolder;
    }

    /**
     * Simple class that represents the changes made to a class representation object.
     */
    static class ChangesHolder {
        private boolean appenderHasChanged;
        private Level originalLevel;
        private boolean levelHasChanged;

		public boolean isAppenderHasChanged() {
			return appenderHasChanged;
		}
		public void setAppenderHasChanged(boolean appenderHasChanged) {
			this.appenderHasChanged = appenderHasChanged;
		}
		public Level getOriginalLevel() {
			return originalLevel;
		}
		public void setOriginalLevel(Level originalLevel) {
			this.originalLevel = originalLevel;
		}
		public boolean isLevelHasChanged() {
			return levelHasChanged;
		}
		public void setLevelHasChanged(boolean levelHasChanged) {
			this.levelHasChanged = levelHasChanged;
		}        
    }
}
