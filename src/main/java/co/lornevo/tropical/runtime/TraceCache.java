package co.lornevo.tropical.runtime;

import java.util.LinkedHashMap;
import java.util.function.LongSupplier;

/** A bounded, time-windowed record of printed stack traces. It suppresses repeated traces: a suppressed trace's reference names the earlier trace of the same failure. */
public final class TraceCache {

  private record Key(boolean view, Class<?> type, StackTraceElement site) {}

  private record Trace(String reference, long at) {}

  /**
   * Entries are inserted in clock order and never refreshed, so expiry can stop at the first live
   * entry. This assumes a non-decreasing clock.
   */
  private final LinkedHashMap<Key, Trace> traces = new LinkedHashMap<>();
  private final int capacity;
  private final long windowNanos;
  private final LongSupplier clock;

  public TraceCache() {
    this(64, 60_000_000_000L, System::nanoTime);
  }

  public TraceCache(int capacity, long windowNanos, LongSupplier clock) {
    // A zero window expires every entry on the next claim, so nothing dedupes.
    if (capacity < 1 || windowNanos < 0) throw new IllegalArgumentException("Positive capacity and nonnegative trace window required");
    this.capacity = capacity;
    this.windowNanos = windowNanos;
    this.clock = clock;
  }

  /** The reference of an equal live trace, else null (the trace should print). null site never claims: without a site there is nothing to dedupe on. */
  public synchronized String claim(boolean view, Class<?> type, StackTraceElement site, String reference) {
    if (site == null) return null;
    long now = clock.getAsLong();
    while (!traces.isEmpty() && now - traces.firstEntry().getValue().at >= windowNanos) traces.pollFirstEntry();
    Key key = new Key(view, type, site);
    Trace existing = traces.get(key);
    // A hit does not refresh the timestamp, so the trace prints again one window after its first
    // print.
    if (existing != null) return existing.reference;
    // When full, evict the oldest entry.
    if (traces.size() == capacity) traces.pollFirstEntry();
    traces.put(key, new Trace(reference, now));
    return null;
  }
}
