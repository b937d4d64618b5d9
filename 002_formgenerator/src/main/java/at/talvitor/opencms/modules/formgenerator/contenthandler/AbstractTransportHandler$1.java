package at.talvitor.opencms.modules.formgenerator.contenthandler;

/**
 * Declares no fields or methods and holds no state.
 */
class AbstractTransportHandler$1 {

}
