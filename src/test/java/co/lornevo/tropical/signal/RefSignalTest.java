/*
 * Checks RefSignal with an atom. A second subscription on the same signal adds no signal to the
 * count. A change delivers each subscriber's body in subscription order. An identical value
 * delivers nothing. The signal stays counted until its last subscriber leaves.
 */
package co.lornevo.tropical.signal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import clojure.lang.Atom;
import org.junit.jupiter.api.Test;

class RefSignalTest {

    @Test
    void watchesAnAtomThroughAnInbox() throws InterruptedException {
        Atom atom = new Atom(1L);
        Inbox inbox = new Inbox();
        int before = RefSignal.count();
        Sub first = inbox.watch(atom);
        // The second sub has its own body but shares first's signal, so the count rises by one in
        // all.
        Sub second = first.signal.subscribe(inbox, "second");
        assertEquals(before + 1, RefSignal.count());

        atom.reset(2L);
        assertSame(atom, inbox.take());
        assertEquals("second", inbox.take());

        // The identical value delivers nothing, so the next body is the one after first leaves.
        atom.reset(atom.deref());
        first.unsubscribe();
        atom.reset(3L);
        assertEquals("second", inbox.take());
        assertEquals(before + 1, RefSignal.count());

        second.unsubscribe();
        assertEquals(before, RefSignal.count());
    }
}
