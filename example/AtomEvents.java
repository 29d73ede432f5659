// Watches a Clojure atom through an Inbox and sends each value it takes as an SSE event, through a
// zstd encoder onto standard output. The README says how to run it; pipe it into `zstd -dc`.
import clojure.lang.Atom;
import clojure.lang.IDeref;
import co.lornevo.tropical.signal.Inbox;
import co.lornevo.tropical.sse.EventStream;
import co.lornevo.tropical.sse.ZstdEncoder;

void main() throws Exception {
    Atom counter = new Atom(0L);
    Inbox inbox = new Inbox();
    inbox.watch(counter);
    EventStream stream = new EventStream(System.out, new ZstdEncoder(System.out, 3, 0, 0, 0));
    for (long i = 1; i <= 3; i++) {
        counter.reset(i);
        IDeref changed = (IDeref) inbox.take();
        stream.send(EventStream.data(EventStream.event("count"), "value", String.valueOf(changed.deref())));
    }
    stream.close();
}
