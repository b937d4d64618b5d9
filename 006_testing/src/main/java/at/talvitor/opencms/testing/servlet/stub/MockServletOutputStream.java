/*
 * Servlet output stream that encodes printed strings with the owning ResponseStub's current
 * character encoding and passes every byte on to the wrapped OutputStream.
 */
package at.talvitor.opencms.testing.servlet.stub;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

public class MockServletOutputStream extends ServletOutputStream {
    private ResponseStub responseStub;
    private OutputStream outputStream;

    public MockServletOutputStream(ResponseStub responseStub, OutputStream outputStream) {
        this.responseStub = responseStub;
        this.outputStream = outputStream;
    }

    /**
     * Returns the original OutputStream given to the object.
     * 
     * @return the OutputStream object given as paramter for the stub.
     */
    public OutputStream getOriginalOutputStream() {
        return outputStream;
    }

    @Override
    public void print(String s) throws IOException {
        // A null string writes nothing instead of throwing.
        if (s == null) {
            return;
        }
        // The encoding is read on each call, so calling setCharacterEncoding on the stub changes
        // how later prints are encoded.
        byte[] bytes = s.getBytes(responseStub.getCharacterEncoding());
        write(bytes);
    }

    @Override
    public void write(int b) throws IOException {
        // The inherited write(byte[]) goes through here one byte at a time, so all output reaches
        // the wrapped stream via this method.
        outputStream.write(b);
    }
}
