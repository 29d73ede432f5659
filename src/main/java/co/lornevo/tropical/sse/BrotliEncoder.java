/*
 * Compresses everything written to it with brotli through the Foreign Function API and forwards
 * the compressed bytes to the wrapped stream. Writes are copied in CHUNK-sized pieces into a
 * native input buffer, whose pointer and length sit with the output cursors in a small native
 * block. compress drives BrotliEncoderCompressStream and drains output with
 * BrotliEncoderTakeOutput into a reusable array. Flush emits a brotli flush and then flushes the
 * stream beneath; close finishes the stream, closes the arena, which destroys the native instance,
 * and then closes the wrapped stream. The nested Lib binds the native functions once, on first
 * use.
 */
package co.lornevo.tropical.sse;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.util.Objects;

/**
 * Streaming brotli over the Encoder API of <code>libbrotlienc</code>.
 *
 * <p>One shared arena holds the instance and the buffers; closing it
 * destroys the instance.
 *
 * <p>Writes, flushes and close are synchronized.
 */
public final class BrotliEncoder extends OutputStream {

    /**
     * The system property that names the path of a <code>libbrotlienc</code>
     * to load instead of the bundled one.
     */
    public static final String LIBRARY = "co.lornevo.tropical.brotli.library";

    /**
     * Size of the native input buffer, of the Java output array and the most one take may return;
     * larger writes are fed in pieces.
     */
    private static final int CHUNK = 8192;

    private static final int MODE = 0;           // BROTLI_PARAM_MODE
    private static final int QUALITY = 1;
    private static final int LGWIN = 2;
    private static final int TEXT = 1;           // BROTLI_MODE_TEXT

    private static final int PROCESS = 0;        // BROTLI_OPERATION_PROCESS
    private static final int FLUSH = 1;          // BROTLI_OPERATION_FLUSH
    private static final int FINISH = 2;         // BROTLI_OPERATION_FINISH

    // offsets in cursors of avail_in, next_in, avail_out, next_out and the take size.
    private static final long AVAIL_IN = 0, NEXT_IN = 8,
                              AVAIL_OUT = 16, NEXT_OUT = 24, TAKE = 32;

    /**
     * Receives the compressed bytes; close closes it even when finishing fails.
     */
    private final OutputStream out;
    /**
     * Owns src and cursors and, once registered, the native instance; closing it frees all three.
     */
    private final Arena arena;
    private final MemorySegment state;
    private final MemorySegment src;
    private final MemorySegment cursors;
    /**
     * Zero-length segments at each cursor slot, handed to native code only as pointers into
     * cursors.
     */
    private final MemorySegment availInAt, nextInAt, availOutAt, nextOutAt, takeAt;
    /**
     * Reused by compress to carry each take from native memory to out; never filled past CHUNK
     * bytes.
     */
    private final byte[] bytes = new byte[CHUNK];

    /**
     * Set by the first close, so a second close returns at once and later writes and flushes
     * throw.
     */
    private boolean closed;

    /**
     * @param quality brotli's quality, 0 to 11.
     * @param lgwin   log2 of the window.
     */
    public BrotliEncoder(OutputStream out, int quality, int lgwin) throws IOException {
        this.out = out;
        // Shared rather than confined, so the arena may be closed from a thread other than the
        // constructing one.
        Arena arena = Arena.ofShared();
        try {
            MemorySegment state = Lib.createInstance();
            // On a NULL instance nothing is registered with the arena yet, so closing it in the
            // catch frees no instance.
            if (state.equals(MemorySegment.NULL)) {
                throw new IOException("brotli couldn't allocate an encoder.");
            }
            // registers the instance's destruction with the arena.
            state.reinterpret(arena, Lib::destroyInstance);
            this.state = state;
            // Parameters are set before any compress call; a rejected value makes setParameter
            // throw IOException, which the catch below rethrows after closing the arena.
            Lib.setParameter(this.state, MODE, TEXT);
            Lib.setParameter(this.state, QUALITY, quality);
            Lib.setParameter(this.state, LGWIN, lgwin);
            this.src = arena.allocate(CHUNK);
            // Five 8-byte slots aligned to 8, at offsets 0 to 32; the arena zero-fills them, so
            // avail_out starts and stays at 0.
            this.cursors = arena.allocate(40, 8);
            long base = cursors.address();
            this.availInAt = MemorySegment.ofAddress(base + AVAIL_IN);
            this.nextInAt = MemorySegment.ofAddress(base + NEXT_IN);
            this.availOutAt = MemorySegment.ofAddress(base + AVAIL_OUT);
            this.nextOutAt = MemorySegment.ofAddress(base + NEXT_OUT);
            this.takeAt = MemorySegment.ofAddress(base + TAKE);
            // next_in starts at src; every write points it there again.
            cursors.set(ValueLayout.JAVA_LONG, NEXT_IN, src.address());
        } catch (IOException | RuntimeException | Error e) {
            arena.close();
            throw e;
        }
        this.arena = arena;
    }

    /** The version of the brotli library in play. */
    public static String libraryVersion() {
        // Brotli packs the major version in the top byte and minor and patch in 12 bits each; for
        // example (1 << 24) | (1 << 12) | 1 gives "1.1.1".
        int v = Lib.VERSION;
        return (v >>> 24) + "." + ((v >>> 12) & 0xfff) + "." + (v & 0xfff);
    }

    @Override
    public void write(int b) throws IOException {
        // Routes through the array write, so it shares its locking and chunking.
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        // Bounds are checked before the open check, so bad indices throw IndexOutOfBoundsException
        // even on a closed encoder.
        Objects.checkFromIndexSize(off, len, b.length);
        ensureOpen();
        while (len > 0) {
            // 20000 bytes go in as pieces of 8192, 8192 and 3616.
            int take = Math.min(len, CHUNK);
            MemorySegment.copy(b, off, src, ValueLayout.JAVA_BYTE, 0, take);
            cursors.set(ValueLayout.JAVA_LONG, AVAIL_IN, take);
            // next_in is reset because the previous compress advanced it past the bytes brotli
            // consumed.
            cursors.set(ValueLayout.JAVA_LONG, NEXT_IN, src.address());
            // One call may consume only part of the piece, so compress repeats until avail_in
            // reaches 0, and only then is src overwritten with the next piece.
            do {
                compress(PROCESS);
            } while (cursors.get(ValueLayout.JAVA_LONG, AVAIL_IN) > 0);
            off += take;
            len -= take;
        }
    }

    @Override
    public synchronized void flush() throws IOException {
        ensureOpen();
        // FLUSH makes brotli emit its pending data, which compress forwards before out is flushed.
        compress(FLUSH);
        out.flush();
    }

    @Override
    public synchronized void close() throws IOException {
        if (closed) return;
        // Marked closed before finishing, so a failure below still leaves the encoder closed and a
        // second close does nothing.
        closed = true;
        // The wrapped stream closes last, after the arena, whether finishing succeeded or threw.
        try (OutputStream autoClose = out) {
            try {
                compress(FINISH);
                // isFinished confirms the FINISH operation completed and all its output was taken.
                if (!Lib.isFinished(state)) {
                    throw new IOException("brotli: the stream didn't end.");
                }
            } finally {
                arena.close(); // nothing dangles once the last take is forwarded.
            }
        }
    }

    private void ensureOpen() throws IOException {
        if (closed) throw new IOException("The encoder is closed.");
    }

    /** Run the current input through the instance and forward what it took
     *  back; stops once the instance has no more output. */
    private void compress(int op) throws IOException {
        // Each round calls CompressStream and then drains its output; it returns only once a call
        // leaves no output behind, so work left over after a drain gets another call.
        for (;;) {
            if (!Lib.compressStream(state, op, availInAt, nextInAt,
                                    availOutAt, nextOutAt)) {
                throw new IOException("brotli: the encoder failed.");
            }
            // set only when there is something to take; brotli never dereferences
            // next_out while avail_out stays 0.
            if (!Lib.hasMoreOutput(state)) return;
            do {
                // Caps the take at CHUNK so it fits bytes; TakeOutput writes the count it handed
                // over back into the same slot.
                cursors.set(ValueLayout.JAVA_LONG, TAKE, CHUNK);
                // The pointer is into brotli's own buffer and holds only until the next call on
                // the instance, so the bytes are copied out at once.
                long p = Lib.takeOutput(state, takeAt);
                int n = (int) cursors.get(ValueLayout.JAVA_LONG, TAKE);
                // Reads n bytes at absolute address p through MEMORY.
                MemorySegment.copy(Lib.MEMORY, ValueLayout.JAVA_BYTE, p, bytes, 0, n);
                out.write(bytes, 0, n);
            } while (Lib.hasMoreOutput(state));
        }
    }

    /**
     * Its static initializer binds the functions the first time the constructor or libraryVersion
     * touches the class; if that fails, the class stays unusable for the life of the JVM.
     */
    private static final class Lib {

        // the whole address space, so the bytes at a native pointer can be read;
        // kept here, never handed out.
        static final MemorySegment MEMORY =
            MemorySegment.NULL.reinterpret(Long.MAX_VALUE);

        static final MethodHandle CREATE_INSTANCE, DESTROY_INSTANCE, SET_PARAMETER,
            COMPRESS_STREAM, HAS_MORE_OUTPUT, IS_FINISHED, TAKE_OUTPUT;

        static final int VERSION;

        static {
            Linker nl = Linker.nativeLinker();
            // Loads the file named by the LIBRARY property or the bundled native; the last
            // argument names the artifact error messages tell the user to point the property at.
            SymbolLookup lib = NativeLibrary.load("libbrotlienc", LIBRARY,
                "a libbrotlienc, 1.0 or later");
            AddressLayout addr = ValueLayout.ADDRESS;
            ValueLayout.OfInt v = ValueLayout.JAVA_INT;
            CREATE_INSTANCE = nl.downcallHandle(
                lib.findOrThrow("BrotliEncoderCreateInstance"),
                FunctionDescriptor.of(addr, addr, addr, addr));
            DESTROY_INSTANCE = nl.downcallHandle(
                lib.findOrThrow("BrotliEncoderDestroyInstance"),
                FunctionDescriptor.ofVoid(addr));
            SET_PARAMETER = nl.downcallHandle(
                lib.findOrThrow("BrotliEncoderSetParameter"),
                FunctionDescriptor.of(v, addr, v, v));
            // Takes the state, the operation, pointers to avail_in, next_in, avail_out and
            // next_out, and a total_out pointer that compressStream passes as NULL.
            COMPRESS_STREAM = nl.downcallHandle(
                lib.findOrThrow("BrotliEncoderCompressStream"),
                FunctionDescriptor.of(v, addr, v, addr, addr, addr, addr, addr));
            // Marked critical for these short queries, which touch no Java heap memory.
            HAS_MORE_OUTPUT = nl.downcallHandle(
                lib.findOrThrow("BrotliEncoderHasMoreOutput"),
                FunctionDescriptor.of(v, addr),
                Linker.Option.critical(false));
            IS_FINISHED = nl.downcallHandle(
                lib.findOrThrow("BrotliEncoderIsFinished"),
                FunctionDescriptor.of(v, addr),
                Linker.Option.critical(false));
            TAKE_OUTPUT = nl.downcallHandle(
                lib.findOrThrow("BrotliEncoderTakeOutput"),
                FunctionDescriptor.of(addr, addr, addr),
                Linker.Option.critical(false));
            MethodHandle version = nl.downcallHandle(
                lib.findOrThrow("BrotliEncoderVersion"),
                FunctionDescriptor.of(v));
            try {
                VERSION = (int) version.invokeExact();
            } catch (Throwable t) {
                throw new IllegalStateException(t);
            }
            // The top byte is the major version, so any 0.x library is rejected here.
            if (VERSION >>> 24 < 1) {
                throw new IllegalStateException("libbrotlienc "
                                                + VERSION + " is older than 1.0.0, which the encoder needs.");
            }
        }

        static MemorySegment createInstance() {
            try {
                // Three NULLs select brotli's default allocator.
                return (MemorySegment) CREATE_INSTANCE.invokeExact(
                    MemorySegment.NULL, MemorySegment.NULL, MemorySegment.NULL);
            } catch (Throwable t) {
                throw new IllegalStateException(t);
            }
        }

        static void destroyInstance(MemorySegment state) {
            try {
                DESTROY_INSTANCE.invokeExact(state);
            } catch (Throwable t) {
                throw new IllegalStateException(t);
            }
        }

        static void setParameter(MemorySegment state, int param, int value)
                throws IOException {
            int ok;
            try {
                ok = (int) SET_PARAMETER.invokeExact(state, param, value);
            } catch (Throwable t) {
                throw new IllegalStateException(t);
            }
            // A 0 return means brotli rejected the parameter or value.
            if (ok == 0) {
                throw new IOException("brotli: parameter " + param
                    + " can't be " + value + ".");
            }
        }

        static boolean compressStream(MemorySegment state, int op, MemorySegment availIn,
                                      MemorySegment nextIn, MemorySegment availOut,
                                      MemorySegment nextOut) {
            try {
                // A 0 return is an encoder error, which compress turns into an IOException.
                return (int) COMPRESS_STREAM.invokeExact(state, op, availIn, nextIn,
                                                         availOut, nextOut, MemorySegment.NULL) != 0;
            } catch (Throwable t) {
                throw new IllegalStateException(t);
            }
        }

        static boolean hasMoreOutput(MemorySegment state) {
            try {
                return (int) HAS_MORE_OUTPUT.invokeExact(state) != 0;
            } catch (Throwable t) {
                throw new IllegalStateException(t);
            }
        }

        static boolean isFinished(MemorySegment state) {
            try {
                return (int) IS_FINISHED.invokeExact(state) != 0;
            } catch (Throwable t) {
                throw new IllegalStateException(t);
            }
        }

        static long takeOutput(MemorySegment state, MemorySegment size) {
            try {
                // Only the address is kept: the returned segment has zero length, and compress
                // reads it through MEMORY.
                return ((MemorySegment) TAKE_OUTPUT.invokeExact(state, size)).address();
            } catch (Throwable t) {
                throw new IllegalStateException(t);
            }
        }
    }
}
