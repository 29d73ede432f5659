/*
 * Keeps one RefSignal per Clojure reference in a static map; the first subscriber for a reference
 * creates the signal, which adds a watch, and the last one to leave removes the watch and the map
 * entry. The watch invalidates the signal, firing its subscribers, whenever the new value is not
 * the identical object. The map's compute calls make creation, subscription and removal atomic per
 * reference.
 */
package co.lornevo.tropical.signal;

import clojure.lang.AFn;
import clojure.lang.IFn;
import clojure.lang.IRef;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The signal that watches a reference, one per reference.
 */
public final class RefSignal extends Signal {

    private static final ConcurrentHashMap<IRef, RefSignal> SIGNALS =
        new ConcurrentHashMap<>();

    private static final IFn WATCH = new AFn() {
        @Override
        public Object invoke(Object key, Object ref, Object old, Object novelty) {
            // the identical? guard skips atoms that swapped to the value they held.
            if (old != novelty) ((RefSignal) key).invalidate();
            return null;
        }
    };

    private final IRef ref;

    private RefSignal(IRef ref) {
        this.ref = ref;
        ref.addWatch(this, WATCH);
    }

    @Override
    public Object deref() {
        return ref.deref();
    }

    static Sub watch(IRef ref, Inbox inbox) {
        final Sub[] out = new Sub[1];
        SIGNALS.compute(ref, (k, existing) -> {
            RefSignal signal = existing != null ? existing : new RefSignal(k);
            out[0] = signal.subscribe(inbox, k);
            return signal;
        });
        return out[0];
    }

    @Override
    void unsubscribe(Sub sub) {
        subs.remove(sub);
        SIGNALS.computeIfPresent(ref, (k, existing) -> {
            // The entry stays if another signal now holds the key or subscribers remain; a later
            // watch then builds a fresh signal.
            if (existing != this || !subs.isEmpty()) return existing;
            ref.removeWatch(this);
            return null;
        });
    }

    public static int count() {
        return SIGNALS.size();
    }
}
