package co.lornevo.tropical.frame;

import java.nio.charset.StandardCharsets;

/** Stable keys that frame identity may use, and that a patch may name. Pure: no runtime state. */
public final class Slot {

  private static final char[] HEX = "0123456789ABCDEF".toCharArray();
  private Slot() {}

  private static boolean idChar(int c) {
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
        || (c >= '0' && c <= '9') || c == '-';
  }

  /**
   * Letters, digits and '-' pass through. Every other UTF-8 byte, '_' included, becomes '_' plus
   * two uppercase hex digits, so "a b" gives "a_20b" and "a_b" gives "a_5Fb".
   */
  public static String key(String identity) {
    int len = identity.length();
    int p = 0;
    while (p < len && idChar(identity.charAt(p))) p++;
    if (p == len) return identity; // nothing to escape
    byte[] bytes = identity.substring(p).getBytes(StandardCharsets.UTF_8);
    // An escaped byte takes at most three chars, so this capacity always suffices.
    StringBuilder sb = new StringBuilder(p + bytes.length * 3).append(identity, 0, p);
    for (byte b : bytes) {
      int u = b & 0xff;
      if (idChar(u)) sb.append((char) u);
      else sb.append('_').append(HEX[u >> 4]).append(HEX[u & 15]);
    }
    return sb.toString();
  }
}
