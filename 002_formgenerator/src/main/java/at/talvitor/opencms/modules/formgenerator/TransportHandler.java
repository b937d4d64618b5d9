package at.talvitor.opencms.modules.formgenerator;

/**
 * Sends a valid submission somewhere. validate() records problems as errors of the submit result,
 * sendData() throws when sending fails.
 */
public interface TransportHandler {

	String getKey();

	void validate();

	void sendData() throws Exception;
}
