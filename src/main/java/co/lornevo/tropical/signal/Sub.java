package co.lornevo.tropical.signal;

import co.lornevo.conc.Link;

/**
 * One subscription of an inbox to a signal.
 */
public final class Sub extends Link {

    final Inbox inbox;
    final Signal signal;
    final Object body;

    Sub(Inbox inbox, Signal signal, Object body) {
        this.inbox = inbox;
        this.signal = signal;
        this.body = body;
    }

    /** Deliver the body to the inbox. */
    void fire() {
        inbox.deliver(body);
    }

    /** Stop listening to the signal. */
    public void unsubscribe() {
        signal.unsubscribe(this);
    }
}
