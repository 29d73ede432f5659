/*
 * Round-trips a payload through BrotliEncoder and ZstdEncoder using the Brotli and zstd-jni
 * decoders. It flushes half way to check that output already decodes that far. It also checks
 * zstd's error text and an EventStream writing through an encoder. Last, it checks that
 * NativeLibrary loads from a system property, or without it from the bundled library, and fails
 * naming the property when the path is missing.
 */
package co.lornevo.tropical.sse;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.luben.zstd.ZstdInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import org.brotli.dec.BrotliInputStream;
import org.junit.jupiter.api.Test;

class EncoderTest {

    /**
     * Wraps a compressed stream in a decompressing one, so each decoder's input stream constructor
     * fits as a method reference.
     */
    private interface Decoder {
        InputStream over(InputStream in) throws IOException;
    }

    /** Lines of random numbers: compressible, but not trivially. */
    private static byte[] payload() {
        // A fixed seed makes the payload the same on every run.
        Random random = new Random(7);
        StringBuilder sb = new StringBuilder();
        while (sb.length() < 20000) sb.append(random.nextInt(100000)).append('\n');
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** Decodes what <code>out</code> holds, then <code>end</code>, as far as <code>expected</code> goes. */
    private static InputStream decodes(Decoder decoder, ByteArrayOutputStream out, byte[] end, byte[] expected)
            throws IOException {
        // Decodes a snapshot of out taken now, so bytes written later aren't seen. readFully
        // demands exactly expected.length bytes. The stream comes back so a caller can check that
        // it ends there.
        InputStream in = decoder.over(new SequenceInputStream(
            new ByteArrayInputStream(out.toByteArray()), new ByteArrayInputStream(end)));
        byte[] bytes = new byte[expected.length];
        new DataInputStream(in).readFully(bytes);
        assertArrayEquals(expected, bytes);
        return in;
    }

    /**
     * Writes past a chunk, flushes half way, checks the flushed output decodes that far, then all.
     * <code>end</code> completes the flushed output for a decoder that won't read a cut stream.
     */
    private static void roundTrips(ByteArrayOutputStream out, OutputStream encoder, Decoder decoder,
                                   byte[] end) throws IOException {
        byte[] payload = payload();
        int half = payload.length / 2;
        encoder.write(payload, 0, half);
        encoder.flush();
        decodes(decoder, out, end, Arrays.copyOf(payload, half));
        encoder.write(payload, half, payload.length - half);
        encoder.close();
        // After close the full output decodes without any completing bytes and ends right after
        // the payload. Writing after close must fail.
        assertEquals(-1, decodes(decoder, out, new byte[0], payload).read());
        assertThrows(IOException.class, () -> encoder.write(1));
    }

    @Test
    void brotliRoundTrips() throws IOException {
        // The native library reports a version of the form 1.x.y.
        assertTrue(BrotliEncoder.libraryVersion().matches("1\\.\\d+\\.\\d+"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A flush ends on a byte boundary, so an empty last meta-block (0x03) completes the stream.
        roundTrips(out, new BrotliEncoder(out, 5, 22), BrotliInputStream::new, new byte[] {3});
    }

    @Test
    void zstdRoundTrips() throws IOException {
        assertTrue(ZstdEncoder.libraryVersion().matches("1\\.\\d+\\.\\d+"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZstdEncoder encoder = new ZstdEncoder(out, 3, 0, 0, 0);
        // While open the encoder holds more than 16384 bytes of native memory; after close it
        // reports 0.
        assertTrue(encoder.nativeSize() > 16384);
        roundTrips(out, encoder, ZstdInputStream::new, new byte[0]);
        assertEquals(0, encoder.nativeSize());
    }

    @Test
    void zstdNamesTheParameterItRejects() {
        // A value of 5 in the first parameter after the level is rejected at construction. The
        // message is zstd's own error text after a "zstd: " prefix.
        IOException e = assertThrows(IOException.class,
            () -> new ZstdEncoder(new ByteArrayOutputStream(), 3, 5, 0, 0));
        assertEquals("zstd: Parameter is out of bound", e.getMessage());
    }

    @Test
    void eventsGoThroughAnEncoder() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Stream and encoder share out. The single event decodes to its plain SSE text, with the
        // blank line that ends an event, and nothing after it.
        EventStream stream = new EventStream(out, new ZstdEncoder(out, 3, 0, 0, 0));
        assertTrue(stream.send(EventStream.data(EventStream.event("tick"), "n", "1")));
        stream.close();
        byte[] event = "event: tick\ndata: n 1\n\n".getBytes(StandardCharsets.UTF_8);
        assertEquals(-1, decodes(ZstdInputStream::new, out, new byte[0], event).read());
    }

    @Test
    void loadsFromThePropertyElseTheBundledLibrary() throws Exception {
        String property = "co.lornevo.tropical.test.library";
        assertTrue(NativeLibrary.load("libzstd", property, "libzstd").find("ZSTD_versionNumber").isPresent());
        // Picks the bundled directory from os.arch, taking any architecture but amd64 as aarch64.
        String dir = System.getProperty("os.arch").equals("amd64") ? "linux-x86_64" : "linux-aarch64";
        Path bundled = Path.of(getClass().getResource("/co/lornevo/tropical/native/" + dir + "/libzstd.so").toURI());
        try {
            System.setProperty(property, bundled.toString());
            assertTrue(NativeLibrary.load("libzstd", property, "libzstd").find("ZSTD_versionNumber").isPresent());
            System.setProperty(property, bundled.resolveSibling("missing.so").toString());
            IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> NativeLibrary.load("libzstd", property, "libzstd"));
            assertTrue(e.getMessage().contains(property));
        } finally {
            System.clearProperty(property);
        }
    }
}
