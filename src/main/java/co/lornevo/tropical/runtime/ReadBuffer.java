/*
 * Records one render evaluation's reads in a reusable array of Read slots and keeps an
 * insertion-ordered list of distinct subscription targets. add fills the next slot, grows arrays
 * by doubling from 4, and dedupes targets by identity, scanning linearly until more than 8 exist
 * and then through an IdentityHashMap index. clear resets both lists for the next evaluation and
 * drops arrays that are mostly unused.
 */
package co.lornevo.tropical.runtime;

import co.lornevo.tropical.signal.Sub;

import java.util.Arrays;
import java.util.IdentityHashMap;

/** One render evaluation's input reads plus the deduplicated subscriptions installed by it. */
public final class ReadBuffer {

  public static final class Read {
    public Sub sub;
    public Object select;
    public Object seen;
    public boolean failed;

    private void clear() {
      sub = null;
      select = null;
      seen = null;
      failed = false;
    }
  }

  private static final Read[] NO_READS = new Read[0];
  private static final Sub[] NO_SUBSCRIPTIONS = new Sub[0];

  private Read[] reads = NO_READS;
  private int size;

  private Sub[] subscriptions = NO_SUBSCRIPTIONS;
  private int subscriptionCount;
  private IdentityHashMap<Sub, Boolean> index;

  public int size() {
    return size;
  }

  public Read get(int i) {
    return reads[i];
  }

  public int subscriptionCount() {
    return subscriptionCount;
  }

  public Sub subscriptionAt(int i) {
    return subscriptions[i];
  }

  public boolean contains(Sub target) {
    if (index != null) return index.containsKey(target);
    for (int i = 0; i < subscriptionCount; i++) {
      if (subscriptions[i] == target) return true;
    }
    return false;
  }

  /** Record one read and subscribe its target unless it was already subscribed. */
  public void add(Sub target, Object select, Object seen, boolean failed) {
    if (size == reads.length) {
      reads = Arrays.copyOf(reads, Math.max(4, size * 2));
    }
    // Read objects survive clear, so a slot beyond size may already hold one from an earlier
    // evaluation and is reused instead of allocated.
    Read read = reads[size];
    if (read == null) {
      read = new Read();
      reads[size] = read;
    }
    read.sub = target;
    read.select = select;
    read.seen = seen;
    read.failed = failed;
    size++;

    // Reads keep duplicates; only the subscription list is deduplicated, by identity (==) rather
    // than equals.
    if (contains(target)) return;
    if (subscriptionCount == subscriptions.length) {
      subscriptions = Arrays.copyOf(subscriptions, Math.max(4, subscriptionCount * 2));
    }
    subscriptions[subscriptionCount++] = target;
    if (index != null) {
      index.put(target, Boolean.TRUE);
    } else if (subscriptionCount > 8) {
      index = new IdentityHashMap<>();
      for (int i = 0; i < subscriptionCount; i++) index.put(subscriptions[i], Boolean.TRUE);
    }
  }

  public boolean hasPending(Object buffer) {
    for (int i = 0; i < size; i++) {
      // Identity check: true when any recorded read saw exactly this buffer object.
      if (reads[i].seen == buffer) return true;
    }
    return false;
  }

  /** Logically clear while retaining a moderate capacity for the next stable render. */
  public void clear() {
    for (int i = 0; i < size; i++) reads[i].clear();
    // Example: a 64-slot array holding 10 reads (below 64/4 = 16) is dropped; with 20 reads it is
    // kept.
    if (reads.length > 16 && size < reads.length / 4) reads = NO_READS;

    boolean releaseSubscriptions = subscriptions.length > 16 && subscriptionCount < subscriptions.length / 4;
    if (releaseSubscriptions) subscriptions = NO_SUBSCRIPTIONS;
    else Arrays.fill(subscriptions, 0, subscriptionCount, null);

    if (index != null) {
      // A kept index stays in step because add writes every new target into it while it is
      // non-null.
      if (releaseSubscriptions || subscriptionCount <= 8) index = null;
      else index.clear();
    }
    size = 0;
    subscriptionCount = 0;
  }
}
