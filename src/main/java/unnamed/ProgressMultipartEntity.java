/*
 * Wraps a multipart HTTP entity so that writing it reports progress. writeTo passes the output
 * stream through ProgressOutputStream, which forwards each write to the real stream and then calls
 * the listener with the running byte total. The total counts the whole serialized entity,
 * boundaries and part headers included, and restarts at zero on each writeTo call.
 */
package unnamed;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public final class ProgressMultipartEntity extends MultipartEntity {
    public final ProgressListener progressListener;

    public interface ProgressListener {
        void onProgress(long bytesWritten);
    }

    public ProgressMultipartEntity(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public final void writeTo(OutputStream outstream) throws IOException {
        super.writeTo(new ProgressOutputStream(outstream, this.progressListener));
    }

    public static final class ProgressOutputStream extends FilterOutputStream {
        public final ProgressListener listener;
        public long bytesWritten;

        public ProgressOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            this.listener = listener;
            this.bytesWritten = 0L;
        }

        @Override
        public final void write(byte[] buffer, int offset, int length) throws IOException {
            this.out.write(buffer, offset, length);
            this.bytesWritten += length;
            if (listener != null) {
                listener.onProgress(bytesWritten);
            }
        }

        @Override
        public final void write(int oneByte) throws IOException {
            this.out.write(oneByte);
            this.bytesWritten++;
            if (listener != null) {
                listener.onProgress(bytesWritten);
            }
        }
    }
}
