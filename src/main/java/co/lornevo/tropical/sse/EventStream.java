package co.lornevo.tropical.sse;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One SSE stream, written to by whoever has something to say.
 *
 * <p>A send that fails closes the stream.
 */
public final class EventStream {

    /**
     * Copying size for moving a StringBuilder into the writer without building a String.
     */
    private static final int CHUNK = 4096;

    private final Writer writer;

    /** The underlying stream, closed directly when closing
     *  <code>writer</code> fails. */
    private final OutputStream out;
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Counted down once, on close. isOpen and await read it without taking the lock.
     */
    private final CountDownLatch closed = new CountDownLatch(1);
    private final char[] chunk = new char[CHUNK];

    private boolean open = true;

    /** Outstanding holds, and whether to flush once they are gone. */
    private int holds;
    private boolean unflushed;

    /** A stream writing straight onto <code>out</code>. */
    public EventStream(OutputStream out) {
        this(out, out);
    }

    /** A stream writing through <code>body</code>, with <code>out</code>
     *  the stream beneath it. */
    public EventStream(OutputStream out, OutputStream body) {
        this.out = out;
        // The writer encodes in a buffer, so nothing reaches body until a flush.
        this.writer = new OutputStreamWriter(body, StandardCharsets.UTF_8);
    }

    /**
     * Begin an event with the given <code>name</code>.
     *
     * @see #data(StringBuilder, String, String)
     */
    public static StringBuilder event(String name) {
        return event(name, 256);
    }

    /**
     * Like {@link #event(String)}, sized for a <code>size</code> payload.
     */
    public static StringBuilder event(String name, int size) {
        return new StringBuilder(size).append("event: ").append(name).append('\n');
    }

    /**
     * Append <code>payload</code> to <code>event</code> as data lines, one
     * per line of the payload, each starting with <code>prefix</code> and a
     * space.
     *
     * <p>A line ends at <code>\n</code>, <code>\r</code> or
     * <code>\r\n</code>; an empty payload still gives one line.
     */
    public static StringBuilder data(
            StringBuilder event, String prefix,
            String payload) {
        int len = payload.length(), start = 0;
        for (int i = 0; i < len; i++) {
            char c = payload.charAt(i);
            if (c == '\n' || c == '\r') {
                line(event, prefix, payload, start, i);
                // \r\n counts as one break, e.g. "a\r\nb" gives lines "a" and "b" with no empty
                // line between.
                if (c == '\r' && i + 1 < len && payload.charAt(i + 1) == '\n') i++;
                start = i + 1;
            }
        }
        // A trailing break adds no empty line ("a\n" gives one line), while "" still gives one.
        if (start < len || len == 0) {
            line(event, prefix, payload, start, len);
        }
        return event;
    }

    private static void line(StringBuilder event, String prefix, String payload,
                             int from, int to) {
        // E.g. prefix "x" and line "hi" give "data: x hi\n".
        event.append("data: ").append(prefix).append(' ').append(payload, from, to).append('\n');
    }

    /**
     * Finish <code>event</code> with the blank line that dispatches it, and
     * send it.
     *
     * @return false once the stream has closed for good.
     */
    public boolean send(StringBuilder event) {
        // Appended before the open check, so the builder is finished even when false comes back.
        // Sending it again adds another blank line.
        event.append('\n');
        lock.lock();
        try {
            if (!open) return false;
            try {
                // copy to the writer in chunks through the reusable buffer.
                int len = event.length();
                // E.g. 10000 chars are written as 4096, 4096 and 1808.
                for (int at = 0; at < len; at += CHUNK) {
                    int n = Math.min(CHUNK, len - at);
                    event.getChars(at, at + n, chunk, 0);
                    writer.write(chunk, 0, n);
                }
                // While held, the flush is deferred to the last release.
                if (holds > 0) unflushed = true; else writer.flush();
                return true;
            } catch (IOException e) {
                // A failed write closes the stream, so every later send returns false.
                closeLocked();
                return false;
            }
        } finally {
            lock.unlock();
        }
    }

    /** Defer the flush of every {@link #send(StringBuilder)} until a
     *  matching {@link #release()}. */
    public void hold() {
        lock.lock();
        try {
            holds++;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Release a hold, flushing what the sends left once the last is gone.
     *
     * @return false once the stream has closed, whether just now or
     *         before.
     */
    public boolean release() {
        lock.lock();
        try {
            // Throws even on a closed stream. holds drops before the open check so the count stays
            // balanced after close.
            if (holds == 0) throw new IllegalStateException("Released more often than held.");
            holds--;
            if (!open) return false;
            if (holds == 0 && unflushed) {
                unflushed = false;
                try {
                    writer.flush();
                } catch (IOException e) {
                    closeLocked();
                    return false;
                }
            }
            return true;
        } finally {
            lock.unlock();
        }
    }

    /** Send a comment, which the client ignores; keeps the connection busy. */
    public boolean comment() {
        // send adds the second '\n', giving ":\n\n".
        return send(new StringBuilder(":\n"));
    }

    public boolean isOpen() {
        return closed.getCount() > 0;
    }

    /**
     * Close the stream.
     */
    public void close() {
        lock.lock();
        try {
            closeLocked();
        } finally {
            lock.unlock();
        }
    }

    private void closeLocked() {
        if (!open) return;
        open = false;
        try {
            // Closing the writer flushes and closes body. If that fails, out is closed directly.
            writer.close();
        } catch (IOException e) {
            try {
                out.close();
            } catch (IOException ignore) {
            }
        } finally {
            // In finally, so waiters wake however the close ends.
            closed.countDown();
        }
    }

    /** Wait until the stream closes for any reason, closing it on this
     *  thread's interruption. */
    public void await() {
        try {
            closed.await();
        } catch (InterruptedException e) {
            // Closes the stream, then restores the interrupt flag for the caller.
            close();
            Thread.currentThread().interrupt();
        }
    }
}
