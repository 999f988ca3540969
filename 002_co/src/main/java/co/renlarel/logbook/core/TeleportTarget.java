/*
 * Checks that a stored event can serve as a teleport destination and copies its event id,
 * dimension and coordinates into a TeleportTarget. Each failed check throws an
 * IllegalArgumentException whose text explains the refusal.
 */
package co.renlarel.logbook.core;

/** A real stored location of this server and world that a player may be moved near. */
public record TeleportTarget(String eventId, String dimension, double x, double y, double z) {
    public static TeleportTarget from(Evidence event, String serverId, String worldId) {
        if (!event.server_id().equals(serverId) || !event.world_id().equals(worldId)) {
            throw new IllegalArgumentException("This event was recorded on another server or world, or in the older format; its location cannot be visited here");
        }
        // Both keys are checked, and a missing key reads as empty text, which matches none of the
        // markers.
        for (String key : new String[] {"location_kind", "position_kind"}) {
            String kind = event.metadata().getOrDefault(key, "");
            // Placeholder coordinates carry a note such as "zero is a placeholder" or
            // "coordinates unavailable".
            if (kind.contains("placeholder") || kind.contains("not applicable")
                    || kind.startsWith("unavailable") || kind.contains("coordinates unavailable")) {
                throw new IllegalArgumentException("This event has no real location: " + kind);
            }
        }
        // The pattern requires a lowercase namespace:path id, so "minecraft:overworld" passes,
        // while empty or upper-case text fails.
        if (event.dimension().equals("logbook:unknown")
                || !event.dimension().matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("This event's dimension is unknown");
        }
        // NaN or infinite coordinates are refused.
        if (!Double.isFinite(event.x()) || !Double.isFinite(event.y()) || !Double.isFinite(event.z())) {
            throw new IllegalArgumentException("This event's coordinates are not finite");
        }
        return new TeleportTarget(event.event_id(), event.dimension(), event.x(), event.y(), event.z());
    }
}
