package co.renlarel.logbook.companion.core;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Semantic interpretation of the block-corner evidence convention.
 *
 * <p>A whole-number block-action coordinate is the lower corner of that integer
 * grid cell. A +.5 coordinate is such a cube centre. Anything else is point
 * evidence.</p>
 */
public final class BlockEvidenceLocation {
    public enum Kind {
        /** Lower corner of the evidenced block cell. */
        CORNER,
        /** Centre of the evidenced block. */
        CENTER,
        /** Point observation without a block-cell convention. */
        POINT
    }

    /**
     * Membership in this set is what makes an action a block action for classify.
     */
    private static final Set<String> ACTIONS = Set.of("block.break", "block.place",
            "block.change", "fluid.change", "fire.change", "explosion.block", "create.block_change",
            "carryon.block_pickup", "carryon.block_place", "rewind.block");
    private static final String[] COORDINATES = {"x", "y", "z"};

    private BlockEvidenceLocation() {}

    /**
     * Only the listed block actions with three finite numeric coordinates can be CORNER or CENTER.
     */
    public static Kind classify(Map<String, ?> event) {
        if (event == null || !(event.get("action") instanceof String action)
                || !ACTIONS.contains(action))
            return Kind.POINT;
        // Location kinds naming an actor, machine, source or unknown place are
        // point positions, not block cells.
        if (event.get("metadata") instanceof Map<?, ?> metadata
                && metadata.get("location_kind") instanceof String kind) {
            var lower = kind.toLowerCase(Locale.ROOT);
            if (lower.contains("player") || lower.contains("entity") || lower.contains("machine")
                    || lower.contains("source") || lower.contains("unknown")
                    || lower.contains("unavailable") || lower.contains("unspecified")
                    || lower.contains("placeholder"))
                return Kind.POINT;
        }
        boolean corner = true, center = true;
        for (var key : COORDINATES) {
            if (!(event.get(key) instanceof Number number))
                return Kind.POINT;
            double value = number.doubleValue();
            if (!Double.isFinite(value))
                return Kind.POINT;
            // The fraction uses floor, so -2.5 gives 0.5 and counts as a centre.
            double fraction = value - Math.floor(value);
            corner &= fraction == 0.0;
            center &= fraction == 0.5;
        }
        // All three axes must agree. For example 1, 2, 3.5 is a POINT.
        return corner ? Kind.CORNER : center ? Kind.CENTER : Kind.POINT;
    }

    public static boolean block(Map<String, ?> event) {
        return classify(event) != Kind.POINT;
    }
}
