/*
 * Checks EventStream. data splits a value into one data line per line. send and comment flush
 * unless the stream is held. A failed write closes the stream. await returns after another thread
 * closes it.
 */
package co.lornevo.tropical.sse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import org.junit.jupiter.api.Test;

class EventStreamTest {

    @Test
    void dataSplitsLinesAtEveryBreak() {
        // LF, CRLF and a lone CR each end a line, and the trailing break adds no empty line. An
        // empty value still gives one data line, with the name and a space.
        assertEquals("event: e\ndata: p a\ndata: p b\ndata: p c\ndata: p d\n",
            EventStream.data(EventStream.event("e"), "p", "a\nb\r\nc\rd\n").toString());
        assertEquals("event: e\ndata: p \n", EventStream.data(EventStream.event("e"), "p", "").toString());
    }

    @Test
    void sendFlushesUnlessHeld() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        EventStream stream = new EventStream(out);
        assertTrue(stream.send(EventStream.data(EventStream.event("e"), "p", "1")));
        assertEquals("event: e\ndata: p 1\n\n", out.toString());
        out.reset();

        // Holds nest: with two holds, the first release writes nothing and the second writes the
        // held comment. A release with no hold left throws.
        stream.hold();
        stream.hold();
        assertTrue(stream.comment());
        assertTrue(stream.release());
        assertEquals("", out.toString());
        assertTrue(stream.release());
        assertEquals(":\n\n", out.toString());
        assertThrows(IllegalStateException.class, stream::release);
    }

    @Test
    void aFailedWriteClosesTheStream() {
        EventStream stream = new EventStream(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("gone");
            }
        });
        // The write throws, so comment returns false and closes the stream, and a later comment
        // returns false too.
        assertFalse(stream.comment());
        assertFalse(stream.isOpen());
        assertFalse(stream.comment());
    }

    @Test
    void awaitReturnsOnceAnotherThreadCloses() {
        EventStream stream = new EventStream(new ByteArrayOutputStream());
        // A virtual thread closes the stream, and await returns only once that close has happened.
        Thread.ofVirtual().start(stream::close);
        stream.await();
        assertFalse(stream.isOpen());
    }
}
