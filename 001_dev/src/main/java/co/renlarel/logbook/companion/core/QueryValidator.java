/*
 * Checks a space-separated key=value filter string and returns a map from field to message, which
 * is empty when the query is acceptable. Checks run in a fixed order and write with put, so a
 * later problem on the same key replaces the earlier message. Without time filters the window is
 * the last 24 hours, ending one millisecond after now because the end is exclusive. Rewind mode
 * additionally rejects scope and paging keys. terms() splits a query the same way but performs no
 * validation.
 */
package co.renlarel.logbook.companion.core;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Query validation; wildcard action IDs are rejected. */
public final class QueryValidator {
  private QueryValidator() {
  }

  private static final Set<String> KEYS = Set.of("since", "after", "before", "player", "action",
      "outcome", "mod", "object", "dimension", "world", "box", "limit", "source", "servers",
      "cluster");
  /**
   * Filters that rewind rejects, because rewind works on the accepted server selection.
   */
  static final Set<String> REWIND_FORBIDDEN = Set.of("source", "servers", "cluster", "world",
      "dimension", "box", "limit");

  public static Map<String, String> validate(String query, boolean rewind, long nowMillis) {
    Map<String, String> errors = new LinkedHashMap<>();
    Map<String, String> terms = new LinkedHashMap<>();
    // Length is counted in UTF-16 units, and parsing continues so that other errors are still
    // reported.
    if (query.length() > 2048) {
      errors.put("query", "Query exceeds 2,048 UTF-16 characters.");
    }
    // Trimming first means a blank query yields only an empty term, which is skipped, leaving the
    // defaults in place.
    for (String term : query.trim().split("\\s+")) {
      if (term.isEmpty()) {
        continue;
      }
      int equal = term.indexOf('=');
      // equal < 1 catches a missing '=' (-1) and a leading '=' (0); a trailing '=' would give an
      // empty value. "a=b=c" splits into key a and value "b=c".
      if (equal < 1 || equal == term.length() - 1) {
        errors.put("query", "Use key=value filters, separated by spaces.");
        continue;
      }
      String key = term.substring(0, equal);
      String value = term.substring(equal + 1);
      if (!KEYS.contains(key)) {
        errors.put(key, "Unknown filter: " + key);
      }
      // For a duplicate key the first value is kept and the key is flagged.
      if (terms.putIfAbsent(key, value) != null) {
        errors.put(key, "Use this filter only once.");
      }
      if (rewind && REWIND_FORBIDDEN.contains(key)) {
        errors.put(key, "Rewind uses the accepted server selection; omit " + key + ".");
      }
    }
    String source = terms.getOrDefault("source", "local");
    if (!Set.of("local", "central", "combined").contains(source)) {
      errors.put("source", "Choose local, central or combined.");
    }
    if (terms.containsKey("servers") && source.equals("local")) {
      errors.put("servers", "Server scope requires central or combined evidence.");
    }
    if (terms.containsKey("cluster") && !source.equals("central")) {
      errors.put("cluster", "Cluster scope requires source=central.");
    }
    if (terms.containsKey("since") && terms.containsKey("after")) {
      errors.put("since", "Choose a relative interval or an absolute start, not both.");
    }
    // Default start is 24 hours before now, clamped so it never precedes the epoch.
    long after = Math.max(0, nowMillis - 86_400_000);
    long before = nowMillis + 1;
    if (terms.containsKey("since")) {
      String s = terms.get("since");
      // The pattern limits the amount to 1–999999 with a unit of minutes, hours or days; for "2h"
      // the start becomes now − 2 × 3,600,000, which is now − 7,200,000.
      if (!s.matches("[1-9][0-9]{0,5}[mhd]")) {
        errors.put("since", "Use a positive duration without leading zeroes, such as 30m, 2h or 7d.");
      } else {
        long amount = Long.parseLong(s.substring(0, s.length() - 1));
        long unit = s.endsWith("m") ? 60_000L : s.endsWith("h") ? 3_600_000L : 86_400_000L;
        after = nowMillis - amount * unit;
        if (amount < 1 || after < 0) {
          errors.put("since", "Interval must be positive and start after the Unix epoch.");
        }
      }
    }
    // An absolute after or before overrides the default or since-derived bound; an unparsable
    // value is reported and the earlier bound stays in place.
    for (String key : List.of("after", "before")) {
      if (terms.containsKey(key)) {
        try {
          long value = Instant.parse(terms.get(key)).toEpochMilli();
          if (value < 0) {
            errors.put(key, "Time must not precede the Unix epoch.");
          }
          if (key.equals("after")) {
            after = value;
          } else {
            before = value;
          }
        } catch (RuntimeException e) {
          errors.put(key, "Use an ISO UTC time, e.g. 2026-09-14T00:00:00Z.");
        }
      }
    }
    // Equal bounds also fail, since the end is exclusive and the window would be empty.
    if (after >= before) {
      errors.put("before", "End must be later than start (end is exclusive).");
    }
    if (terms.containsKey("limit") && !integerIn(terms.get("limit"), 1, 50)) {
      errors.put("limit", "Rows per page must be an integer from 1 to 50.");
    }
    if (terms.containsKey("box")) {
      // The -1 limit keeps trailing empty parts, so "1,2,3,4,5," gives six parts and the empty
      // last one fails parsing; indexes 0–2 are the minimum corner and 3–5 the maximum.
      String[] parts = terms.get("box").split(",", -1);
      double[] box = new double[6];
      boolean good = parts.length == 6;
      if (good) {
        for (int i = 0; i < 6; i++) {
          try {
            box[i] = Double.parseDouble(parts[i]);
            good &= Double.isFinite(box[i]) && Math.abs(box[i]) <= 32_000_000;
          } catch (NumberFormatException e) {
            good = false;
          }
        }
      }
      if (good) {
        good = box[0] <= box[3] && box[1] <= box[4] && box[2] <= box[5];
      }
      if (!good) {
        errors.put("box", "Use six finite coordinates within ±32,000,000, with minimum ≤ maximum.");
      }
    }
    // The -1 split also catches leading, trailing or doubled commas, such as ",a" or "a,,b".
    for (String key : List.of("action", "servers")) {
      if (terms.containsKey(key)
          && Arrays.stream(terms.get(key).split(",", -1)).anyMatch(String::isEmpty)) {
        errors.put(key, "Comma-separated values cannot be empty.");
      }
    }
    if (terms.getOrDefault("action", "").contains("*")) {
      errors.put("action",
          "Use exact action IDs; wildcards are unsupported.");
    }
    return errors;
  }

  /**
   * Unlike validate, a repeated key keeps its last value, terms without '=' or with a leading '='
   * are dropped, and empty values are kept.
   */
  public static Map<String, String> terms(String query) {
    Map<String, String> result = new LinkedHashMap<>();
    for (String term : query.trim().split("\\s+")) {
      int i = term.indexOf('=');
      if (i > 0) {
        result.put(term.substring(0, i), term.substring(i + 1));
      }
    }
    return Collections.unmodifiableMap(result);
  }

  /**
   * Only plain digits pass, so signs are rejected; "007" counts as 7, and a digit string too long
   * for a long throws NumberFormatException, which yields false.
   */
  static boolean integerIn(String value, int min, int max) {
    try {
      return value.matches("[0-9]+") && Long.parseLong(value) >= min && Long.parseLong(value) <= max;
    } catch (RuntimeException e) {
      return false;
    }
  }
}
