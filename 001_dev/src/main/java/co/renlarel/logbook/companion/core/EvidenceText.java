/*
 * Turns event maps into display strings: actor names, action verbs, quality notes, object lines,
 * timestamps and coordinates. Records whose integration is "logbook:legacy" take separate wording
 * in legacyAction, quality, objectLine and action. action joins a VERBS entry with the outcome,
 * and summary combines actorLabel, action and the object. hasKnownLocation decides whether an
 * event carries a usable dimension and finite position, and ActivityLens relies on it before
 * plotting.
 */
package co.renlarel.logbook.companion.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.Locale;
import java.util.Map;

/**
 * Presentation text for evidence records, isolated from Minecraft classes.
 */
public final class EvidenceText {
    /**
     * action tests membership here, but it returns the verb only for completed outcomes; an
     * unlisted action falls back to its raw ID.
     */
    private static final Map<String, String> VERBS = Map.ofEntries(
            Map.entry("block.change", "nearby block changed"),
            Map.entry("fluid.change", "fluid changed"),
            Map.entry("fire.change", "fire changed"),
            Map.entry("explosion.block", "explosion destroyed"),
            Map.entry("block.break", "broke"),
            Map.entry("block.place", "placed"),
            Map.entry("item.drop", "dropped"),
            Map.entry("item.pickup", "picked up"),
            Map.entry("menu.open", "opened menu"),
            Map.entry("merchant.trade", "traded for"),
            Map.entry("inventory.slot_snapshot", "slot observation"),
            Map.entry("container.slot_change", "slot change"),
            Map.entry("container.deposit", "deposited"),
            Map.entry("container.withdraw", "withdrew"),
            Map.entry("ae2.deposit", "deposited"),
            Map.entry("ae2.withdraw", "withdrew"),
            Map.entry("refinedstorage.deposit", "deposited"),
            Map.entry("refinedstorage.withdraw", "withdrew"),
            Map.entry("create.block_change", "block change"),
            Map.entry("carryon.block_pickup", "picked up block"),
            Map.entry("carryon.block_place", "placed block"),
            Map.entry("rewind.block", "restored block"),
            Map.entry("rewind.apply", "restoration request"),
            Map.entry("logbook.gap", "capture gap"),
            Map.entry("logbook.access", "investigation access"),
            Map.entry("player.state", "position observation"));

    private EvidenceText() {
    }

    public static boolean legacy(Map<String, ?> event) {
        return Models.string(event, "integration").equals("logbook:legacy");
    }

    /** Player-position observations are location evidence, not block work. */
    public static boolean positionSample(Map<String, ?> event) {
        return Models.string(event, "action").equals("player.state");
    }

    public static String actorLabel(Map<String, ?> event) {
        // A bare UUID without a name is shown as a shortened ID.
        var name = Models.string(event, "actor_name");
        var identity = Models.string(event, "actor_id");
        // The pattern matches a canonical 36-character UUID. For example,
        // "123e4567-e89b-12d3-a456-426614174000" becomes "ID 123e4567…4000", since substring(32)
        // keeps the last four characters.
        if (name.isBlank() && identity.matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}"))
            return "ID " + identity.substring(0, 8) + "…" + identity.substring(32);
        return actor(event);
    }

    public static String legacyAction(Map<String, ?> event) {
        // Six actions get legacy wording; any other action is returned raw.
        return switch (Models.string(event, "action")) {
            case "player.state" -> "Position sample";
            case "block.break" -> "Block break recorded";
            case "block.place" -> "Block placement recorded";
            case "item.drop" -> "Item drop recorded";
            case "item.pickup" -> "Item pickup recorded";
            case "inventory.slot_snapshot" -> "Inventory slot sample";
            default -> Models.string(event, "action");
        };
    }

    public static String quality(Map<String, ?> event) {
        // The checks run in priority order and the first match wins; for example, an attempted
        // outcome with before/after metadata still reads "Attempted; completion unproven".
        if (legacy(event))
            return positionSample(event) ? "LEGACY · position sample; not a block action"
                    : "LEGACY · completion not recorded";
        if (positionSample(event))
            return "Position sample · movement alone proves no block action";
        // Only a zero timestamp is flagged here; future timestamps pass through.
        if (Models.number(event, "timestamp") == 0)
            return "Time not recorded";
        if (Models.string(event, "action").equals("inventory.slot_snapshot"))
            return "Slot observation; no transfer proof";
        var outcome = Models.string(event, "outcome");
        if (outcome.equals("attempted"))
            return "Attempted; completion unproven";
        if (event.get("metadata") instanceof Map<?, ?> metadata && metadata.containsKey("before")
                && metadata.containsKey("after"))
            return "Captured before / after · " + outcome;
        return switch (outcome) {
            case "completed" -> "Completion recorded";
            case "observed" -> "Observation recorded";
            case "", "unknown" -> "Outcome not recorded";
            default -> "Recorded outcome: " + outcome;
        };
    }

    /** Human display for compact block-state IDs such as minecraft:chest or
     * minecraft:oak_stairs[facing=north]. It is only formatting. */
    public static String friendlyState(String state) {
        // Every "minecraft:" and every underscore is replaced, so
        // "minecraft:oak_stairs[facing=north]" becomes "oak stairs[facing=north]".
        return state.replace("minecraft:", "").replace('_', ' ');
    }

    /** Block locations show whole block coordinates; others are rounded to two decimals. */
    public static String displayLocation(Map<String, ?> event) {
        // This is an exact, case-sensitive match on "block"; a missing kind yields the default
        // text and takes the rounded path.
        if (locationKind(event).equals("block"))
            return "X " + blockCoordinate(event.get("x")) + "  Y " + blockCoordinate(event.get("y"))
                    + "  Z " + blockCoordinate(event.get("z"));
        return "X " + rounded(event.get("x")) + "  Y " + rounded(event.get("y"))
                + "  Z " + rounded(event.get("z"));
    }

    private static String blockCoordinate(Object raw) {
        if (!(raw instanceof Number number) || !Double.isFinite(number.doubleValue()))
            return "?";
        // Flooring gives the containing block, so -0.5 shows as -1.
        return Long.toString((long) Math.floor(number.doubleValue()));
    }

    private static String rounded(Object raw) {
        if (!(raw instanceof Number number) || !Double.isFinite(number.doubleValue()))
            return "?";
        // For example, 12.345 shows as "12.35", 4.0 as "4", and 100.00 as "100", because
        // toPlainString avoids the "1E+2" form that stripTrailingZeros leaves.
        return BigDecimal.valueOf(number.doubleValue()).setScale(2, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }

    public static String objectLine(Map<String, ?> event) {
        // Position samples show coordinates instead of an object. A blank object ends early, and
        // legacy block actions return the raw ID.
        if (positionSample(event))
            return displayLocation(event);
        var object = Models.string(event, "object_id");
        if (object.isBlank())
            return "Object not recorded";
        var action = Models.string(event, "action");
        // Legacy block objects are shown unchanged.
        if (legacy(event) && action.startsWith("block."))
            return object;
        if (!legacy(event)) {
            // Block rows show the readable state without a count.
            object = friendlyState(object);
            if (locationKind(event).equals("block"))
                return object;
        }
        // For example, non-legacy "minecraft:oak_log" with quantity 3 gives "oak log ×3", while
        // the legacy form gives "minecraft:oak_log ×3 (stored count)".
        var quantity = " ×" + Models.number(event, "quantity");
        // A legacy quantity is a stored count.
        return object + (legacy(event) ? quantity + " (stored count)" : quantity);
    }

    public static String actor(Map<String, ?> event) {
        var kind = Models.string(event, "actor_kind");
        var name = Models.string(event, "actor_name");
        // The name falls back to actor_id, then to a kind-based default. A named fake player such
        // as "miner" becomes "miner (fake player)".
        if (name.isBlank())
            name = Models.string(event, "actor_id");
        if (name.isBlank())
            name = kind.equals("automation") ? "Automation"
                    : kind.equals("fake_player") ? "Fake player" : "Unknown actor";
        // Preserve fake players and machines as visibly different evidence
        // categories.
        if (kind.equals("fake_player") && !name.equals("Fake player"))
            name += " (fake player)";
        if (kind.equals("automation") && !name.equals("Automation"))
            name += " (automation)";
        return name;
    }

    public static String action(Map<String, ?> event) {
        if (legacy(event))
            return legacyAction(event);
        var action = Models.string(event, "action");
        var outcome = Models.string(event, "outcome");
        // An unlisted action that is not completed shows as "outcome / action", as in "denied /
        // menu.close".
        if (!VERBS.containsKey(action))
            return outcome.equals("completed") ? action : outcome + " / " + action;
        var verb = VERBS.get(action);
        // A listed action that is not completed shows the outcome plus the action with dots and
        // underscores turned into spaces. For example, an attempted block.break reads "attempted
        // block break", and a slot snapshot reads "observed slot contents".
        return outcome.equals("completed") ? verb : outcome + " "
                + (action.equals("inventory.slot_snapshot") ? "slot contents" : action.replace('.', ' ').replace('_', ' '));
    }

    public static String summary(Map<String, ?> event) {
        // Gap records replace the whole summary and drop actor and object.
        if (Models.string(event, "action").equals("logbook.gap"))
            return "Capture gap / completeness unknown";
        var object = Models.string(event, "object_id");
        return actorLabel(event) + "  " + action(event) + (object.isBlank() ? "" : "  " + object);
    }

    public static String utc(Map<String, ?> event) {
        long timestamp = Models.number(event, "timestamp");
        // Any non-zero timestamp, negative included, is formatted as an ISO-8601 UTC instant
        // ending in Z.
        return timestamp == 0 ? "Unknown time" : Instant.ofEpochMilli(timestamp).toString();
    }

    public static String location(Map<String, ?> event) {
        return coordinate(event.get("x")) + ", " + coordinate(event.get("y")) + ", "
                + coordinate(event.get("z"));
    }

    private static String coordinate(Object raw) {
        if (raw instanceof Number number) {
            double value = number.doubleValue();
            // Integral values print without a decimal, so 64.0 gives "64" and 64.5 gives "64.5".
            return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
        }
        return "?";
    }

    public static String locationKind(Map<String, ?> event) {
        // Without a string location_kind in metadata, the default text is returned. That default
        // passes hasKnownLocation, because it matches none of its rejected kinds.
        return event.get("metadata") instanceof Map<?, ?> metadata
                && metadata.get("location_kind") instanceof String kind ? kind
                        : "Unspecified location kind";
    }

    /** A concrete dimension and finite position are required, not fabricated. */
    public static boolean hasKnownLocation(Map<String, ?> event) {
        var dimension = Models.string(event, "dimension");
        var kind = locationKind(event).toLowerCase(Locale.ROOT);
        // "unknown" and "unavailable" are rejected only as exact kinds, while "placeholder" is
        // rejected anywhere in the text.
        if (dimension.isBlank() || dimension.equals("logbook:unknown") || kind.equals("unknown")
                || kind.equals("unavailable") || kind.contains("placeholder"))
            return false;
        for (var key : new String[] {"x", "y", "z"}) {
            if (!(event.get(key) instanceof Number number) || !Double.isFinite(number.doubleValue()))
                return false;
        }
        // A kind mentioning "unavailable" stays unknown unless it names a
        // player position or a machine.
        return !kind.contains("unavailable") || kind.contains("player position")
                || kind.contains("machine");
    }
}
