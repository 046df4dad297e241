package com.telralix.analytics.internal.filter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Wraps the {@link HttpServletResponse} so that we can capture the number of bytes written into the response buffer.
 * Overrides the {@link HttpServletResponse#getOutputStream()} and {@link HttpServletResponse#getWriter()} methods so
 * that writes to the buffer go through the {@link #countingStream} counter.
 */
public class CountingHttpServletResponseWrapper
        extends HttpServletResponseWrapper {
    /**
     * The amount of overhead for each HTTP header line (colon and space, plus CR and LF)
     */
    private static final int HEADER_OVERHEAD_BYTES = 2 /*:,\s*/ + 2 /*\r,\n*/;

    /**
     * The amount to finalize the header section (an additional CR LF)
     */
    private static final int HEADER_SECTION_ENDLINE_BYTES = 2;

    /**
     * The underlying stream wrapper that counts the number of bytes written to the response buffer.
     */
    private CountingServletOutputStream countingStream;

    /**
     * If the user requests the writer instead of the stream.
     */
    private PrintWriter writer;

    /**
     * Creates a wrapper around the given response.
     *
     * @param httpResponse Response parameter.
     */
    public CountingHttpServletResponseWrapper(final HttpServletResponse httpResponse) {
        super(httpResponse);
    }

    @Override
    public ServletOutputStream getOutputStream()
            throws IOException {
        // The counting stream is created lazily and only once, so every write is counted through
        // the same instance.
        if (this.countingStream == null) {
            this.countingStream = new CountingServletOutputStream(super.getOutputStream());
        }

        return this.countingStream;
    }

    @Override
    public PrintWriter getWriter()
            throws IOException {
        if (this.writer == null) {
            final String characterEncoding = getCharacterEncoding();
            // The writer wraps the counting stream, so characters written are counted as the bytes
            // they encode to.
            final ServletOutputStream outputStream = getOutputStream();

            // Without a character encoding, the writer falls back to the platform default charset.
            this.writer = ((characterEncoding != null) ? new PrintWriter(new OutputStreamWriter(outputStream, characterEncoding)) : new PrintWriter(outputStream));
        }
        return this.writer;
    }

    @Override
    public void flushBuffer()
            throws IOException {
        // flush *either* the writer or the output stream, never both
        if (this.writer != null) {
            // The writer has its own buffer, so flushing it pushes its pending bytes through the
            // counting stream.
            this.writer.flush();
        } else if (this.countingStream != null) {
            this.countingStream.flush();
        }
    }

    /**
     * Returns the number of bytes written to the underlying buffer.
     *
     * @return The number of bytes written to the buffer (and hence, to the HTTP response).
     */
    private int getBodySize() {
        // If neither the stream nor the writer was ever used, the body size is 0.
        int byteCount = 0;
        if (this.countingStream != null) {
            byteCount = this.countingStream.getByteCount();
        }
        return byteCount;
    }

    /**
     * Returns the full response size, including the status, headers, and body.
     *
     * @return The total size, in bytes, for the full response (status, headers, and body).
     */
    public int calculateFullHttpResponseSize() {
        int bodySize = getBodySize();
        int headersSize = 0;

        // build headers section
        for (String name : getHeaderNames()) {
            for (String value : getHeaders(name)) {
                // Each header value counts as a separate line, for example "Content-Type:
                // text/html" is 12 + 9 + 4 = 25 bytes. Lengths are in chars, not encoded bytes.
                headersSize += name.length() + value.length() + HEADER_OVERHEAD_BYTES;
            }
        }
        headersSize += HEADER_SECTION_ENDLINE_BYTES;

        // "HTTP/1.1 200 \r\n" has 15 chars. Headers the container adds later, and transfer
        // framing, are not counted.
        String statusLine = "HTTP/1.1 " + getStatus() + " " + "\r\n"; // approximate status line without a reason phrase
        int statusLineSize = statusLine.length();

        return bodySize + headersSize + statusLineSize;
    }
}
