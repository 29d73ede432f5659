package co.lornevo.tropical.sse;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.StructLayout;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.VarHandle;
import java.util.Objects;

/**
 * Compresses an {@link OutputStream} into a standard zstd frame, in a native
 * zstd context it holds open across the whole stream.
 *
 * <p>The native side only exists for the lifetime of the encoder: {@link #close()}
 * finishes the frame and returns every native byte, and any failure part-way
 * through building the context does the same.
 */
public final class ZstdEncoder extends OutputStream {

  /** Optional explicit path to the zstd library to load instead of the bundled one. */
  public static final String LIBRARY = "co.lornevo.tropical.zstd.library";

  /** Bytes handed over to native code at a time. */
  private static final int CHUNK = 8 * 1024;

  // libzstd's compression parameter keys, which its stable API pins down.
  private static final int COMPRESSION_LEVEL = 100;
  private static final int WINDOW_LOG = 101;
  private static final int HASH_LOG = 102;
  private static final int CHAIN_LOG = 103;

  // ZSTD_EndDirective
  private static final int CONTINUE = 0;
  private static final int FLUSH = 1;
  private static final int END = 2;

  private final OutputStream out;

  /**
   * Owns the compression context and the four native blocks around each call.
   * Shared, so any thread may use or close the encoder; the encoder's lock serialises access.
   */
  private final Arena arena;

  /** The compression context; freed when {@link #arena} closes. */
  private final MemorySegment cctx;

  /** Caller bytes staged for compression. */
  private final MemorySegment src;

  /** Compressed bytes staged for the copy onto {@link #out}. */
  private final MemorySegment dst;

  /** `ZSTD_inBuffer` and `ZSTD_outBuffer`, handed to the library as is. */
  private final MemorySegment input;
  private final MemorySegment output;

  /** The two segments as raw pointers, which is all the library reads. */
  private final MemorySegment inputAt;
  private final MemorySegment outputAt;

  /** Heap copy of each compressed chunk for {@link #out}; reusing it is safe since every use runs under the lock. */
  private final byte[] bytes = new byte[CHUNK];

  private boolean closed;


  /**
   * @param level      the compression level
   * @param windowLog  `0` for the level's own
   * @param hashLog    `0` for the level's own
   * @param chainLog   `0` for the level's own
   */
  public ZstdEncoder(OutputStream out, int level, int windowLog, int hashLog, int chainLog)
      throws IOException {
    this.out = out;
    var arena = Arena.ofShared();

    try {
      var cctx = Lib.createCCtx();
      // A NULL context registered nothing with the arena, so the catch closes an empty arena.
      if (cctx.equals(MemorySegment.NULL)) {
        throw new IOException("zstd couldn't allocate a compression context.");
      }

      // Registers the free with the arena.
      cctx.reinterpret(arena, Lib::freeCCtx);
      // From here on, a failure closes the arena in the catch below, and that also frees the
      // context.
      this.cctx = cctx;

      Lib.setParameter(this.cctx, COMPRESSION_LEVEL, level);
      Lib.setParameter(this.cctx, WINDOW_LOG, windowLog);
      Lib.setParameter(this.cctx, HASH_LOG, hashLog);
      Lib.setParameter(this.cctx, CHAIN_LOG, chainLog);

      src = arena.allocate(CHUNK);
      dst = arena.allocate(CHUNK);
      input = arena.allocate(Lib.BUFFER);
      output = arena.allocate(Lib.BUFFER);

      Lib.PTR.set(input, 0, src);
      Lib.PTR.set(output, 0, dst);
      // `ZSTD_outBuffer.size` doesn't change per call, so set it here and never again.
      Lib.SIZE.set(output, 0, CHUNK);

      inputAt = MemorySegment.ofAddress(input.address());
      outputAt = MemorySegment.ofAddress(output.address());
    } catch (IOException | RuntimeException | Error e) {
      // Nothing else would close the arena, so free whatever was allocated before the failure.
      arena.close();
      throw e;
    }

    this.arena = arena;
  }


  /** The linked libzstd version, as `1.5.7` rather than the library's `10507`. */
  public static String libraryVersion() {
    var v = Lib.VERSION;
    // With 10507 this gives 10507 / 10000 = 1, (10507 / 100) % 100 = 5 and 10507 % 100 = 7, so
    // "1.5.7"; each part after the first must stay below 100.
    return (v / 10_000) + "." + ((v / 100) % 100) + "." + (v % 100);
  }


  @Override
  public void write(int b) throws IOException {
    // Allocates one array for each byte written.
    write(new byte[]{ (byte) b }, 0, 1);
  }

  @Override
  public synchronized void write(byte[] buf, int off, int len) throws IOException {
    // Checked before ensureOpen. A len of zero skips the loop, so nothing reaches the library.
    Objects.checkFromIndexSize(off, len, buf.length);
    ensureOpen();

    while (len > 0) {
      // Never more than CHUNK, so the chunk always fits in src.
      var chunk = Math.min(len, CHUNK);

      // Copy onto native memory the library can read.
      MemorySegment.copy(buf, off, src, ValueLayout.JAVA_BYTE, 0, chunk);
      Lib.SIZE.set(input, 0, chunk);
      Lib.POS.set(input, 0, 0);

      // The library may not consume everything it was given and says so through POS, so keep
      // going until it has.
      do {
        compress(CONTINUE);
      } while ((long) Lib.POS.get(input, 0) < chunk);

      off += chunk;
      len -= chunk;
    }
  }

  /** Writes everything compressed so far to {@link #out}, then flushes it. */
  @Override
  public synchronized void flush() throws IOException {
    ensureOpen();
    // Pushes the library's buffered output into out before out is flushed, and not after.
    drain(FLUSH);
    out.flush();
  }

  @Override
  public synchronized void close() throws IOException {
    if (closed) {
      return;
    }

    // Set before draining, so a close that fails part-way is never retried against a freed arena.
    closed = true;

    // Order on close: end the frame, then free native memory, then close out. If draining throws,
    // the finally still frees the arena and try-with-resources still closes out.
    try (var autoClose = out) {
      try {
        drain(END);
      } finally {
        arena.close();
      }
    }
  }


  public synchronized long nativeSize() {
    // Compression context plus src and dst (16384 bytes) plus the two buffer structs, which are 24
    // bytes each where addresses take 8 bytes.
    return closed ? 0 : Lib.sizeofCCtx(cctx) + 2 * CHUNK + 2 * Lib.BUFFER.byteSize();
  }


  private void ensureOpen() throws IOException {
    if (closed) {
      throw new IOException("The encoder is closed.");
    }
  }

  /**
   * Has the library flush or end the frame, repeating until it reports nothing left to write.
   */
  private void drain(int op) throws IOException {
    // Empty input: only what the library already holds gets written.
    Lib.SIZE.set(input, 0, 0);
    Lib.POS.set(input, 0, 0);

    long remaining;
    do {
      // A nonzero result means the library still holds data that didn't fit in dst's CHUNK bytes,
      // so each pass writes up to one more chunk.
      remaining = compress(op);
    } while (remaining != 0);
  }

  /**
   * @return what the library reports as still left to flush; zero once done
   */
  private long compress(int op) throws IOException {
    // dst is refilled from its start on every call, which is why each call's output must reach out
    // before the next call.
    Lib.POS.set(output, 0, 0);

    // The library takes the output buffer before the input buffer, so the argument order here
    // differs from the fields' declaration order.
    var remaining = Lib.compressStream2(cctx, outputAt, inputAt, op);

    // POS never exceeds the output size set in the constructor, CHUNK, so it fits an int.
    var produced = (int) (long) Lib.POS.get(output, 0);
    if (produced > 0) {
      MemorySegment.copy(dst, ValueLayout.JAVA_BYTE, 0, bytes, 0, produced);
      out.write(bytes, 0, produced);
    }

    return remaining;
  }


  private static final class Lib {

    /** `ZSTD_inBuffer` and `ZSTD_outBuffer` share this shape, so every call reuses the same pair. */
    static final StructLayout BUFFER =
        MemoryLayout.structLayout(
            ValueLayout.ADDRESS.withName("ptr"),
            ValueLayout.JAVA_LONG.withName("size"),
            ValueLayout.JAVA_LONG.withName("pos"));

    static final VarHandle PTR = BUFFER.varHandle(MemoryLayout.PathElement.groupElement("ptr"));
    static final VarHandle SIZE = BUFFER.varHandle(MemoryLayout.PathElement.groupElement("size"));
    static final VarHandle POS = BUFFER.varHandle(MemoryLayout.PathElement.groupElement("pos"));

    static final MethodHandle CREATE_CCTX;
    static final MethodHandle FREE_CCTX;
    static final MethodHandle SET_PARAMETER;
    static final MethodHandle COMPRESS_STREAM2;
    static final MethodHandle SIZEOF_CCTX;
    static final MethodHandle IS_ERROR;
    static final MethodHandle GET_ERROR_NAME;

    static final int VERSION;

    static {
      Linker linker = Linker.nativeLinker();

      SymbolLookup lookup = NativeLibrary.load("libzstd", LIBRARY, "a libzstd, 1.4 or later");

      ValueLayout.OfLong size = ValueLayout.JAVA_LONG;
      AddressLayout ptr = ValueLayout.ADDRESS;
      ValueLayout.OfInt cInt = ValueLayout.JAVA_INT;

      CREATE_CCTX = linker.downcallHandle(
          lookup.findOrThrow("ZSTD_createCCtx"), FunctionDescriptor.of(ptr));
      FREE_CCTX = linker.downcallHandle(
          lookup.findOrThrow("ZSTD_freeCCtx"), FunctionDescriptor.of(size, ptr));

      SET_PARAMETER = linker.downcallHandle(
          lookup.findOrThrow("ZSTD_CCtx_setParameter"), FunctionDescriptor.of(size, ptr, cInt, cInt));
      COMPRESS_STREAM2 = linker.downcallHandle(
          lookup.findOrThrow("ZSTD_compressStream2"), FunctionDescriptor.of(size, ptr, ptr, ptr, cInt));

      SIZEOF_CCTX = linker.downcallHandle(
          lookup.findOrThrow("ZSTD_sizeof_CCtx"), FunctionDescriptor.of(size, ptr));

      IS_ERROR = linker.downcallHandle(
          lookup.findOrThrow("ZSTD_isError"), FunctionDescriptor.of(cInt, size),
          Linker.Option.critical(false));
      GET_ERROR_NAME = linker.downcallHandle(
          lookup.findOrThrow("ZSTD_getErrorName"), FunctionDescriptor.of(ptr, size));

      // The encoder needs libzstd 1.4.0 or later.
      try {
        // Needs the exact int cast. An exception thrown here, or at the version check, fails class
        // initialisation, and the constructor's catch of Error still closes its arena.
        VERSION = (int) linker.downcallHandle(
            lookup.findOrThrow("ZSTD_versionNumber"), FunctionDescriptor.of(cInt)).invokeExact();
      } catch (Throwable t) {
        throw new IllegalStateException(t);
      }

      // 10400 uses the same encoding as VERSION and stands for 1.4.0.
      if (VERSION < 10400) {
        throw new IllegalStateException(
            "libzstd " + VERSION + " is older than 1.4.0, which the encoder needs.");
      }
    }


    static MemorySegment createCCtx() {
      try {
        return (MemorySegment) CREATE_CCTX.invokeExact();
      } catch (Throwable t) {
        throw new IllegalStateException(t);
      }
    }

    static void freeCCtx(MemorySegment cctx) {
      try {
        // The library's return value is discarded.
        long _ = (long) FREE_CCTX.invokeExact(cctx);
      } catch (Throwable t) {
        throw new IllegalStateException(t);
      }
    }

    static void setParameter(MemorySegment cctx, int parameter, int value) throws IOException {
      long result;
      try {
        result = (long) SET_PARAMETER.invokeExact(cctx, parameter, value);
      } catch (Throwable t) {
        throw new IllegalStateException(t);
      }

      check(result);
    }

    /**
     * @return zero once everything requested has been flushed, otherwise what is still left
     */
    static long compressStream2(MemorySegment cctx, MemorySegment output, MemorySegment input, int endOp)
        throws IOException {
      long result;
      try {
        result = (long) COMPRESS_STREAM2.invokeExact(cctx, output, input, endOp);
      } catch (Throwable t) {
        throw new IllegalStateException(t);
      }

      return check(result);
    }

    static long sizeofCCtx(MemorySegment cctx) {
      try {
        return (long) SIZEOF_CCTX.invokeExact(cctx);
      } catch (Throwable t) {
        throw new IllegalStateException(t);
      }
    }


    /**
     * Any value that isn't an error passes through unchanged; for compressStream2 it is the count
     * still left to flush.
     */
    private static long check(long result) throws IOException {
      MemorySegment name;
      try {
        if ((int) IS_ERROR.invokeExact(result) == 0) {
          return result;
        }

        name = (MemorySegment) GET_ERROR_NAME.invokeExact(result);
      } catch (Throwable t) {
        throw new IllegalStateException(t);
      }

      // NUL-terminated, so read it as a C string rather than guessing at an unbounded length.
      throw new IOException("zstd: " + name.reinterpret(Long.MAX_VALUE).getString(0));
    }
  }
}
