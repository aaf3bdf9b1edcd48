package com.briridor.virtuososdk.proxy;

import i.a0;
import i.b0;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class that provides a pass through pipe from an upstream source to pipeSource.
 * The source is a 'tee' of the upstream source.
 */
public class PassThroughPipe {

    private final i.c_2 buffer = new i.c_2();
    private final AtomicBoolean closed = new AtomicBoolean();
    private final a0 upstream;
    private boolean sourceClosed = false;

    /**
     * @param upstream the source that is teed
     */
    public PassThroughPipe(a0 upstream) {
        this.upstream = upstream;
    }

    /**
     * @return a new source that is a TEE of the upstream source
     */
    public final a0 pipeSource() {
        return new a0() {
            @Override
            public void close() throws IOException {
                buffer.a();
                sourceClosed = true;

            }

            @Override
            public long read(i.c_2 sink, long byteCount) throws IOException {
                if (sourceClosed)
                    throw new IllegalStateException("reading closed source");
                // Polls in 200 ms steps until the upstream side ends or closes. Once closed, it
                // reads whatever remains without waiting.
                while (!closed.get()) {
                    synchronized (buffer) {
                        if (buffer.m0(byteCount))
                            return buffer.read(sink, byteCount);
                        try {
                            buffer.wait(200);
                        } catch (InterruptedException e) {
                            // An interrupt is reported to the reader as end of stream (-1).
                            return -1;
                        }
                    }
                }
                return buffer.read(sink, byteCount);
            }

            @Override
            public b0 timeout() {
                return new b0();
            }
        };
    }

    public final a0 upstreamSource() {
        return new a0() {
            @Override
            public void close() throws IOException {
                upstream.close();
                // Setting closed and notifying wakes a waiting pipe reader so it drains the buffer
                // and stops.
                closed.set(true);
                synchronized (buffer) {
                    buffer.notifyAll();
                }
            }

            @Override
            public long read(i.c_2 sink, long byteCount) throws IOException {
                final long read = upstream.read(sink, byteCount);
                if (read > 0) {
                    synchronized (buffer) {
                        // The copy and the notify happen under the lock the pipe reader waits on,
                        // so a woken reader sees the copied bytes.
                        sink.E(buffer, sink.E0() - read, read);
                        buffer.notifyAll();
                    }
                } else {
                    synchronized (buffer) {
                        buffer.notifyAll();
                    }
                    // A read of 0 or less ends the tee: waiters are woken and closed stops the
                    // pipe reader's waiting loop.
                    closed.set(true);

                }
                return read;
            }

            @Override
            public b0 timeout() {
                return upstream.timeout();
            }
        };
    }
}
