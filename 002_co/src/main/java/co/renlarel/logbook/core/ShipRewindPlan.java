/*
 * Reduces recorded Sable ship evidence to a pose-only rewind plan. from scans the events of one
 * ship, requires them to share the requested server, world and dimension, and picks the earliest
 * and latest sable.ship_move by EvidenceRuntime.ORDER. The earliest move's pose_before becomes the
 * restore pose and the latest move's pose_after the current one. pose and samePose parse and
 * compare these seven-number strings.
 */
package co.renlarel.logbook.core;

import java.util.List;
import java.util.UUID;

/** Pose-only rewind of one Sable ship, built from its recorded movement. */
public record ShipRewindPlan(String id, String server, String world, String dimension, String ship,
                             String restore, String latest, String revision, int actions) {
    public static ShipRewindPlan from(List<Evidence> events, String server, String world, String dimension,
            String ship) {
        Evidence oldest = null, newest = null, revision = null;
        int actions = 0;
        for (Evidence e : events) {
            // Other ships' events are skipped before the identity check, so they never raise the
            // cross-identity error.
            if (!ship.equals(e.metadata().get("sable_ship"))) continue;
            if (!e.server_id().equals(server) || !e.world_id().equals(world) || !e.dimension().equals(dimension))
                throw new IllegalArgumentException("Ship evidence crosses server/world/dimension identity");
            // The newest event of this ship carrying ship_revision is tracked across all of its
            // actions, not only moves; the plan keeps its value, or empty text when none has one.
            if (e.metadata().containsKey("ship_revision")
                    && (revision == null || EvidenceRuntime.ORDER.compare(e, revision) > 0)) revision = e;
            if (!e.action().equals("sable.ship_move")) continue;
            actions++;
            if (oldest == null || EvidenceRuntime.ORDER.compare(e, oldest) < 0) oldest = e;
            if (newest == null || EvidenceRuntime.ORDER.compare(e, newest) > 0) newest = e;
        }
        if (oldest == null) throw new IllegalArgumentException("No recorded movement of ship " + ship + " in this window");
        // A move missing pose_before or pose_after yields empty text, which splits into one part,
        // so pose rejects it as malformed inside samePose.
        String restore = oldest.metadata().getOrDefault("pose_before", "");
        String latest = newest.metadata().getOrDefault("pose_after", "");
        // With moves p0 to p1 and then p1 to p2, restore is p0 and latest is p2; because they
        // differ, the plan is built.
        if (samePose(restore, latest)) throw new IllegalArgumentException("Ship ended this window at its starting pose; nothing to rewind");
        return new ShipRewindPlan(UUID.randomUUID().toString(), server, world, dimension, ship, restore, latest,
                revision == null ? "" : revision.metadata().get("ship_revision"), actions);
    }

    /** Parses "x,y,z,qx,qy,qz,qw" as SableEvidence.pose writes it. */
    public static double[] pose(String text) {
        // The limit -1 keeps trailing empty fields, so "1,2,3,4,5,6," still has seven parts and
        // then fails on the empty number.
        String[] parts = text.split(",", -1);
        if (parts.length != 7) throw new IllegalArgumentException("Malformed ship pose");
        double[] pose = new double[7];
        for (int i = 0; i < 7; i++) {
            try {
                pose[i] = Double.parseDouble(parts[i]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Malformed ship pose");
            }
            // NaN and Infinity parse as doubles, so they are refused here instead.
            if (!Double.isFinite(pose[i])) throw new IllegalArgumentException("Malformed ship pose");
        }
        return pose;
    }

    /** Equal within 1e-6 on every component; both poses must parse. */
    public static boolean samePose(String a, String b) {
        double[] first = pose(a), second = pose(b);
        // Each component may differ by at most 1e-6, so 0.7071 and 0.70710000001 count as equal.
        for (int i = 0; i < 7; i++)
            if (Math.abs(first[i] - second[i]) > 1.0E-6D) return false;
        return true;
    }
}
