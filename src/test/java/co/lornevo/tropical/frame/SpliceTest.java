/*
 * Checks Splice.of. It compares old and new child lists, whose map items name slots, using old and
 * new blueprint maps keyed by slot. It reports the indexes of added items, the removed slot each
 * insertion follows, the removed slots and the changed slots.
 */
package co.lornevo.tropical.frame;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import clojure.lang.Keyword;
import clojure.lang.PersistentArrayMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class SpliceTest {

  private static Object item(String slot) {
    return PersistentArrayMap.EMPTY.assoc(Keyword.intern("slot"), slot);
  }

  private static final Map<String, String> OLD = Map.of("a", "A", "b", "B", "c", "C");

  @Test
  void anchorsInsertionsOnTheRemovedSlotBeforeThem() {
    // a's blueprint is rebuilt equal but not identical, so a counts as changed.
    Map<String, String> now = Map.of("a", new String("A"), "c", "C", "x", "X", "y", "Y");
    // Trace: b is gone, so x at new index 1 sits where b stood and gets anchor b. y at index 3
    // follows c, which stays, so its anchor is null.
    Splice s = Splice.of(
        List.of(item("a"), item("b"), item("c")),
        List.of(item("a"), item("x"), item("c"), item("y")), OLD, now);
    assertArrayEquals(new int[] {1, 3}, s.added);
    assertArrayEquals(new Object[] {"b", null}, s.anchors);
    assertEquals(List.of("b"), s.removed);
    assertEquals(List.of("a"), s.changed);
  }

  @Test
  void matchesTextRunsSplitDifferently() {
    // The text runs "ab","c" and "abc" carry the same text, so only item x counts as added, at
    // index 1, with no removed slot to anchor on.
    Splice s = Splice.of(List.of("ab", "c"), List.of("abc", item("x")), OLD, Map.of("x", "X"));
    assertArrayEquals(new int[] {1}, s.added);
    assertArrayEquals(new Object[] {null}, s.anchors);
  }

  @Test
  void givesNullForReordersAndAttrChangesAlone() {
    // A pure reorder gives null. So does a blueprint change that comes with no insertion or
    // removal.
    assertNull(Splice.of(List.of(item("a"), item("b")), List.of(item("b"), item("a")), OLD, OLD));
    assertNull(Splice.of(List.of(item("a")), List.of(item("a")), OLD, Map.of("a", "A2")));
  }
}
