// Stand-in for the maker's co.lornevo.conc, which no registry serves: only what tropical calls.
package co.lornevo.conc;

/** One node of a {@link Deque}. */
public class Link {

    /** Volatile, so a walk without the deque's lock sees links as they are added. */
    volatile Link next;

    /** null once removed, or before the link is added. */
    Link prev;

    /** The following link; a removed link keeps it, so a walk standing on it goes on. */
    public Link getNext() {
        return next;
    }
}
