/*
 * Turns user filter text into a canonical query of space-separated key=value terms and later
 * rewrites such queries. parse normalises aliases, validates keys and values, converts relative
 * times to instants and sets aside a range as a separate radius. nearby turns that radius into a
 * box around a position, and refine merges a follow-up query into an existing one. join writes the
 * canonical form and terms reads it back, keeping term order.
 */
package co.renlarel.logbook.core;

import java.time.Instant;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Shared Logbook DSL and immutable snapshot query refinement; no side effects. */
public final class CommandFilters {
    private CommandFilters() {}

    /**
     * Matches one number-plus-unit chunk; duration chains these matches.
     */
    private static final Pattern DURATION = Pattern.compile("([0-9]+)([smhdw])");

    /**
     * query holds every filter except range; radius is null when no range was given.
     */
    public record Parsed(String query, Integer radius) {}

    public static Parsed parse(String input, long now) {
        // The length limit is checked before stripping, so surrounding whitespace counts toward
        // the 2048.
        if (input.length() > 2048) throw new IllegalArgumentException("Query is limited to 2048 characters");
        Map<String, String> filters = new LinkedHashMap<>();
        Integer radius = null;
        for (String term : input.strip().split("\\s+")) {
            if (term.isEmpty()) continue;
            int equals = term.indexOf('=');
            int colon = term.indexOf(':');
            // The separator is whichever of ':' or '=' comes first, but ':' only if not at index
            // 0: "after:2h" splits at ':', "box=1,2:3" at '=', and "a:b=c" gives key "a", value
            // "b=c".
            boolean colonSyntax = colon > 0 && (equals < 0 || colon < equals);
            int separator = colonSyntax ? colon : equals;
            // Catches both a missing separator (-1) and one at index 0; ":x" also ends here
            // because it falls back to '=', which is absent.
            if (separator < 1) throw new IllegalArgumentException("Use key=value or key:value; example: range:8 after:2h player:Alex");
            String key = term.substring(0, separator);
            String value = term.substring(separator + 1);
            key = switch (key) {
                case "r", "radius" -> "range";
                case "t", "time" -> "since";
                case "p" -> "player";
                case "a" -> "action";
                case "o" -> "object";
                default -> key;
            };
            // These two aliases apply only to colon syntax; "source=x" keeps key "source" and must
            // then be listed in Query.KEYS.
            if (colonSyntax && key.equals("source")) key = "player";
            if (colonSyntax && key.equals("world")) key = "dimension";
            if (value.isEmpty() || value.startsWith("!")) throw new IllegalArgumentException("Empty values and exclusion (!) filters are not supported: " + key);
            // range never enters the filter map, so its repeat check is made here instead of by
            // putIfAbsent below.
            if (key.equals("range")) {
                if (radius != null) throw new IllegalArgumentException("Repeated range filter");
                try {
                    radius = Integer.valueOf(value);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("range must be 1..128 blocks");
                }
                if (radius < 1 || radius > 128) throw new IllegalArgumentException("range must be 1..128 blocks");
                continue;
            }
            if (key.equals("action")) {
                // The -1 limit keeps empty items, so "block-break,,x" becomes "block.break,,x";
                // each comma-separated action is mapped on its own.
                value = Arrays.stream(value.split(",", -1)).map(v -> switch (v) {
                    case "block-break", "block_destroyed" -> "block.break";
                    case "block-place", "block_placed" -> "block.place";
                    case "item-drop", "item_dropped" -> "item.drop";
                    case "item-pickup", "item_picked_up" -> "item.pickup";
                    default -> v;
                }).collect(Collectors.joining(","));
            }
            // A value containing 'T' is passed on unchanged as an absolute time; anything else is
            // a duration before now, e.g. "after:2h" becomes the ISO-8601 instant for now minus
            // 7,200,000 ms.
            if ((key.equals("after") || key.equals("before")) && !value.contains("T")) {
                value = Instant.ofEpochMilli(now - duration(value)).toString();
            }
            if (!Query.KEYS.contains(key)) throw new IllegalArgumentException("Unknown filter: " + key);
            // Keys are compared after aliasing, so "p:Alex player:Bob" is rejected as a repeat.
            if (filters.putIfAbsent(key, value) != null) throw new IllegalArgumentException("Repeated filter: " + key);
        }
        if (radius != null && filters.containsKey("box")) {
            throw new IllegalArgumentException("Use range or box, not both");
        }
        return new Parsed(join(filters), radius);
    }

    /**
     * Chunks must follow one another with no gaps: "1d2h" gives 86,400,000 + 7,200,000 =
     * 93,600,000 ms. A gap ("1d x2h") or trailing text is rejected, and so is a total of zero,
     * including "0m" or empty text. Long overflow or an over-long digit string is reported as too
     * large.
     */
    public static long duration(String text) {
        Matcher matcher = DURATION.matcher(text);
        int end = 0;
        long total = 0;
        try {
            while (matcher.find()) {
                if (matcher.start() != end) throw new IllegalArgumentException("Invalid duration: " + text);
                long unit = switch (matcher.group(2)) {
                    case "s" -> 1_000L;
                    case "m" -> 60_000L;
                    case "h" -> 3_600_000L;
                    case "d" -> 86_400_000L;
                    default -> 604_800_000L;
                };
                total = Math.addExact(total, Math.multiplyExact(Long.parseLong(matcher.group(1)), unit));
                end = matcher.end();
            }
        } catch (ArithmeticException | NumberFormatException e) {
            throw new IllegalArgumentException("Duration is too large");
        }
        if (end != text.length() || total <= 0) {
            throw new IllegalArgumentException("Use a duration such as 30m, 2h, 1d2h or 1w");
        }
        return total;
    }

    /**
     * Floors the position and builds a box of radius r, adding 0.999 to the upper bounds so the
     * whole top block is included: x=10.7 with r=8 gives x from 2.0 to 18.999. A dimension filter
     * must match the current one, and a query from parse has no box to overwrite.
     */
    public static String nearby(Parsed parsed, double x, double y, double z, String dimension) {
        if (parsed.radius() == null) return parsed.query();
        Map<String, String> filters = terms(parsed.query());
        if (filters.containsKey("dimension") && !filters.get("dimension").equals(dimension)) {
            throw new IllegalArgumentException("Nearby range uses your current dimension");
        }
        int r = parsed.radius();
        double baseX = Math.floor(x), baseY = Math.floor(y), baseZ = Math.floor(z);
        filters.put("dimension", dimension);
        filters.put("box", (baseX - r) + "," + (baseY - r) + "," + (baseZ - r) + ","
                + (baseX + r + 0.999) + "," + (baseY + r + 0.999) + "," + (baseZ + r + 0.999));
        return join(filters);
    }

    /**
     * Both arguments must be canonical; keys in the refinement replace the same keys in the base,
     * while "before" and other keys are kept unless restated.
     */
    public static String refine(String base, String refinement) {
        Map<String, String> filters = terms(base);
        Map<String, String> changes = terms(refinement);
        // A new since or after filter replaces the other time filter of the original.
        if (changes.containsKey("since")) filters.remove("after");
        if (changes.containsKey("after")) filters.remove("since");
        filters.putAll(changes);
        return join(filters);
    }

    private static Map<String, String> terms(String query) {
        Map<String, String> terms = new LinkedHashMap<>();
        if (query.isBlank()) return terms;
        for (String term : query.split("\\s+")) {
            // Splitting at the first '=' keeps values that contain '=' intact; a repeated key
            // keeps the last value.
            String[] pair = term.split("=", 2);
            if (pair.length != 2) throw new IllegalArgumentException("Use key=value");
            terms.put(pair[0], pair[1]);
        }
        return terms;
    }

    private static String join(Map<String, String> filters) {
        return filters.entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining(" "));
    }
}
