package at.talvitor.opencms.modules.formgenerator;

import at.talvitor.opencms.modules.templatehelper.util.NestedContentMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Content handler of a transport element; it creates the transport handler for one submission.
 */
public interface TransportHandlerFactory {

	TransportHandler createTransportHandler(HttpServletRequest request, NestedContentMap nestedContentMap,
			SubmitResult submitResult);
}
