/*
 * Checks an outgoing request, made of an id, an operation name and a field map, against a
 * per-operation schema and encodes it as JSON with Gson. validate first flags submitted fields the
 * operation does not allow, then walks each allowed field to check presence, type and format, and
 * hands filter strings to QueryValidator. The encoded payload carries version 1, the id and the op
 * ahead of the fields. Its length in UTF-16 units is checked against the caller's maximum. The
 * result holds every error found, the JSON and its length, and is valid only when no error was
 * recorded.
 */
package co.renlarel.logbook.companion.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class RequestCodec {
  static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
  /**
   * Lowercase hex in 8-4-4-4-12 groups; plan and token values must match this pattern exactly.
   */
  static final String TOKEN = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
  /**
   * Maps each operation to the field names it allows; it is filled once in the static block below.
   */
  static final Map<String, Set<String>> FIELDS = new LinkedHashMap<>();

  static {
    // These operations take no fields, so any supplied field is reported as unsupported.
    for (String op : List.of("hello", "status", "coverage", "inspect", "cancel", "wand",
        "selection_clear", "rewind_status", "rewind_pause", "rewind_resume", "rewind_cancel")) {
      FIELDS.put(op, Set.of());
    }
    FIELDS.put("search", Set.of("query"));
    FIELDS.put("refine", Set.of("session", "query"));
    FIELDS.put("near", Set.of("radius"));
    FIELDS.put("page", Set.of("session", "page"));
    FIELDS.put("detail", Set.of("session", "row"));
    FIELDS.put("teleport_preview", Set.of("session", "row"));
    FIELDS.put("teleport", Set.of("session", "row", "token"));
    FIELDS.put("save", Set.of("session", "name"));
    FIELDS.put("run", Set.of("name"));
    FIELDS.put("export", Set.of("session"));
    FIELDS.put("protect", Set.of("session", "row", "case"));
    FIELDS.put("servers", Set.of("page"));
    FIELDS.put("aggregate", Set.of("session", "group", "page"));
    FIELDS.put("selection", Set.of("corner", "position"));
    FIELDS.put("rewind_preview", Set.of("query"));
    FIELDS.put("rewind_page", Set.of("plan", "page"));
    FIELDS.put("rewind_apply", Set.of("plan"));
  }

  static Models.Validation validate(String id, String op, Map<String, ?> fields, int max,
      long now) {
    Map<String, String> errors = new LinkedHashMap<>();
    Set<String> allowed = FIELDS.get(op);
    if (!id.matches("[A-Za-z0-9_-]{1,24}")) {
      errors.put("id", "Invalid request identity.");
    }
    // An unknown operation is checked against an empty field set, so every supplied field is also
    // flagged.
    if (allowed == null) {
      errors.put("op", "Unsupported operation.");
      allowed = Set.of();
    }
    for (String key : fields.keySet()) {
      if (!allowed.contains(key)) {
        errors.put(key, "Unsupported field for " + op + ".");
      }
    }
    for (String key : allowed) {
      Object v = fields.get(key);
      // Only query, position, and page for servers or aggregate may be left out; every other
      // allowed field is required.
      boolean optional = key.equals("query") || key.equals("position")
          || (key.equals("page") && Set.of("servers", "aggregate").contains(op));
      if (v == null) {
        // A key present with a null value counts as missing, even when the field is optional.
        if (fields.containsKey(key) || !optional) {
          errors.put(key, "This field is required.");
        }
        continue;
      }
      if (Set.of("page", "row", "radius").contains(key)) {
        // Upper bounds: radius 128, row 200, page 41 for rewind_page, 6 for servers and aggregate,
        // otherwise 200; page 42 in rewind_page gives "Enter an integer from 1 to 41."
        int upper = key.equals("radius") ? 128
            : key.equals("row") ? 200
            : op.equals("rewind_page") ? 41 : Set.of("servers", "aggregate").contains(op) ? 6 : 200;
        // Only integral boxed types are accepted, so a Double such as 3.0 is rejected even though
        // its value is whole.
        if (!(v instanceof Byte || v instanceof Short || v instanceof Integer || v instanceof Long)
            || !QueryValidator.integerIn(v.toString(), 1, upper)) {
          errors.put(key, "Enter an integer from 1 to " + upper + ".");
        }
        continue;
      }
      if (key.equals("position")) {
        List<?> list = v instanceof List<?> l ? l : null;
        // Needs exactly three integral coordinates, each from −32,000,000 to 32,000,000.
        if (list == null || list.size() != 3
            || list.stream().anyMatch(x -> !(x instanceof Byte || x instanceof Short
                || x instanceof Integer || x instanceof Long)
              || ((Number) x).longValue() < -32_000_000
              || ((Number) x).longValue() > 32_000_000)) {
          errors.put(key, "Position needs three integer coordinates within ±32,000,000.");
        }
        continue;
      }
      // Strings are checked for unpaired surrogates before the key-specific format rules, and both
      // errors can apply to the same key, with the later one replacing the earlier.
      if (v instanceof String s) {
        if (!validUnicode(s)) {
          errors.put(key, "Text contains an invalid Unicode surrogate.");
        }
        switch (key) {
          case "session" -> {
            // Only requires 36 characters of lowercase hex and hyphens, a looser check than TOKEN.
            if (!s.matches("[0-9a-f-]{36}")) {
              errors.put(key, "A current snapshot is required.");
            }
          }
          case "plan", "token" -> {
            if (!s.matches(TOKEN)) {
              errors.put(key, "A current reviewed plan is required.");
            }
          }
          case "name" -> {
            if (!s.matches("[A-Za-z0-9_-]{1,32}")) {
              errors.put(key, "Use 1–32 letters, digits, underscores or hyphens.");
            }
          }
          case "case" -> {
            // Length is measured in UTF-16 units.
            if (s.isBlank() || s.length() > 128) {
              errors.put(key, "Enter a nonblank case ID of at most 128 UTF-16 characters.");
            }
          }
          case "corner" -> {
            if (!Set.of("first", "second").contains(s)) {
              errors.put(key, "Choose first or second corner.");
            }
          }
          case "group" -> {
            if (!Set.of("action", "actor_id", "server_id", "namespace", "object_id", "outcome",
                "dimension", "time").contains(s)) {
              errors.put(key, "Choose a supported aggregation group.");
            }
          }
          case "query" -> {
            // Rewind rules apply only to rewind_preview; filter errors are keyed by filter name
            // and merged in, replacing any message already stored under the same key.
            errors.putAll(QueryValidator.validate(s, op.equals("rewind_preview"), now));
          }
        }
      } else {
        errors.put(key, "Enter text.");
      }
    }
    Map<String, Object> payload = new LinkedHashMap<>();
    payload.put("v", 1);
    payload.put("id", id);
    payload.put("op", op);
    // Fields are added after v, id and op; none of those three names is an allowed field, so any
    // such key has already been reported as unsupported.
    payload.putAll(fields);
    String json = "";
    try {
      json = GSON.toJson(payload);
    } catch (RuntimeException e) {
      errors.put("request", "Cannot encode request.");
    }
    if (json.length() > max) {
      errors.put("request", "Complete request is " + json.length() + " / "
          + max + " UTF-16 characters. Shorten filters.");
    }
    // The JSON is returned even when the request is invalid, so callers must check valid before
    // sending.
    return new Models.Validation(errors.isEmpty(), errors, json.length(), json);
  }

  static boolean validUnicode(String s) {
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (Character.isHighSurrogate(c)) {
        i++;
        if (i >= s.length() || !Character.isLowSurrogate(s.charAt(i))) {
          return false;
        }
      } else if (Character.isLowSurrogate(c)) {
        return false;
      }
    }
    return true;
  }
}
