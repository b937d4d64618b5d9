package at.talvitor.opencms.modules.formgenerator.contenthandler;

/**
 * Content handler of the InputFieldText elements: a text input with the base behaviour (mandatory
 * flag, validation regex, default value).
 */
public class InputFieldTextContentHandler extends AbstractInputFieldContentHandler {

    private static final String TYPE_NAME = "InputFieldText";

    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }
}
