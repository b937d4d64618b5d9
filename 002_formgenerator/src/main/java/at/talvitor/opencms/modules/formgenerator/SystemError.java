/*
 * Carries one system error message with an optional cause, such as a failed transport send; an
 * empty or null message is logged as an error but still accepted.
 */
package at.talvitor.opencms.modules.formgenerator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SystemError {
	
	private static final Log LOG = LogFactory.getLog(SystemError.class);
	
	private final String message;
	/**
	 * Null when built with the message-only constructor.
	 */
	private Exception exception;
	
	public SystemError(String message) {
	  if(StringUtils.isEmpty(message)) {
	    LOG.error("The Error-Message is empty.");
	  }
		this.message = message;
	}
	
	public SystemError(String message, Exception exception) {
		this(message);
		if(StringUtils.isEmpty(message)) {
      LOG.error("The Error-Message is empty.", exception);
    }
		this.exception = exception;
	}
	
	public String getMessage() {
    return message;
  }
	
	public Exception getException() {
    return exception;
  }
}
