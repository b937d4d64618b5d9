package at.talvitor.opencms.testing.log4j;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Log appender that stores all log events in-memory.
 * This is mostly useful for unit testing purposes.
 * 
 * @see {@link LoggingEvent}
 */
public class InMemmoryAppender extends ConsoleAppender {

	/** The name of this appender**/
	public static final String DEFAULT_NAME = "InMemmoryAppender";
	/**
	 * Events stay here until close() and are never trimmed.
	 */
	private List<LoggingEvent> logEvents = new ArrayList<LoggingEvent>();
	
	/**
	 * Constructs the log appender object and sets its default name to 
	 * InMemmoryAppender
	 */
    public InMemmoryAppender() {
    	// Events are still printed to the console, and this layout applies only to that printed
    	// output, not to the stored events.
    	super(new PatternLayout("%d{DATE} %5p [%30.30C:%4L] %m%n"));
        setName(DEFAULT_NAME);
    }

    /**
     * Free all resources and clear all the loaded log events.
     */
    @Override
    public synchronized void close() {
    	this.logEvents.clear();
    	super.close();
    }

    /**
     * Appends the logging event to the internal event list and
     * write it to console. 
     */
    @Override
    public void append(LoggingEvent event) {
    	// The original event object is stored, so tests can inspect its level and message
    	// directly.
    	this.logEvents.add(event);
        super.append(event);
    }

    /**
     * Returns the internal list of all the stored {@link LoggingEvent events}
     * @return the stored log events
     */
	public List<LoggingEvent> getLogEvents() {
		// Returns the live list, not a copy, so close() also empties it for anyone holding this
		// reference.
		return logEvents;
	}
}
