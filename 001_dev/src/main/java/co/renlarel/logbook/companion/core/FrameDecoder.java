package co.renlarel.logbook.companion.core;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes one server frame, the chat text after the protocol prefix, on the decoder thread. decode
 * never throws: that thread has no catch, so a malformed frame comes back with an error instead.
 */
final class FrameDecoder {
  /** Legitimate frames nest a few levels; the cap keeps hostile nesting off the stack. */
  private static final int MAX_DEPTH = 32;

  private FrameDecoder() {
  }

  /**
   * id is "" when it could not be read and error is "" for a well-formed frame. event is set only
   * for event and detail frames.
   */
  record Frame(long generation, int bytes, String id, String state, Map<String, Object> payload,
      String error, Models.EvidenceEvent event) {
  }

  /**
   * The outer catch takes IOException from the reader and RuntimeException from object(), so a
   * top-level array or string also ends as "not a JSON object". Any failure after the id is read
   * comes back as a result, never as an exception.
   */
  static Frame decode(long generation, String text, int bytes) {
    String id = "";
    try {
      Object value;
      try (JsonReader reader = new JsonReader(new StringReader(text))) {
        // JsonReader reads only the first value. Without the END_DOCUMENT check, "{...}{...}"
        // would decode with the second object silently dropped.
        value = read(reader, 0);
        if (reader.peek() != JsonToken.END_DOCUMENT) {
          throw new IOException("trailing data");
        }
      }
      Map<String, Object> frame = object(value);
      // Key order is not relied on: the server builds some frames from Map.of.
      if (frame.get("id") instanceof String s
          && (s.equals("invalid") || s.matches("[A-Za-z0-9_-]{1,24}"))) {
        id = s;
      }
      // v is compared as a double, so both 1 (read as Long) and 1.0 (read as Double) pass.
      if (id.isEmpty() || !(frame.get("v") instanceof Number v) || v.doubleValue() != 1
          || !(frame.get("state") instanceof String state)
          || !(frame.get("payload") instanceof Map<?, ?>)) {
        return failed(generation, bytes, id, "bad envelope");
      }
      Map<String, Object> payload = object(frame.get("payload"));
      Models.EvidenceEvent event = null;
      if (state.equals("event") || state.equals("detail")) {
        // The server writes every event with its event_id and metadata; one without them is malformed.
        Map<String, Object> fields =
            payload.get("event") instanceof Map<?, ?> m ? object(m) : Map.of();
        if (!(fields.get("event_id") instanceof String)
            || !(fields.get("metadata") instanceof Map<?, ?>)) {
          return failed(generation, bytes, id, "event without event_id or metadata");
        }
        // The size estimate is taken once here, so later accounting subtracts exactly what was
        // added.
        event = new Models.EvidenceEvent(fields, estimate(fields));
      }
      return new Frame(generation, bytes, id, state, payload, "", event);
    } catch (IOException | RuntimeException e) {
      return failed(generation, bytes, id, "not a JSON object");
    }
  }

  private static Frame failed(long generation, int bytes, String id, String why) {
    return new Frame(generation, bytes, id, "", Map.of(), "Malformed protocol frame (" + why
        + "). The affected page is incomplete; retry explicitly.", null);
  }

  /**
   * Objects become read-only maps in document order, arrays read-only lists, integral numbers Long
   * and other numbers Double. A repeated key refuses the frame.
   */
  private static Object read(JsonReader reader, int depth) throws IOException {
    // The top value is depth 0, so 33 levels of nesting pass and the 34th is refused.
    if (depth > MAX_DEPTH) {
      throw new IOException("nested too deeply");
    }
    switch (reader.peek()) {
      case BEGIN_OBJECT: {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        reader.beginObject();
        while (reader.hasNext()) {
          String key = reader.nextName();
          // Without this check, the later value would silently replace the first one for the same
          // key.
          if (map.containsKey(key)) {
            throw new IOException("repeated key " + key);
          }
          map.put(key, read(reader, depth + 1));
        }
        reader.endObject();
        return Collections.unmodifiableMap(map);
      }
      case BEGIN_ARRAY: {
        ArrayList<Object> list = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
          list.add(read(reader, depth + 1));
        }
        reader.endArray();
        return Collections.unmodifiableList(list);
      }
      case STRING:
        return reader.nextString();
      case NUMBER: {
        // nextString returns the number's literal text. "12" becomes Long 12. "1.0", "1e3" and
        // integers past the long range fall through to Double.
        String number = reader.nextString();
        try {
          return Long.parseLong(number);
        } catch (NumberFormatException e) {
          return Double.parseDouble(number);
        }
      }
      case BOOLEAN:
        return reader.nextBoolean();
      case NULL:
        reader.nextNull();
        return null;
      default:
        throw new IOException("unexpected " + reader.peek());
    }
  }

  /** The value as a map; anything else throws IllegalArgumentException. */
  @SuppressWarnings("unchecked")
  static Map<String, Object> object(Object value) {
    if (value instanceof Map<?, ?> map) {
      // The cast holds for maps built by read(), whose keys always come from nextName().
      return (Map<String, Object>) map;
    }
    throw new IllegalArgumentException("Expected a JSON object");
  }

  /**
   * Deterministic retained-size estimate in bytes: 64 per map or list, 32 per map entry and 8 per
   * list item, 40 plus 2 per character per string, 16 per other value. The same map always gives
   * the same figure, so it can be subtracted again when a row is replaced.
   */
  static int estimate(Map<String, ?> map) {
    // The long total is capped so a huge map cannot wrap to a negative int.
    return (int) Math.min(Integer.MAX_VALUE, size(map));
  }

  private static long size(Object value) {
    // Example: {"a":"bc"} gives 64 + 32 + (40+2) + (40+4) = 182. A null value counts 16.
    long total = 64L;
    if (value instanceof Map<?, ?> map) {
      for (Map.Entry<?, ?> entry : map.entrySet()) {
        total += 32L + size(String.valueOf(entry.getKey())) + size(entry.getValue());
      }
      return total;
    }
    if (value instanceof List<?> list) {
      for (Object item : list) {
        total += 8L + size(item);
      }
      return total;
    }
    return value instanceof String s ? 40L + 2L * s.length() : 16L;
  }
}
