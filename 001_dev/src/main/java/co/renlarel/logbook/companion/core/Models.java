/*
 * Immutable records for connection availability, request submission and validation results,
 * evidence events, paged snapshots and the combined view state, plus helpers that read typed
 * values out of loosely typed maps. Compact constructors copy incoming maps, sets and lists into
 * unmodifiable forms, so the caller's collections can change afterwards without touching the
 * record. The string and number helpers return "" and 0 for absent or mistyped entries, and the
 * evidence accessors depend on those defaults instead of null checks.
 */
package co.renlarel.logbook.companion.core;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

/** Immutable network/session state records. */
public final class Models {
  private Models() {
  }

  public enum Availability {
    DISCONNECTED, UNAVAILABLE, NEGOTIATING, READY, INCOMPATIBLE
  }

  public record Submission(boolean sent, String requestId, String message, int utf16Length,
      long retryAfterMillis) {
  }

  /**
   * The errors map is copied into a LinkedHashMap, so messages keep the order in which validation
   * added them.
   */
  public record Validation(boolean valid, Map<String, String> errors, int utf16Length, String json) {
    public Validation {
      errors = Collections.unmodifiableMap(new LinkedHashMap<>(errors));
    }
  }

  public record EvidenceEvent(Map<String, Object> fields, int retainedBytes) {
    public EvidenceEvent {
      // immutableMap iterates the source, so a null fields map fails here with a
      // NullPointerException.
      fields = immutableMap(fields);
    }

    public String eventId() {
      return string(fields, "event_id");
    }

    public String serverId() {
      return string(fields, "server_id");
    }

    public String action() {
      return string(fields, "action");
    }

    public String outcome() {
      return string(fields, "outcome");
    }

    public long timestamp() {
      return number(fields, "timestamp");
    }

    public String utcTime() {
      // A timestamp of 0 covers both a missing and a non-numeric value; any other value is
      // rendered as an ISO-8601 UTC instant, e.g. 1000 gives 1970-01-01T00:00:01Z.
      return timestamp() == 0 ? "Unknown time" : Instant.ofEpochMilli(timestamp()).toString();
    }

    public String coordinates() {
      // Reads the raw entries, so a missing axis appears as the text "null" in the result.
      return fields.get("x") + ", " + fields.get("y") + ", " + fields.get("z");
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> metadata() {
      // Returns null when the event has no metadata entry, which quality() checks before using it.
      return (Map<String, String>) fields.get("metadata");
    }

    /**
     * The checks run in priority order, so an attempted event with no timestamp is reported as
     * legacy rather than attempted; action() and outcome() return "" when absent, so the equals
     * calls cannot hit null.
     */
    public String quality() {
      if (timestamp() == 0) {
        return "Legacy / unknown time";
      }
      if (action().equals("inventory.slot_snapshot")) {
        return "Slot observation / no verified transfer";
      }
      if (outcome().equals("attempted")) {
        return "Attempted / completion unproven";
      }
      if (outcome().equals("observed")) {
        return "Observed";
      }
      // Only reached for other outcomes; an event without metadata keeps its plain outcome.
      if (metadata() != null && metadata().containsKey("before") && metadata().containsKey("after")) {
        return "Captured before / after";
      }
      return outcome();
    }
  }

  public record Snapshot(Map<String, Object> header, NavigableMap<Integer, EvidenceEvent> records,
      Set<Integer> receivedPages, boolean partial, boolean failed) {
    public Snapshot {
      header = immutableMap(header);
      // Copying into a TreeMap keeps rows in ascending key order whatever ordering the supplied
      // map had.
      records = Collections.unmodifiableNavigableMap(new TreeMap<>(records));
      receivedPages = Set.copyOf(receivedPages);
    }

    public String session() {
      return string(header, "session");
    }

    public int total() {
      // The long from number() is narrowed to int, so values outside the int range wrap.
      return (int) number(header, "total");
    }

    public int pages() {
      return (int) number(header, "pages");
    }
  }

  public record ViewState(long generation, String connectionIdentity, Availability availability,
      Set<String> features, String message, boolean pending, boolean oldRows, boolean incomplete,
      Snapshot snapshot, EvidenceEvent detail, Map<String, Object> rewind,
      List<Map<String, Object>> rewindSteps, Map<String, Object> summary,
      Map<String, Object> coverage, String status, long planExpiresAtMillis, boolean canApply,
      String reviewedPlan) {
    /**
     * Set.copyOf and List.copyOf reject null collections and null elements, and Set.copyOf also
     * rejects duplicate elements; header, snapshot and detail are stored as given.
     */
    public ViewState {
      features = Set.copyOf(features);
      rewind = immutableMap(rewind);
      summary = immutableMap(summary);
      coverage = immutableMap(coverage);
      rewindSteps = List.copyOf(rewindSteps);
    }
  }

  /**
   * Returns the entry only when it is a String; a missing key or any other type yields "".
   */
  public static String string(Map<String, ?> map, String key) {
    Object v = map.get(key);
    return v instanceof String s ? s : "";
  }

  public static long number(Map<String, ?> map, String key) {
    Object v = map.get(key);
    return v instanceof Number n ? n.longValue() : 0;
  }

  public static Map<String, Object> immutableMap(Map<String, ?> source) {
    LinkedHashMap<String, Object> result = new LinkedHashMap<>();
    source.forEach((k, v) -> result.put(k, immutable(v)));
    return Collections.unmodifiableMap(result);
  }

  /**
   * Converts nested maps and lists recursively; nested map keys pass through String.valueOf, so a
   * key 1 becomes "1", and lists become unmodifiable through Stream.toList, while every other
   * value is kept by reference.
   */
  private static Object immutable(Object value) {
    if (value instanceof Map<?, ?> map) {
      LinkedHashMap<String, Object> result = new LinkedHashMap<>();
      map.forEach((k, v) -> result.put(String.valueOf(k), immutable(v)));
      return Collections.unmodifiableMap(result);
    }
    if (value instanceof List<?> list) {
      return list.stream().map(Models::immutable).toList();
    }
    return value;
  }
}
