/*
 * Checks that Slot.key returns a string of letters, digits and dashes as the same instance, and
 * escapes every other byte.
 */
package co.lornevo.tropical.frame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class SlotTest {

  @Test
  void escapesEveryByteThatIsNotLetterDigitOrDash() {
    String clean = "Ab-09";
    assertSame(clean, Slot.key(clean));
    // Space, underscore and both UTF-8 bytes of é each become an underscore followed by two
    // uppercase hex digits.
    assertEquals("a_20b_5Fc_C3_A9", Slot.key("a b_c\u00e9"));
  }
}
