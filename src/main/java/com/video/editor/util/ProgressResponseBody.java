/*
 * Wraps another body: type and length pass straight through, and source() hands out one forwarding
 * source that counts bytes and calls the listener on every read.
 */
package com.video.editor.util;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * A response body that tells its listener how much of it has been read.
 */
public class ProgressResponseBody extends ResponseBody {

    public interface ProgressListener {
        void onProgress(long bytesRead, long contentLength, boolean done);
    }

    private final ResponseBody body;
    private final ProgressListener listener;
    /**
     * Made on the first source() call and returned on each call after, so the count runs across
     * all reads.
     */
    private BufferedSource source;

    public ProgressResponseBody(ResponseBody body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (source == null) {
            source = Okio.buffer(new ForwardingSource(body.source()) {
                private long bytesRead;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long read = super.read(sink, byteCount);
                    // A read of -1 marks the end: it adds nothing and sets done to true.
                    bytesRead += read == -1 ? 0 : read;
                    // Runs on the reading thread; contentLength is -1 when the length is unknown.
                    listener.onProgress(bytesRead, body.contentLength(), read == -1);
                    return read;
                }
            });
        }
        return source;
    }
}
