package co.lornevo.tropical.signal;

import clojure.lang.IRef;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Where fired subscriptions deliver their bodies, from any thread.
 */
public final class Inbox {

    private final LinkedBlockingQueue<Object> bodies = new LinkedBlockingQueue<>();

    /** Subscribe to changes of <code>ref</code>; each delivers <code>ref</code> here. */
    public Sub watch(IRef ref) {
        return RefSignal.watch(ref, this);
    }

    /** The next body delivered, in delivery order, waiting for one if need be. */
    public Object take() throws InterruptedException {
        return bodies.take();
    }

    void deliver(Object body) {
        bodies.add(body);
    }
}
