package co.lornevo.tropical.signal;

import clojure.lang.IDeref;

import co.lornevo.conc.Deque;
import co.lornevo.conc.Link;

/**
 * A signal is a source with subscribers.
 */
public abstract class Signal implements IDeref {

    /** The subscribers, in the order they subscribed. */
    final Deque subs = new Deque();

    /** Fire every subscriber. */
    public final void invalidate() {
        // Walks from the link after head, so subscribers fire in the order they subscribed.
        for (Link l = subs.head.getNext(); l != null; l = l.getNext()) {
            ((Sub) l).fire();
        }
    }

    /** Add a subscriber delivered to the <code>inbox</code> for
     *  <code>body</code>. */
    Sub subscribe(Inbox inbox, Object body) {
        Sub sub = new Sub(inbox, this, body);
        subs.add(sub);
        return sub;
    }

    /** Remove a subscriber. */
    void unsubscribe(Sub sub) {
        // Plain removal. RefSignal overrides this to also drop its map entry and watch.
        subs.remove(sub);
    }

    /** How many subscribers are listening. */
    public int subscriberCount() {
        return subs.size();
    }
}
