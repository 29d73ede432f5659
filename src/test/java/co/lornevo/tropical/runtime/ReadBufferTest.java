/*
 * Checks Instance.commitReads. It moves the reads gathered in nextReads into reads and leaves
 * nextReads empty. ReadBuffer counts distinct subscriptions apart from reads.
 */
package co.lornevo.tropical.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import clojure.lang.Atom;
import co.lornevo.tropical.signal.Inbox;
import co.lornevo.tropical.signal.Sub;
import org.junit.jupiter.api.Test;

class ReadBufferTest {

  /**
   * Makes n subscriptions of one inbox to one atom; nothing ever takes from the inbox.
   */
  private static Sub[] subs(int n) {
    Atom atom = new Atom(0L);
    Inbox inbox = new Inbox();
    Sub[] subs = new Sub[n];
    for (int i = 0; i < n; i++) subs[i] = inbox.watch(atom);
    return subs;
  }

  @Test
  void commitReadsPromotesTheReadsAndEmptiesTheSink() {
    Instance instance = new Instance("i", null);
    Sub[] subs = subs(10);
    String seen = new String("v");
    for (Sub sub : subs) {
      instance.nextReads.add(sub, null, seen, false);
      instance.nextReads.add(sub, null, null, false);
    }
    instance.commitReads();
    ReadBuffer reads = instance.reads;
    // Each sub was added twice, which gives 20 reads but 10 subscriptions. The reads of subs[9]
    // sit at indexes 18 and 19.
    assertEquals(20, reads.size());
    assertEquals(10, reads.subscriptionCount());
    assertSame(subs[9], reads.get(18).sub);
    assertTrue(reads.contains(subs[9]));
    assertTrue(reads.hasPending(seen));
    // hasPending matches by identity: an equal but distinct string is not pending.
    assertFalse(reads.hasPending(new String("v")));
    assertEquals(0, instance.nextReads.size());
    assertEquals(0, instance.nextReads.subscriptionCount());

    // Swapped back and cleared: past 8 subscriptions the buffer forgets them and subscribes afresh.
    instance.commitReads();
    assertFalse(reads.contains(subs[0]));
    reads.add(subs[0], null, null, false);
    // Re-adding subs[0] after the clear makes it the buffer's only subscription.
    assertEquals(1, reads.subscriptionCount());
    for (Sub sub : subs) sub.unsubscribe();
  }
}
