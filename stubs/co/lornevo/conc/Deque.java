// Stand-in for the maker's co.lornevo.conc, which no registry serves: only what tropical calls.
package co.lornevo.conc;

/**
 * A linked list in insertion order. Changes take the lock; a walk from {@link #head} needs none.
 */
public class Deque {

    /** The sentinel before the first link. */
    public final Link head = new Link();

    private Link tail = head;
    private int size;

    /** Append <code>link</code> at the tail. */
    public synchronized void add(Link link) {
        link.prev = tail;
        tail.next = link;
        tail = link;
        size++;
    }

    /** Unlink <code>link</code>; a link that isn't in the deque is left as it is. */
    public synchronized void remove(Link link) {
        Link prev = link.prev;
        if (prev == null) return;
        Link next = link.next;
        prev.next = next;
        if (next != null) next.prev = prev; else tail = prev;
        link.prev = null;
        size--;
    }

    public synchronized int size() {
        return size;
    }

    public synchronized boolean isEmpty() {
        return size == 0;
    }
}
