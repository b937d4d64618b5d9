package at.talvitor.opencms.modules.commons;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.opencms.db.CmsPublishList;
import org.opencms.file.CmsFile;
import org.opencms.file.CmsFolder;
import org.opencms.file.CmsObject;
import org.opencms.file.CmsPropertyDefinition;
import org.opencms.file.CmsResource;
import org.opencms.file.CmsVfsResourceAlreadyExistsException;
import org.opencms.file.types.CmsResourceTypeFolder;
import org.opencms.file.types.I_CmsResourceType;
import org.opencms.main.CmsException;
import org.opencms.main.OpenCms;
import org.opencms.report.CmsShellReport;
import org.opencms.widgets.I_CmsWidget;
import org.opencms.widgets.I_CmsWidgetDialog;
import org.opencms.widgets.I_CmsWidgetParameter;
import org.opencms.workplace.editors.Messages;
import org.opencms.xml.CmsXmlException;
import org.opencms.xml.CmsXmlUtils;
import org.opencms.xml.content.CmsXmlContent;
import org.opencms.xml.content.CmsXmlContentErrorHandler;
import org.opencms.xml.content.CmsXmlContentFactory;
import org.opencms.xml.types.I_CmsXmlContentValue;
import org.opencms.xml.types.I_CmsXmlSchemaType;

/**
 * Helper Class to edit XML-Content easily.
 * Missing elements of the given xpaths are created
 * if they do not exist.
 * 
 * <b>This way you can directly access values with
 * xpaths without using the xml-schema structure!
 * To fill multiple Values of a value-sequence use addValue().
 * </b>
 * 
 * @see org.opencms.xml.types.I_CmsXmlContentValue
 * 
 */
@SuppressWarnings("deprecation")
public class XmlContentEditorHelper {

    private static final Log LOG   = LogFactory.getLog(XmlContentEditorHelper.class);
    private CmsObject cmsObject;
    private CmsFile file;
    private CmsXmlContent content;
    private Locale locale;

    /**
     * Constructor, unmarshals the content of the given file.
     * @param cmsObject the cmsObject
     * @param file the file to modify
     * @param locale the locale to modify
     * @throws CmsXmlException
     */
    public XmlContentEditorHelper(CmsObject cmsObject, CmsFile file, Locale locale) throws CmsXmlException {
        super();
        this.cmsObject = cmsObject;
        this.file = file;
        this.content = CmsXmlContentFactory.unmarshal(cmsObject, file);
        this.locale = locale;
        //Add empty locale.
        if (!content.hasLocale(locale)) {
            // Every later getValue/addValue uses this locale, so it must exist in the content
            // before any edit.
            content.addLocale(cmsObject, locale);
        }
    }

    /**
     * create a folder and subfolders if they do not exist.
     * @param cmsObject the cmsObject
     * @param resourcename to create.
     * @return The created resourcefolder
     * @throws CmsException if creating fails
     */
    public static CmsFolder createFolderQuietly(CmsObject cmsObject, String resourcename)
            throws CmsException {
        // The list runs top to leaf, so each parent is created before its child.
        List<String> folderToCreateQuietly = getFolders(resourcename);

        for (String folderToCreate : folderToCreateQuietly) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("try to create Folder: " + folderToCreate);
            }
            try {
                cmsObject.createResource(folderToCreate, CmsResourceTypeFolder.getStaticTypeId());
            } catch (CmsVfsResourceAlreadyExistsException e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(e.getMessage());
                }
            }
        }
        // The result is read again by name, so it is returned even when every folder already
        // existed.
        return cmsObject.readFolder(resourcename);
    }

    /**
     * create a file in the opencms-vfs, if the parent folder does not exist, it is created before.
     * 
     * @param cmsObject the cmsObject
     * @param resourcename file to create
     * @param resourceType type of resource
     * @return the created file
     * @throws CmsException if creating fails
     */
    public static CmsFile createFile(CmsObject cmsObject, String resourcename, String resourceType)
            throws CmsException {
        // The parent folder chain is created first, because createResource needs an existing
        // parent.
        createFolderQuietly(cmsObject, CmsFolder.getParentFolder(resourcename));

        // resourceType is a type name, which is resolved to its numeric type id here.
        I_CmsResourceType resType = OpenCms.getResourceManager().getResourceType(resourceType);
        CmsResource resource = cmsObject.createResource(resourcename,
                resType.getTypeId());
        // The resource is read back as a CmsFile so the caller gets an object with its contents.
        return cmsObject.readFile(resource);
    }

    /**
     * Fills the given xpath node with the given value.
     * 
     * <b>NOTE:</b> Only simple xpaths are allowed.<br/>
     * Use the createNestedContent() before for complex xpaths, if you want
     * to update them directly. 
     * 
     * 
     * @param path path to the underlying Node, 
     * 	the node will be created if it does not exists, the xpath must be a simple schema type. So simple Typed
     * @param value Value to set.
     * @throws IllegalArgumentException if the xpath does not point to a simple schema Type.
     *  use createNestedContent() instead then.
     */
    public void setValue(String path, String value) {
        // The check comes before createNodes, so no node is added for a complex path.
        assertIsSimpleType(path);

        I_CmsXmlContentValue xmlElement = createNodes(path);

        xmlElement.setStringValue(cmsObject, value);
    }

    /**
     * Fills the given xpath node with the given value of the editors.
     * 
     * <b>NOTE:</b> Only simple xpaths are allowed.<br/>
     * Use the createNestedContent() before for complex xpaths, if you want
     * to update them directly. 
     * 
     * <b>See the formParameters in</b>
     * 
     * @see org.opencms.widgets.I_CmsWidget#setEditorValue(CmsObject cms, Map formValues, I_CmsWidgetDialog widgetDialog, I_CmsWidgetParameter param)
     * 
     * @param path path to the underlying Node, 
     * 	the node will be created if it does not exists, the xpath must be a simple schema type. So simple Typed
     * @param formParameters the formParameters to use to set the editorValue.
     * @throws IllegalArgumentException if the xpath does not point to a simple schema Type.
     *  use createNestedContent() instead then.
     */
    @SuppressWarnings("unchecked")
    public void setEditorValue(String path, Map<String, String[]> formParameters) {
        assertIsSimpleType(path);

        I_CmsXmlContentValue xmlElement = createNodes(path);

        I_CmsWidget widget = getWidget(xmlElement);

        I_CmsWidgetDialog widgetDialog = null;

        LOG.info("setEditorValue - widgetParam.id: " + ((I_CmsWidgetParameter) xmlElement).getId());

        // The widget receives the value as its parameter, and no widget dialog is passed. The cast
        // assumes the content value also implements I_CmsWidgetParameter; otherwise a
        // ClassCastException is thrown.
        widget.setEditorValue(cmsObject, formParameters, widgetDialog, (I_CmsWidgetParameter) xmlElement);
    }

    /**
     * assert that the xpath leads to a simpleType node in the schema.
     * 
     * @param path to check
     */
    private void assertIsSimpleType(String path) {
        I_CmsXmlSchemaType schemaType = content.getContentDefinition().getSchemaType(path);
        if (!schemaType.isSimpleType()) {
            throw new IllegalArgumentException(
                    "The xpath node must be a simple schema type. Use createNestedContent() instead."
                            + " The xpath node is: " + path);
        }
    }

    /**
     * create all missing xpath Elements if they are missing.
     * create nested content if deep xpath is quoted.
     * If the element is new then it creates the missing parents.
     * 
     * @param path to create.
     * @return the created Node.
     */
    private I_CmsXmlContentValue createNodes(String path) {
        int index = getLastElementIndex(path);

        // createXpath fills in [1] for every element without an index and puts the given index on
        // the last one, e.g. "A/B" becomes "A[1]/B[1]". The index used for lookup was read from
        // the caller's path before this, so "A/B" gives 0, which matches the [1].
        String xpath = CmsXmlUtils.createXpath(path, 1);
        //find parents and create them.If they do not exist..
        if (CmsXmlUtils.isDeepXpath(xpath)) {
            String parentPath = CmsXmlUtils.removeLastXpathElement(xpath);

            // The parent subtree has to exist before the leaf can be added under it.
            // createNestedContent throws if the parent path is a simple type.
            createNestedContent(parentPath);
        }

        //find and create the element if it does not exist.
        I_CmsXmlContentValue xmlElement = content.getValue(xpath, locale, index);
        if (xmlElement == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("add Value: " + xpath + "(" + index + ")");
            }
            // The element is added at the 0-based index from the caller's path. An existing
            // element at that index is reused, not replaced.
            xmlElement = content.addValue(cmsObject, xpath, locale, index);
        }
        return xmlElement;
    }

    /**
     * validate the whole content.
     * @return the Validation Handler containing the result
     */
    public CmsXmlContentErrorHandler getValidationHandler() {
        // This validates the in-memory content, including changes that have not been written yet.
        return content.validate(cmsObject);
    }

    /**
     * return the XmlContent of the editor-helper, all Xml-Content related actions
     * should be done with this content if multiple calls are done on the helper-class
     * to preserve performance.
     * Use the writeContent()-method to write the whole content.
     * 
     * @return the whole xmlContent
     */
    public CmsXmlContent getXmlContent() {
        return content;
    }

    /**
     * Get the Widget of the content value from the content handler.
     * @param xmlContentValue
     * @return the widget
     */
    private I_CmsWidget getWidget(I_CmsXmlContentValue xmlContentValue) {
        try {
            return xmlContentValue.getContentDefinition().getContentHandler().getWidget(xmlContentValue);
        } catch (CmsXmlException e) {
            // The checked exception is wrapped so that setEditorValue can stay free of checked
            // exceptions.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Create a new nested content subtree. The whole xpath elements will be created
     * in the structure, all missing parents included.
     * <br>If the element is not a nested content the IllegalArgumentException is thrown.
     * use setValue() instead then!
     * 
     * @param path The xpath of the new element.
     * @throws IllegalArgumentException if the element is not a nested content
     *  
     */
    public void createNestedContent(String path) {
        I_CmsXmlSchemaType schemaType = content.getContentDefinition().getSchemaType(path);
        if (schemaType.isSimpleType()) {
            throw new IllegalArgumentException(
                    "The xpath node must be a complex schema type. Use setValue() instead. The xpath node is: "
                            + path);
        }

        //get all parents and the current path.
        List<String> allParentPaths = getAllParentPaths(path);
        // The parents come root first and the target is appended last, so the loop below always
        // adds a parent before anything beneath it.
        allParentPaths.add(CmsXmlUtils.createXpath(path, 1));

        //for each parentPath, if the parent does not exists, create it
        for (String pathElement : allParentPaths) {
            // Paths that already have a value are skipped, so calling this again on existing
            // content adds nothing.
            if (!content.hasValue(pathElement, locale)) {
                int index = getLastElementIndex(pathElement);
                //The value has to be existent before creating sub-elements.
                content.addValue(cmsObject, pathElement, locale, index);

                if (LOG.isDebugEnabled()) {
                    LOG.debug("Added nested Content: " + pathElement);
                }
            }
        }
    }

    /**
     * add a nested content if maxOccurs is > 1.
     * The new element is added after the existing siblings.
     * if an index is the last xpath-part an IllegalArgumentException is thrown.
     * for each addition the next free index is given.
     * eg: <code>myNode/myParent[5]</code> does not make sense here.
     * 
     * For easier creation it is recommended to use.
     * <code>String nodeXpath = addNestedContent("myNode/myParent");</code>
     * 
     * @param path to create, without a last index.
     * @return the xpath of the created node
     */
    public String addNestedContent(String path) {
        if (!StringUtils.isEmpty(CmsXmlUtils.getXpathIndex(path))) {
            throw new IllegalArgumentException(
                    "Last xpath index is not allowed. addNestedContent() will add the nested "
                            + "Content Node to the bottom List of existing siblings. You cannot determine the position "
                            + "of the new Nested content node.");
        }

        I_CmsXmlSchemaType schemaType = content.getContentDefinition().getSchemaType(path);
        if (schemaType.isSimpleType()) {
            throw new IllegalArgumentException(
                    "The xpath node must be a complex schema type. Use addValue() instead. The xpath node is: "
                            + path);
        }

        // A node with maxOccurs 1 or less cannot get further siblings.
        if (schemaType.getMaxOccurs() <= 1) {
            throw new IllegalArgumentException(
                    "addNestedContent() makes only sense if maxOccurs of the xpath node is > 1. "
                            + "Please use createNestedContent() instead. The xpath node is: " + path);
        }

        List<I_CmsXmlContentValue> values = content.getValues(path, locale);

        //next free index after the existing siblings.
        String xpath = CmsXmlUtils.createXpath(path, values.size() + 1);
        createNestedContent(xpath);
        return xpath;
    }

    /**
     * add a value if maxOccurs is > 1.
     * The new value is added after the existing siblings.
     * if an index is the last xpath-part an IllegalArgumentException is thrown.
     * eg: <code>myNode/myParent[5]</code> does not make sense here.
     * for each addition the next free index is given.
     * 
     * 
     * 
     * For easier creation it is recommended to use.
     * <code>String nodeXpath = addValue("myNode/myParent");</code>
     * 
     * @param path - to create, without a last index
     * @param value 
     * @return the xpath of the created value
     */
    public String addValue(String path, String value) {
        if (!StringUtils.isEmpty(CmsXmlUtils.getXpathIndex(path))) {
            throw new IllegalArgumentException(
                    "Last xpath index is not allowed. addValue() will add the nested "
                            + "Content Node to the bottom List of existing siblings. You cannot determine the position "
                            + "of the new Nested content node.");
        }

        I_CmsXmlSchemaType schemaType = content.getContentDefinition().getSchemaType(path);
        if (!schemaType.isSimpleType()) {
            throw new IllegalArgumentException(
                    "The xpath node must be a simple schema type. Use addNestedContent() instead. The xpath node is: "
                            + path);
        }

        if (schemaType.getMaxOccurs() <= 1) {
            throw new IllegalArgumentException(
                    "addValue() makes only sense if maxOccurs of the xpath node is > 1. "
                            + "Please use setValue() instead. The xpath node is: " + path);
        }

        List<I_CmsXmlContentValue> values = content.getValues(path, locale);

        //next free index after the existing siblings.
        String xpath = CmsXmlUtils.createXpath(path, values.size() + 1);
        setValue(xpath, value);
        return xpath;
    }

    /**
     * get ALL parent XPaths.
     * first parent is the first in list.
     * @param path
     * @return a list of parent paths, root elemente will be the first.
     */
    public static List<String> getAllParentPaths(String path) {
        List<String> allParentPaths = new ArrayList<String>();
        String parentPath = CmsXmlUtils.createXpath(path, 1);
        // Each pass drops the last element and keeps the rest. "A/B/C" yields "A[1]/B[1]" and then
        // "A[1]", reversed to root first. The path itself is not included, and a single-element
        // path gives an empty list.
        while (CmsXmlUtils.isDeepXpath(parentPath)) {
            parentPath = CmsXmlUtils.removeLastXpathElement(parentPath);
            allParentPaths.add(parentPath);
        }
        Collections.reverse(allParentPaths);
        return allParentPaths;
    }

    /**
     * Remove all other Locales, which are not the
     * helper´s Locale.
     */
    public void removeOtherLocales() {
        List<Locale> availableLocales = content.getLocales();
        for (Locale availableLocale : availableLocales) {
            if (!availableLocale.equals(locale)) {
                try {
                    content.removeLocale(availableLocale);
                } catch (CmsXmlException e) {
                    // CmsXmlException is rethrown unchecked, as in removeLocale and addLocale.
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * 
     * Remove the Locale from the content,
     * if the locale is the actual Locale, it will be removed,
     * and directly added. So it is empty but present!
     * 
     * @param removeLocale locale to remove
     * 
     * @return true if the locale was removed, false if it does not exist
     */
    public boolean removeLocale(Locale removeLocale) {
        if (content.hasLocale(removeLocale)) {
            try {
                content.removeLocale(removeLocale);
                if (locale.equals(removeLocale)) {
                    // The helper's own locale is added back empty at once, so later calls using
                    // this.locale still find it. clear() relies on this.
                    content.addLocale(cmsObject, locale);
                }
            } catch (CmsXmlException e) {
                throw new IllegalStateException(e);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Add an empty locale to this content.
     * If the locale already exists nothing is done,
     * if not, the content is added empty to the structure.
     * @param addLocale to create/add.
     * @return true if the Locale was not existent and added,
     *  false if the Locale already existed.
     */
    public boolean addLocale(Locale addLocale) {
        if (content.hasLocale(addLocale)) {
            return false;
        }
        try {
            content.addLocale(cmsObject, addLocale);
        } catch (CmsXmlException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /**
     * Clear the XML Content of the helper's Locale.
     * The Locale stays present but empty.
     * 
     */
    public void clear() {
        removeLocale(locale);
    }

    /**
     *
     * Remove the last element of the path, if the last element is an addValue()-Path,
     * then I do not guarantee for success. It might remove the last element or something wrong.
     * <b>This Method is not stable, especially not for value-sequences.</b>
     * If you want to delete value-sequences use removeAllValues().
     * 
     * Remove an other index than the last one will never work.
     * 
     * 
     * @param path to delete
     * 
     * @return if the xPath was deleted, false if the xpath was not existent
     */
    public boolean removeValue(String path) {
        int index = getLastElementIndex(path);
        I_CmsXmlContentValue xmlElement = content.getValue(path, locale, index);
        // Returning false when nothing exists at the index is what ends the removeAllValues loop.
        if (xmlElement == null) {
            return false;
        }
        content.removeValue(path, locale, index);
        return true;
    }

    /**
     * removes all values of a path.
     *
     * Remove an other index than the last one will never work.
     * 
     * @param path to remove.
     * 
     * @return the number of removed values
     */
    public int removeAllValues(String path) {
        int count = 0;
        // Each call removes at most one value at the same index, taken from the path. The loop
        // stops the first time removeValue finds no value there, and the count is the number of
        // successful removals.
        while (removeValue(path)) {
            count++;

        }
        return count;
    }

    /**
     * Write all changes made on this content ( the hole content may not have changed)
     * to the file structure, so your content can be saved on the file.
     * This may be necessary to access it directly.
     *  
     * @throws CmsException if setting content fails
     */
    public void writeContent() throws CmsException {
        String decodedContent = content.toString();
        try {
            file.setContents(decodedContent.getBytes(getFileEncoding()));
        } catch (UnsupportedEncodingException e) {
            // An encoding named in the property that Java does not support is turned into a
            // CmsException that carries the file's root path.
            throw new CmsException(Messages.get().container(
                    Messages.ERR_INVALID_CONTENT_ENC_1,
                    file.getRootPath()), e);
        }
        // write file back to VFS
        file = cmsObject.writeFile(file);
        // unmarshal it again so that we use files from database, not from memory ...
        content = CmsXmlContentFactory.unmarshal(cmsObject, file);
    }

    /**
     * Write the content to the file and publish the content.
     * Parent folders of the content which are new will be published
     * too.
     * So it is directly visible on the website.
     * 
     * @throws CmsException - if publishing fails
     */
    public void publish() throws CmsException {
        // publish file
        writeContent();

        //publish the file.
        String filePath = cmsObject.getRequestContext().removeSiteRoot(file.getRootPath());
        //folder-publish list.
        List<String> folders = getFolders(CmsFolder.getParentFolder(filePath));
        // New parent folders are published one at a time, top to leaf, and only then the file.
        // Folders that are not new are left alone.
        for (String folder : folders) {
            CmsResource resource = cmsObject.readResource(folder);
            if (resource.getState().isNew()) {
                publishAndWait(resource);
            }
        }
        //publish the resource
        publishAndWait(file);
    }

    /**
     * Publish the resource and wait for publish completion.
     * 
     * @param resourceToPublish
     * @throws CmsException - if publishing fails
     */
    private void publishAndWait(CmsResource resourceToPublish) throws CmsException {
        //publish only the given resource
        List<CmsResource> directPublishResources = new ArrayList<CmsResource>();
        directPublishResources.add(resourceToPublish);

        //creates the publish list, an other way to publish a resource immediately.
        CmsPublishList publishList = OpenCms.getPublishManager().getPublishList(
                cmsObject,
                directPublishResources,
                false,
                false);

        //publish the file.
        OpenCms.getPublishManager().publishProject(
                cmsObject,
                new CmsShellReport(cmsObject.getRequestContext().getLocale()),
                publishList);
        // This blocks until the publish queue is idle, so the next publish or read in publish()
        // sees the finished result.
        OpenCms.getPublishManager().waitWhileRunning();
    }

    /**
     * Get the fileEncoding to save the content.
     * @return the file encoding, the default encoding if there is no contentEncoding-file-Property.
     */
    protected String getFileEncoding() {
        try {
            // With search set to true the property is also looked up on parent folders. When it is
            // not set, getValue returns the system default encoding.
            return cmsObject.readPropertyObject(file, CmsPropertyDefinition.PROPERTY_CONTENT_ENCODING, true).getValue(
                    OpenCms.getSystemInfo().getDefaultEncoding());
        } catch (CmsException e) {
            LOG.info(e.getMessage(), e);
            // A failed property read is only logged, and the content is then encoded with the
            // default encoding.
            return OpenCms.getSystemInfo().getDefaultEncoding();
        }
    }

    /**
     *
     * Read the last index in the xpath and return it zero based.
     * 
     * @param path to check.
     * @return the zero based last index, 0 if no index is found.
     */
    public static int getLastElementIndex(String path) {
        String lastXpathIndex = CmsXmlUtils.getXpathIndex(path);
        if (StringUtils.isEmpty(lastXpathIndex)) {
            //Default for top level xpaths.
            return 0;
        }
        //strip the surrounding brackets.
        String lastIndexInt = lastXpathIndex.substring(1, lastXpathIndex.length() - 1);
        try {
            return Integer.parseInt(lastIndexInt) - 1;//opencms using zeroBased index
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("The last Index in the xpath '" + path + "' is not a Number! ",
                    e);
        }
    }

    /**
     * get all folders from top to leaf.
     * @param resourcename the resource
     * @return list with all folders from top to leaf
     */
    private static List<String> getFolders(String resourcename) {
        List<String> folderToCreateQuietly = new ArrayList<String>();
        String currentFolder = resourcename;
        // The loop stops once the parent is empty or null, so the list holds resourcename and
        // every ancestor, which are then reversed to run top to leaf.
        while (StringUtils.isNotEmpty(currentFolder)) {
            folderToCreateQuietly.add(currentFolder);
            currentFolder = CmsFolder.getParentFolder(currentFolder);
        }
        //reverse the list
        Collections.reverse(folderToCreateQuietly);
        return folderToCreateQuietly;
    }
}
