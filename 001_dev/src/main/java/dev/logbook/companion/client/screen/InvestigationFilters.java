/*
 * Holds search filters as string key/value pairs, checks them and joins them into a
 * space-separated key=value query. Entries keep insertion order, so query lists keys in the order
 * they were first set. In rewind mode, query and errors both ignore the scope keys (source,
 * servers, cluster, world, dimension, box, limit). New instances start with a local source and a
 * 24h relative window.
 */
package dev.logbook.companion.client.screen;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

final class InvestigationFilters {
    /**
     * set never stores a blank value, so get returning "" means the key is unset.
     */
    final Map<String, String> values = new LinkedHashMap<>();
    private static final Set<String> TIME = Set.of("after", "before");

    InvestigationFilters() {
        values.put("source", "local");
        values.put("since", "24h");
    }

    String get(String key) {
        return values.getOrDefault(key, "");
    }

    void set(String key, String value) {
        // Removing on blank is what lets the "All actions" preset and the clear button drop a
        // filter.
        if (value.isBlank()) values.remove(key);
        else values.put(key, value.trim());
    }

    String query(boolean rewind) {
        StringJoiner s = new StringJoiner(" ");
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (rewind
                    && Set.of("source", "servers", "cluster", "world", "dimension", "box", "limit").contains(entry.getKey()))
                continue;
            if (!entry.getValue().isBlank()) s.add(entry.getKey() + "=" + entry.getValue());
        }
        return s.toString();
    }

    Map<String, String> errors(boolean rewind) {
        Map<String, String> out = new LinkedHashMap<>();
        for (var e : values.entrySet()) {
            String key = e.getKey(), v = e.getValue();
            if (rewind
                    && Set.of("source", "servers", "cluster", "world", "dimension", "box", "limit").contains(key))
                continue;
            // query separates pairs with spaces, so a value with inner whitespace would not stay
            // one pair. Later checks for the same key replace this message.
            if (v.chars().anyMatch(Character::isWhitespace))
                out.put(key, "Use one value without spaces.");
            if (TIME.contains(key)) {
                try {
                    Instant.parse(v);
                } catch (Exception ex) {
                    out.put(key, "Use a UTC instant, e.g. 2026-09-14T00:00:00Z.");
                }
            }
            // Accepts one to six digits without a leading zero plus a unit: "30m" and "7d" pass,
            // while "0h" and "1000000d" fail.
            if (key.equals("since") && !v.matches("[1-9][0-9]{0,5}[mhd]"))
                out.put(key, "Use a positive duration such as 30m, 2h or 7d.");
            if (key.equals("limit")) {
                try {
                    int n = Integer.parseInt(v);
                    if (n < 1 || n > 50) throw new Exception();
                } catch (Exception ex) {
                    out.put(key, "Page size must be 1 to 50.");
                }
            }
            if (key.equals("box")) {
                try {
                    // The -1 limit keeps trailing empty parts, so "1,2,3,4,5,6," gives seven parts
                    // and fails instead of passing as six.
                    String[] parts = v.split(",", -1);
                    if (parts.length != 6) throw new Exception();
                    double[] n = new double[6];
                    for (int i = 0; i < 6; i++) {
                        n[i] = Double.parseDouble(parts[i]);
                        if (!Double.isFinite(n[i]) || Math.abs(n[i]) > 32_000_000) throw new Exception();
                    }
                    // Each axis needs min ≤ max: "0,0,0,10,64,10" passes, while "10,0,0,0,64,10"
                    // fails.
                    if (n[0] > n[3] || n[1] > n[4] || n[2] > n[5]) throw new Exception();
                } catch (Exception ex) {
                    out.put(key, "Use inclusive minX,minY,minZ,maxX,maxY,maxZ in order.");
                }
            }
        }
        // Because the constructor sets since=24h, an exact start is flagged until the relative
        // time is cleared.
        if (!get("since").isEmpty() && !get("after").isEmpty())
            out.put("after", "Clear relative time before using an exact start.");
        // Unparseable instants were already reported per key above, so a parse failure here is
        // ignored.
        try {
            if (!get("after").isEmpty()
                    && !get("before").isEmpty()
                    && !Instant.parse(get("after"))
                            .isBefore(Instant.parse(get("before"))))
                out.put("before", "End must be later than start.");
        } catch (Exception ignored) {}
        if (!rewind && !get("cluster").isEmpty() && !get("source").equals("central"))
            out.put("cluster", "Cluster scope requires central source.");
        if (!rewind && !get("servers").isEmpty() && get("source").equals("local"))
            out.put("servers", "Server scope requires central or combined source.");
        // Returns an immutable copy, so callers cannot change the error set.
        return Map.copyOf(out);
    }

    String relativeMeaning() {
        // When since is set, its description replaces any after/before range.
        return !get("since").isEmpty()
                ? "Previous " + get("since")
                        + " at server search start; exact resolved interval not supplied."
                : "UTC range: "
                        + (get("after").isEmpty() ? "server default start" : get("after"))
                        + " to "
                        + (get("before").isEmpty() ? "server search start" : get("before"))
                        + " (end exclusive).";
    }
}
