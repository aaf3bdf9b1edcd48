/*
 * Copies every byte read through upstreamSource into a shared buffer that pipeSource drains, so
 * one consumer drives the upstream while another receives the same bytes. The buffer also serves
 * as the monitor: the upstream reader appends and calls notifyAll, and the pipe reader waits in
 * 200 ms steps until enough bytes are buffered or the upstream has ended. Once the closed flag is
 * set, the pipe returns whatever remains, which okio reports as -1 when the buffer is empty.
 */
package com.briridor.virtuososdk.proxy;

import okio.Source;
import okio.Timeout;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class that provides a pass through pipe from an upstream source to pipeSource.
 * The source is a 'tee' of the upstream source.
 */
public class PassThroughPipe {

    private final okio.Buffer buffer = new okio.Buffer();
    private final AtomicBoolean closed = new AtomicBoolean();
    private final Source upstream;
    private boolean sourceClosed = false;

    /**
     * @param upstream the source that is teed
     */
    public PassThroughPipe(Source upstream) {
        this.upstream = upstream;
    }

    /**
     * @return a new source that is a TEE of the upstream source
     */
    public final Source pipeSource() {
        return new Source() {
            @Override
            public void close() throws IOException {
                // Discards buffered bytes; the upstream side keeps appending to the buffer after
                // this.
                synchronized (buffer) {
                    buffer.clear();
                }
                sourceClosed = true;

            }

            @Override
            public long read(okio.Buffer sink, long byteCount) throws IOException {
                // Interruption while waiting is reported as end of stream by returning -1.
                if (sourceClosed)
                    throw new IllegalStateException("reading closed source");
                while (!closed.get()) {
                    synchronized (buffer) {
                        // request is true only when at least byteCount bytes are buffered, so
                        // asking for 8192 with 4000 buffered keeps waiting until upstream adds
                        // more or ends.
                        if (buffer.request(byteCount))
                            return buffer.read(sink, byteCount);
                        try {
                            buffer.wait(200);
                        } catch (InterruptedException e) {
                            return -1;
                        }
                    }
                }
                return buffer.read(sink, byteCount);
            }

            @Override
            public Timeout timeout() {
                return new Timeout();
            }
        };
    }

    public final Source upstreamSource() {
        return new Source() {
            @Override
            public void close() throws IOException {
                upstream.close();
                closed.set(true);
                synchronized (buffer) {
                    buffer.notifyAll();
                }
            }

            @Override
            public long read(okio.Buffer sink, long byteCount) throws IOException {
                final long read = upstream.read(sink, byteCount);
                if (read > 0) {
                    synchronized (buffer) {
                        // The new bytes sit at the end of sink, so a 1000-byte read into a sink
                        // now holding 5000 bytes copies offsets 4000 to 4999.
                        sink.copyTo(buffer, sink.size() - read, read);
                        buffer.notifyAll();
                    }
                } else {
                    // A non-positive result ends the pipe: waiting readers wake and then drain
                    // what is left in the buffer.
                    synchronized (buffer) {
                        buffer.notifyAll();
                    }
                    closed.set(true);

                }
                return read;
            }

            @Override
            public Timeout timeout() {
                return upstream.timeout();
            }
        };
    }
}
