/*
 * Counts the bytes that pass through the two overridden read methods in one running total and
 * throws UploadLimitExceededException once that total goes over the limit. A byte is counted only
 * after the wrapped stream has returned it, so the bytes that cross the limit are already consumed
 * when the exception is thrown.
 */
package self.research.ontology.owlEditor.upload;

import java.io.IOException;
import java.io.InputStream;

/**
 * Passes a stream through and throws {@link UploadLimitExceededException} as soon as more than
 * {@code limit} bytes have been read from it.
 */
public class LimitedInputStream extends InputStream {

    private final InputStream in;
    private final long limit;
    /**
     * Running total of bytes read so far; it is never reset.
     */
    private long count;

    public LimitedInputStream(InputStream in, long limit) {
        this.in = in;
        this.limit = limit;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        // -1 marks the end of the stream and is not counted.
        if (b >= 0) {
            count(1);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        // n is -1 at the end of the stream and 0 when len is 0; neither adds to the count.
        if (n > 0) {
            count(n);
        }
        return n;
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    private void count(int n) throws UploadLimitExceededException {
        count += n;
        // Strictly greater, so exactly limit bytes pass: with a limit of 10, the tenth byte passes
        // and the eleventh throws.
        if (count > limit) {
            throw new UploadLimitExceededException(
                    "Upload is larger than the allowed " + limit + " bytes", limit);
        }
    }
}
