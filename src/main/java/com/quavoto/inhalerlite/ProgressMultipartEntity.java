/*
 * Streams a multipart HTTP entity through a counting wrapper so that a listener learns how many
 * bytes have been written so far. writeTo wraps the destination stream anew on each call, so every
 * write of the entity starts counting from zero.
 */
package com.quavoto.inhalerlite;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public class ProgressMultipartEntity extends MultipartEntity {
    private final ProgressListener listener;

    public ProgressMultipartEntity(final ProgressListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void writeTo(final OutputStream outputStream) throws IOException {
        super.writeTo(new CountingOutputStream(outputStream, listener));
    }

    public static interface ProgressListener {
        void onProgress(long transferred);
    }

    public static class CountingOutputStream extends FilterOutputStream {
        private final ProgressListener listener;
        private long transferred;

        public CountingOutputStream(final OutputStream out,
                final ProgressListener listener) {
            super(out);
            this.listener = listener;
            this.transferred = 0;
        }

        /**
         * Overridden because FilterOutputStream's own version writes byte by byte through
         * write(int), which would report once per byte. The count rises only after the wrapped
         * write returns, so a throwing write is not reported. The listener gets running totals:
         * writes of 100 then 50 bytes report 100 then 150.
         */
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            this.transferred += len;
            this.listener.onProgress(this.transferred);
        }

        public void write(final int b) throws IOException {
            out.write(b);
            this.transferred++;
            this.listener.onProgress(this.transferred);
        }
    }

}
