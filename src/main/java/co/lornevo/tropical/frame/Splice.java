package co.lornevo.tropical.frame;

import clojure.lang.ILookup;
import clojure.lang.Keyword;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** A splice between an old and a patched frame's keyed blueprints. */
public final class Splice {

  private static final Keyword SLOT = Keyword.intern("slot");

  public final int[] added;         // new-list indices where items were inserted
  public final Object[] anchors;    // removed old slot preceding each insertion (null = none)
  public final List<Object> removed; // slots deleted from the list
  public final List<Object> changed; // slots kept but with different attrs

  private Splice(int[] added, Object[] anchors, List<Object> removed, List<Object> changed) {
    this.added = added;
    this.anchors = anchors;
    this.removed = removed;
    this.changed = changed;
  }

  private static Object slot(Object item) {
    return ((ILookup) item).valAt(SLOT);
  }

  /** Splice between keyed lists, or null when the lists can't be matched or nothing was added or removed. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static Splice of(List<?> oldKids, List<?> newKids, Map<?, ?> oldById, Map<?, ?> newById) {
    // Items are either text runs (String) or lookups carrying a :slot key; text is compared by
    // content, keyed items by slot.
    int n0 = oldKids.size(), n1 = newKids.size();
    int i0 = 0, i1 = 0, off0 = 0, off1 = 0;
    int[] added = null;
    Object[] anchors = null;
    int nAdded = 0;
    Object anchor = null;
    List removed = null, changed = null;

    while (i0 < n0 || i1 < n1) {
      Object a = i0 < n0 ? oldKids.get(i0) : null;
      Object b = i1 < n1 ? newKids.get(i1) : null;
      Object ida = a != null && !(a instanceof String) ? slot(a) : null;
      Object idb = b != null && !(b instanceof String) ? slot(b) : null;

      if (ida != null && ida.equals(idb)) {
        // Attrs count as changed on identity, so an equal but rebuilt blueprint is still reported
        // as changed.
        if (oldById.get(ida) != newById.get(ida)) {
          if (changed == null) changed = new ArrayList();
          changed.add(ida);
        }
        // A kept slot or matched text ends the anchor run, and later insertions get a null anchor.
        anchor = null;
        i0++;
        i1++;
        continue;
      }
      if (ida != null && !newById.containsKey(ida)) { // removed
        if (removed == null) removed = new ArrayList();
        removed.add(ida);
        // After consecutive removals the anchor is the last one removed.
        anchor = ida; // following insertions anchor after this removed slot
        i0++;
        continue;
      }
      if (idb != null && !oldById.containsKey(idb)) { // added
        if (added == null) {
          // Arrays start at 4 and double when full; they are trimmed to nAdded at the end.
          added = new int[4];
          anchors = new Object[4];
        } else if (nAdded == added.length) {
          int nc = nAdded * 2;
          added = Arrays.copyOf(added, nc);
          anchors = Arrays.copyOf(anchors, nc);
        }
        added[nAdded] = i1;
        anchors[nAdded] = anchor;
        nAdded++;
        i1++;
        continue;
      }
      // A slot still present on both sides but out of step (a reorder), a keyed item against text,
      // or text against the end of a list cannot be spliced.
      if (!(a instanceof String) || !(b instanceof String)) return null; // mismatched items: reset
      // Compare text runs by content across run boundaries, tracking an offset into each side.
      String ta = (String) a, tb = (String) b;
      // Runs may be split differently: old ["ab","c"] against new ["abc"] compares "ab" at offsets
      // 0/0, then "c" at offsets 0/2.
      int ca = ta.length() - off0, cb = tb.length() - off1;
      int n = Math.min(ca, cb);
      if (!ta.regionMatches(off0, tb, off1, n)) return null;
      off0 += n;
      off1 += n;
      anchor = null;
      if (off0 == ta.length()) {
        i0++;
        off0 = 0;
      }
      if (off1 == tb.length()) {
        i1++;
        off1 = 0;
      }
    }
    // Attr changes alone, with no insertion or removal, give null.
    if (nAdded == 0 && removed == null) return null;
    return new Splice(
        added == null ? new int[0] : Arrays.copyOf(added, nAdded),
        anchors == null ? new Object[0] : Arrays.copyOf(anchors, nAdded),
        removed == null ? List.of() : removed,
        changed == null ? List.of() : changed);
  }
}
