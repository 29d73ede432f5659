package co.lornevo.tropical.runtime;

import java.util.IdentityHashMap;
import java.util.concurrent.ThreadLocalRandom;

/** Structured render-failure context for diagnostics. */
public final class Failure {

  /** Digits and capitals without I, L, O and U. */
  private static final String REF_CHARS = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";

  // One failure regime: a throwable class at its throw site.
  public static final class Attempt {
    private final Class<?> type;
    private StackTraceElement site; // top frame of the first throw that had one

    public long count;          // consecutive throws under this regime
    public boolean log;         // render this attempt in the console
    public boolean trace;       // print the full trace (on failure)
    public String tracedAs;     // reference of the earlier trace it deduped against (on failure)

    private Attempt(Throwable t) {
      this.type = t.getClass();
    }

    // A divergent attempt (different class or site) is a new regime, not a retry.
    // A missing site on either side matches any site.
    private boolean matches(Throwable t, StackTraceElement site) {
      return type == t.getClass() && (this.site == null || site == null || this.site.equals(site));
    }

    private void failed(TraceCache traces, boolean view, String ref, StackTraceElement site) {
      boolean first = count == 0;
      // A site-less regime picks up the first site it sees and keeps it; a site is never replaced.
      boolean refined = this.site == null && site != null;
      if (refined) this.site = site;
      // Count saturates instead of wrapping negative. Logging then fires at counts 1, 2, 4, 8 and
      // so on, and stops at saturation.
      if (count < Long.MAX_VALUE) count++;

      // Log the first failure, a newly known site, and every power-of-two count.
      log = first || refined || ((count & (count - 1)) == 0);
      trace = false;
      tracedAs = null;
      // Only the first failure or a newly known site consults the shared cache. The trace prints
      // unless a live equal trace exists, in which case tracedAs names that trace's reference.
      if (first || refined) {
        tracedAs = traces.claim(view, type, this.site, ref);
        trace = tracedAs == null;
      }
    }
  }

  public final String reference;      // random token printed in the trace
  public final Object island;
  public final String id;
  public final String elementId;
  public final Attempt render;       // the render regime
  private final TraceCache traces;  // shared trace budget
  private IdentityHashMap<Object, Attempt> views; // error-view regime, by error value; lazy

  private Failure(TraceCache traces, Throwable t, Object island, String id, String elementId) {
    this.traces = traces;
    this.island = island;
    this.id = id;
    this.elementId = elementId;
    // A continued regime reuses this Failure, so its reference stays the same across retries.
    this.reference = reference();
    this.render = new Attempt(t);
  }

  /** The render regime for this throwable, continued (same regime, one more failure) or restarted (divergent throwable or site). */
  public static Failure failed(Failure previous, TraceCache traces, Throwable t, Object island, String id, String elementId) {
    StackTraceElement site = throwSite(t);
    // A different cache also restarts the regime, and the new Failure starts with no error-view
    // regimes.
    Failure fail = (previous == null || previous.traces != traces || !previous.render.matches(t, site))
        ? new Failure(traces, t, island, id, elementId)
        : previous;
    fail.render.failed(traces, false, fail.reference, site);
    return fail;
  }

  /** Error-view regime for one error value. */
  public Attempt viewFailed(Object errorValue, Throwable t) {
    // Keyed by identity: equal but distinct error values each get their own regime.
    if (views == null) views = new IdentityHashMap<>();
    StackTraceElement site = throwSite(t);
    Attempt regime = views.get(errorValue);
    if (regime == null || !regime.matches(t, site)) {
      regime = new Attempt(t);
      views.put(errorValue, regime);
    }
    regime.failed(traces, true, reference, site);
    return regime;
  }

  /** The error view rendered: its next failure is a fresh regime, not a retry of the old one. */
  public void viewRendered(Object errorValue) {
    if (views != null) views.remove(errorValue);
  }

  private static StackTraceElement throwSite(Throwable t) {
    StackTraceElement[] stack = t.getStackTrace();
    // An empty stack gives a null site, which matches any site and is never deduped.
    return stack.length == 0 ? null : stack[0];
  }

  private static String reference() {
    char[] chars = new char[9];
    var random = ThreadLocalRandom.current();
    for (int i = 0; i < chars.length; i++) {
      // Four chars, a dash, then four chars, for example "7K2Q-M9XA".
      chars[i] = (i == 4) ? '-' : REF_CHARS.charAt(random.nextInt(REF_CHARS.length()));
    }
    return new String(chars);
  }
}
