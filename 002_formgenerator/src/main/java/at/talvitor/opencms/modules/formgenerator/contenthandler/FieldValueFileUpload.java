/*
 * Wraps an uploaded file item. Both its key and its text are the bare file name, and EMPTY stands
 * for no upload with key "".
 */
package at.talvitor.opencms.modules.formgenerator.contenthandler;

import at.talvitor.opencms.modules.formgenerator.FieldValueInterface;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FilenameUtils;

public class FieldValueFileUpload implements FieldValueInterface {

    public static final FieldValueFileUpload EMPTY = new FieldValueFileUpload(null);

    private final String key;
    private final String text;
    private final FileItem fileItem;

    public FieldValueFileUpload(FileItem fileItem) {
        this.fileItem = fileItem;
        if (fileItem == null) {
            key = "";
        } else {
            // getName strips any directory part a client sends with the name, e.g.
            // "C:\docs\cv.pdf" becomes "cv.pdf".
            key = FilenameUtils.getName(fileItem.getName());
        }
        text = key;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getText() {
        return text;
    }

    /**
     * @return the fileItem
     */
    public FileItem getFileItem() {
        return fileItem;
    }

    @Override
    public String toString() {
        // text is null only when the item reports no name; toString then prints "".
        if (text == null) {
            return "";
        }
        return text;
    }

}
