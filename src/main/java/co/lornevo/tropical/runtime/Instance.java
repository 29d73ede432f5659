package co.lornevo.tropical.runtime;

import clojure.lang.Atom;
import clojure.lang.IPersistentMap;
import clojure.lang.IPersistentVector;
import clojure.lang.PersistentArrayMap;

import java.util.List;

/** The per-instance record the engine keeps while rendering. */
public final class Instance {

  public final String id;
  public final String parent;
  public final Atom state = new Atom(PersistentArrayMap.EMPTY); // component-local state
  public Object render;
  public IPersistentVector args;
  public IPersistentMap holds = PersistentArrayMap.EMPTY;
  public ReadBuffer reads = new ReadBuffer();
  public ReadBuffer nextReads = new ReadBuffer(); // reused evaluation sink; buffers swap in commitReads
  public IPersistentMap template;
  public IPersistentMap frame;
  public List<?> calls;
  public IPersistentVector childIds; // child instance ids
  public boolean kept;
  public boolean pending;
  public long renders;
  public Failure failure;

  public Instance(String id, String parent) {
    this.id = id;
    this.parent = parent;
  }

  /** Promote this attempt's reads and keep the old read buffer for reuse. */
  public void commitReads() {
    // Read objects in the old buffer are reset and reused, so callers must not hold them past this
    // swap.
    ReadBuffer committed = reads;
    reads = nextReads;
    nextReads = committed;
    // Clear only after the swap, so the freshly promoted reads stay intact.
    committed.clear();
  }
}
