/*
 * Checks that RequestCodec.validate produces the exact request JSON and reports each refusal under
 * the name of the field at fault.
 */
package co.renlarel.logbook.companion.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import org.junit.jupiter.api.Test;

class RequestCodecTest {
  @Test
  void encodesARequestInItsExactForm() {
    // 4096 is the character limit for the whole request.
    Models.Validation search = RequestCodec.validate("r1", "search",
        Map.of("query", "action=block.break since=1h"), 4096, System.currentTimeMillis());
    assertTrue(search.valid(), search.errors().toString());
    assertEquals("{\"v\":1,\"id\":\"r1\",\"op\":\"search\",\"query\":\"action=block.break since=1h\"}",
        search.json());
  }

  @Test
  void refusesWhatItCannotEncode() {
    // An unknown op is refused, and so is every field it carries.
    Models.Validation unknown = RequestCodec.validate("r2", "explode", Map.of("x", "y"), 4096, 0);
    assertFalse(unknown.valid());
    assertEquals("Unsupported operation.", unknown.errors().get("op"));
    assertEquals("Unsupported field for explode.", unknown.errors().get("x"));

    // The page value 2.0 draws the integer message, and a session of this form is refused as not
    // current.
    Models.Validation page = RequestCodec.validate("r3", "page",
        Map.of("session", "not-a-session", "page", 2.0), 4096, 0);
    assertFalse(page.valid());
    assertEquals("A current snapshot is required.", page.errors().get("session"));
    assertEquals("Enter an integer from 1 to 200.", page.errors().get("page"));

    // A 10-character limit is too short for the whole request; that error is filed under the
    // request key.
    Models.Validation tooLong = RequestCodec.validate("r4", "run", Map.of("name", "daily"), 10, 0);
    assertFalse(tooLong.valid());
    assertTrue(tooLong.errors().get("request").startsWith("Complete request is "));
  }
}
