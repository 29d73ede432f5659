/*
 * Exercises Failure, which folds repeated failures at one throw site into a regime with a fixed
 * reference, a count and log and trace flags. It also exercises TraceCache, which lets a later
 * regime whose trace equals an earlier one point to that reference instead of printing its own
 * trace.
 */
package co.lornevo.tropical.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class FailureTest {

  /**
   * Builds an exception whose only frame is View.render at the given line, so an equal line gives
   * an equal trace and a different line gives a different site.
   */
  private static Throwable thrownAt(int line) {
    Throwable t = new IllegalStateException("boom");
    t.setStackTrace(new StackTraceElement[] {new StackTraceElement("View", "render", "View.java", line)});
    return t;
  }

  private static StackTraceElement site(int line) {
    return thrownAt(line).getStackTrace()[0];
  }

  @Test
  void retriesContinueTheRegimeAndLogAtPowersOfTwo() {
    TraceCache traces = new TraceCache();
    Failure first = Failure.failed(null, traces, thrownAt(1), null, "i1", "e1");
    assertTrue(first.render.log && first.render.trace);
    String reference = first.reference;
    // The reference is two groups of four characters, drawn from the digits and from the letters
    // other than I, L, O and U.
    assertTrue(reference.matches("[0-9A-HJKMNP-TV-Z]{4}-[0-9A-HJKMNP-TV-Z]{4}"));
    // Passing the previous failure with the same site returns that same object and bumps its
    // count. Counts 1, 2 and 4 log and count 3 doesn't, while only count 1 prints the trace.
    assertSame(first, Failure.failed(first, traces, thrownAt(1), null, "i1", "e1"));
    assertTrue(first.render.log && !first.render.trace); // count 2
    assertFalse(Failure.failed(first, traces, thrownAt(1), null, "i1", "e1").render.log);
    assertTrue(Failure.failed(first, traces, thrownAt(1), null, "i1", "e1").render.log);
    assertEquals(4, first.render.count);
    assertEquals(reference, first.reference);

    // Another regime with an equal trace names the first one instead of printing.
    Failure again = Failure.failed(null, traces, thrownAt(1), null, "i2", "e2");
    // A new regime on an equal trace gets tracedAs set to the first regime's reference and prints
    // no trace of its own.
    assertFalse(again.render.trace);
    assertEquals(reference, again.render.tracedAs);

    // A different site restarts the regime.
    Failure moved = Failure.failed(first, traces, thrownAt(2), null, "i1", "e1");
    // With a different site, the old failure is replaced by a fresh one at count 1 that traces
    // again.
    assertNotSame(first, moved);
    assertEquals(1, moved.render.count);
    assertTrue(moved.render.trace);
  }

  @Test
  void viewRegimesAreKeyedByIdentityAndRestartOnRender() {
    // viewFailed counts per error object by identity. An equal but distinct list starts its own
    // count at 1, and viewRendered resets the count of the error it is given.
    Failure failure = Failure.failed(null, new TraceCache(), thrownAt(1), null, "i", "e");
    List<Integer> error = new ArrayList<>(List.of(1));
    List<Integer> equalError = new ArrayList<>(List.of(1));
    assertEquals(1, failure.viewFailed(error, thrownAt(3)).count);
    assertEquals(2, failure.viewFailed(error, thrownAt(3)).count);
    assertEquals(1, failure.viewFailed(equalError, thrownAt(3)).count);
    failure.viewRendered(error);
    assertEquals(1, failure.viewFailed(error, thrownAt(3)).count);
  }

  @Test
  void traceCacheForgetsAfterItsWindowAndEvictsTheOldest() {
    long[] now = {0};
    // Capacity 2 and a window of 10, on a clock the test moves by writing now[0].
    TraceCache traces = new TraceCache(2, 10, () -> now[0]);
    Class<?> type = IllegalStateException.class;
    assertNull(traces.claim(false, type, site(1), "R1"));
    assertEquals("R1", traces.claim(false, type, site(1), "R2"));
    assertNull(traces.claim(true, type, site(1), "R3")); // a view trace is its own
    // At time 10 the claims made at time 0 no longer count, so site 1 is claimed afresh as R4.
    now[0] = 10;
    assertNull(traces.claim(false, type, site(1), "R4"));
    assertNull(traces.claim(false, type, site(2), "R5"));
    assertNull(traces.claim(false, type, site(3), "R6")); // full: R4 goes
    assertEquals("R5", traces.claim(false, type, site(2), "R7"));
    // Site 1 was evicted when R6 came in, so R8 claims it anew rather than getting R4 back.
    assertNull(traces.claim(false, type, site(1), "R8"));
    // A capacity of zero is rejected.
    assertThrows(IllegalArgumentException.class, () -> new TraceCache(0, 10, () -> 0));
  }
}
