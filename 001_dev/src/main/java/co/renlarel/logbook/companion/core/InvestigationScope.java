package co.renlarel.logbook.companion.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

/** Composes key=value search scopes and turns a search's filters into a rollback scope. */
public final class InvestigationScope {
  private InvestigationScope() {
  }

  /** A rollback's area in whole blocks, with the search filters a rewind preview accepts. */
  public record Rollback(SelectedArea area, String query) {
  }

  /** Joins filters as "k=v k=v" in map order; blank values are left out. */
  public static String serialize(Map<String, String> filters) {
    StringJoiner s = new StringJoiner(" ");
    filters.forEach((key, value) -> {
      // A blank value drops the key, which is how merge removes one.
      if (!value.isBlank()) {
        s.add(key + "=" + value);
      }
    });
    return s.toString();
  }

  /**
   * A changed key keeps its first position, a new key is appended and an empty value removes the
   * key. Example: "since=2h source=local player=a" with source="" and player=b gives "since=2h
   * player=b".
   */
  public static String merge(String query, Map<String, String> changes) {
    // The copy keeps first-seen order, so putAll leaves a changed key in place and appends a new
    // one.
    Map<String, String> terms = new LinkedHashMap<>(QueryValidator.terms(query));
    terms.putAll(changes);
    return serialize(terms);
  }

  /**
   * The cube of whole blocks within radius of the player's block position, from
   * CompanionClient.playerLocation(). An empty location means no world is joined.
   */
  public static SelectedArea nearby(Map<String, Object> location, int radius) {
    String dimension = Models.string(location, "dimension");
    if (dimension.isBlank() || !(location.get("x") instanceof Number x)
        || !(location.get("y") instanceof Number y) || !(location.get("z") instanceof Number z)) {
      throw new IllegalArgumentException("Join a world before searching nearby.");
    }
    // Example: radius 8 around (10, 64, -3) gives 2..18, 56..72, -11..5.
    return new SelectedArea(dimension, x.intValue() - radius, y.intValue() - radius,
        z.intValue() - radius, x.intValue() + radius, y.intValue() + radius, z.intValue() + radius);
  }

  /** Sets dimension= and box= the way AreaSelectionScreen writes a selected area. */
  public static String withArea(String query, SelectedArea area) {
    Map<String, String> changes = new LinkedHashMap<>();
    changes.put("dimension", area.dimension());
    changes.put("box", area.queryBox());
    return merge(query, changes);
  }

  /**
   * The search's box in the given dimension as whole blocks, and its filters without the keys a
   * rewind refuses. Each axis runs from the block holding the lower bound to the last block the
   * upper bound reaches into, so SelectedArea.queryBox() (max 5.999999999999999), the server's
   * near box (2.5..18.5) and the dock's one-block box (px..px+1) all map back to their blocks.
   * Throws IllegalArgumentException, with the message the user sees, when the dimension or box is
   * missing or malformed or the area is past the server's 32768 blocks.
   */
  public static Rollback rollback(String query, String dimension) {
    Map<String, String> terms = new LinkedHashMap<>(QueryValidator.terms(query));
    if (dimension == null || dimension.isBlank()) {
      throw new IllegalArgumentException("This search has no dimension. Search an area first.");
    }
    if (!terms.containsKey("box")) {
      throw new IllegalArgumentException("This search has no area. Search an area first.");
    }
    // The -1 limit keeps trailing empty fields, so "1,2,3,4,5," gives six parts and fails to parse
    // instead of shrinking to five.
    String[] parts = terms.get("box").split(",", -1);
    double[] box = new double[6];
    boolean good = parts.length == 6;
    for (int i = 0; good && i < 6; i++) {
      try {
        box[i] = Double.parseDouble(parts[i]);
        // The 32,000,000 bound keeps every floor below within int range.
        good = Double.isFinite(box[i]) && Math.abs(box[i]) <= 32_000_000;
      } catch (NumberFormatException e) {
        good = false;
      }
    }
    // Equal bounds are allowed here. Only reversed ones are refused.
    if (!good || box[0] > box[3] || box[1] > box[4] || box[2] > box[5]) {
      throw new IllegalArgumentException("This search's area is malformed. Search the area again.");
    }
    int[] block = new int[6];
    long volume = 1L;
    for (int i = 0; i < 3; i++) {
      block[i] = (int) Math.floor(box[i]);
      // A flat bound such as 5..5 still holds the block its lower bound sits in.
      block[i + 3] = Math.max(block[i], (int) Math.floor(Math.nextDown(box[i + 3])));
      long size = (long) block[i + 3] - block[i] + 1;
      // Each side is checked before it is multiplied in, so the product stays below 2^30 and
      // cannot overflow. Example: 32 x 32 x 33 = 33792 is refused.
      if (size > 32768L || (volume *= size) > 32768L) {
        throw new IllegalArgumentException("This search's area exceeds 32768 blocks. Search a "
            + "smaller area to roll it back.");
      }
    }
    // Forbidden keys are removed only after the area checks, which need box.
    terms.keySet().removeAll(QueryValidator.REWIND_FORBIDDEN);
    return new Rollback(new SelectedArea(dimension, block[0], block[1], block[2], block[3],
        block[4], block[5]), serialize(terms));
  }
}
