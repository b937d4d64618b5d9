/*
 * Backs the response proxy. Both getOutputStream and getWriter end in one MockServletOutputStream
 * over the caller's OutputStream. The encoding starts as the platform file encoding.
 */
package at.talvitor.opencms.testing.servlet.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;

import org.apache.commons.lang.SystemUtils;

public class ResponseStub {
    private ServletOutputStream servletOutputStream;
    private String characterEncoding = SystemUtils.FILE_ENCODING;
    private PrintWriter writer;

    public ResponseStub(OutputStream outputStream) {
        this.servletOutputStream = new MockServletOutputStream(this, outputStream);
    }

    public ServletOutputStream getOutputStream() throws IOException {
        return servletOutputStream;
    }

    public PrintWriter getWriter() throws UnsupportedEncodingException, IllegalStateException, IOException {
        // The writer is created once, with the encoding current at its first call. A later
        // setCharacterEncoding affects print on the output stream but not this writer.
        if (writer == null) {
            writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()));
        }
        return writer;
    }

    public String getCharacterEncoding() {
        return characterEncoding;
    }

    public void setCharacterEncoding(String charset) {
        this.characterEncoding = charset;
    }
}
