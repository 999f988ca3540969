package co.renlarel.logbook.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

/** A reviewed landing bound to one snapshot row; single-use and valid for 30 seconds. */
public record TeleportPlan(TeleportTarget target, String token, String snapshot, int row, long expiresAtMillis) {
    /**
     * Tries landings within 2 blocks of the stored point on each axis, with the feet on an integer
     * height, nearest first, and keeps the first that safe accepts.
     */
    public static TeleportPlan preview(TeleportTarget stored, String snapshot, int row, long now,
            Predicate<TeleportTarget> safe) {
        // around() yields at most four values per axis and dy six heights, so there are at most 96
        // candidates before the height filter.
        List<TeleportTarget> candidates = new ArrayList<>();
        double floorY = Math.floor(stored.y());
        for (double x : around(stored.x()))
            for (double z : around(stored.z()))
                for (int dy = -2; dy <= 3; dy++) {
                    // Feet always sit on an integer height. For a stored y of 64.5 the heights
                    // kept are 63 to 66, since 62 and 67 are 2.5 away.
                    double y = floorY + dy;
                    if (Math.abs(y - stored.y()) <= 2.0D)
                        candidates.add(new TeleportTarget(stored.eventId(), stored.dimension(), x, y, z));
                }
        // List.sort is stable, so at equal distance the stored coordinate keeps its place before
        // the block centres.
        candidates.sort(Comparator.comparingDouble(c -> square(c.x() - stored.x())
                + square(c.y() - stored.y()) + square(c.z() - stored.z())));
        for (TeleportTarget candidate : candidates) {
            if (safe.test(candidate)) {
                // The plan expires 30 000 ms after the now passed in, and the token is a random
                // UUID.
                return new TeleportPlan(candidate, UUID.randomUUID().toString(), snapshot, row, now + 30_000L);
            }
        }
        throw new IllegalArgumentException("No safe landing within 2 blocks of the stored location");
    }

    /** The stored coordinate, then the centres of its block and both neighbours. */
    private static List<Double> around(double value) {
        // For 10.3 the values are 10.3, 10.5, 9.5 and 11.5. For 10.5 the centre equals the stored
        // value and is not repeated.
        double centre = Math.floor(value) + 0.5D;
        List<Double> values = new ArrayList<>(List.of(value));
        for (double candidate : new double[] {centre, centre - 1.0D, centre + 1.0D})
            if (candidate != value && Math.abs(candidate - value) <= 2.0D) values.add(candidate);
        return values;
    }

    private static double square(double value) {
        return value * value;
    }

    /**
     * All five fields must agree. Expiry is exclusive: at now == expiresAtMillis the plan is
     * refused.
     */
    public boolean matches(String token, String snapshot, int row, String eventId, long now) {
        return this.token.equals(token) && this.snapshot.equals(snapshot) && this.row == row
                && target.eventId().equals(eventId) && now < expiresAtMillis;
    }
}
