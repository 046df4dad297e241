package com.telralix.analytics.internal.filter;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * Wraps a {@link ServletOutputStream} and counts the bytes written through it.
 */
public class CountingServletOutputStream
        extends ServletOutputStream {
    /**
     * The stream the bytes are written to.
     */
    private final ServletOutputStream delegate;

    /**
     * The number of bytes written so far.
     */
    private int byteCount;

    public CountingServletOutputStream(final ServletOutputStream delegate) {
        this.delegate = delegate;
    }

    @Override
    public void write(final int b)
            throws IOException {
        delegate.write(b);
        // Counted after the delegate returns, so a write that throws is not counted.
        byteCount++;
    }

    @Override
    public void write(final byte[] b, final int off, final int len)
            throws IOException {
        delegate.write(b, off, len);
        // len is added as passed; the range itself is checked only by the delegate.
        byteCount += len;
    }

    @Override
    public void flush()
            throws IOException {
        delegate.flush();
    }

    @Override
    public void close()
            throws IOException {
        delegate.close();
    }

    @Override
    public boolean isReady() {
        return delegate.isReady();
    }

    @Override
    public void setWriteListener(final WriteListener writeListener) {
        delegate.setWriteListener(writeListener);
    }

    /**
     * Returns the number of bytes written through this stream.
     *
     * @return The number of bytes written.
     */
    public int getByteCount() {
        return byteCount;
    }
}
