/*
 * Builds the activity-lens data from a chronological collection of event maps: filter options for
 * actors and actions, and a View that holds the matching events plus hotspots grouped by position.
 * Each pass stops after 200 source entries. build drops events by actor, action, dimension, known
 * location, age and distance from a reference point. It groups the remaining events by
 * coordinates, location-kind text and block flag, and takes the newest event as each group's
 * representative. Groups are sorted with that same ordering before the first 128 become hotspots,
 * with labels from EvidenceText and block classification from BlockEvidenceLocation.
 */
package co.renlarel.logbook.companion.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Immutable, de-duplicated notable-event projections for the activity lens. */
public final class ActivityLens {
    /**
     * Cap on source entries read by actors, actions and build; null entries and entries rejected
     * by filters still count toward it.
     */
    private static final int MAX_RECORDS = 200;
    /**
     * Caps only the hotspot list; the events list and the unknown counters are not limited by it.
     */
    private static final int MAX_HOTSPOTS = 128;
    private ActivityLens() {}

    public record Option(String id, String label) {
    }

    public record Hotspot(Map<String, Object> event, int count, double x, double y, double z,
            String title, String subtitle) {
    }

    public record View(List<Map<String, Object>> events, List<Hotspot> hotspots, int unknownLocations,
            int unknownTimes) {
        /**
         * List.copyOf makes both lists unmodifiable and throws on null elements.
         */
        public View {
            events = List.copyOf(events);
            hotspots = List.copyOf(hotspots);
        }
    }

    /**
     * Gives the key that the actor filter compares against. An actor_id wins over actor_name, and
     * the prefixes keep an ID and a name with the same text apart. For example, a blank id with
     * the name "builder" gives "name:builder", and with both blank it gives "unknown".
     */
    public static String actorId(Map<String, ?> event) {
        var id = Models.string(event, "actor_id");
        if (!id.isBlank())
            return "id:" + id;
        var name = Models.string(event, "actor_name");
        return name.isBlank() ? "unknown" : "name:" + name;
    }

    public static List<Option> actors(Collection<Map<String, Object>> chronological) {
        var result = new LinkedHashMap<String, Option>();
        int inspected = 0;
        for (var event : chronological) {
            if (inspected++ >= MAX_RECORDS)
                break;
            if (event == null)
                continue;
            var id = actorId(event);
            // putIfAbsent keeps the label of the first occurrence in chronological order, so later
            // events with the same key do not change it.
            result.putIfAbsent(id, new Option(id, bound(
                    id.equals("unknown") ? "Unknown actor" : EvidenceText.actor(event), 96)));
        }
        return sortedOptions(result.values());
    }

    public static List<Option> actions(Collection<Map<String, Object>> chronological) {
        var result = new LinkedHashMap<String, Option>();
        int inspected = 0;
        for (var event : chronological) {
            if (inspected++ >= MAX_RECORDS)
                break;
            if (event == null)
                continue;
            var id = Models.string(event, "action");
            // Every blank action collapses into one "Unknown action" option whose id is that blank
            // string.
            result.putIfAbsent(id, new Option(id, bound(id.isBlank() ? "Unknown action" : id, 96)));
        }
        return sortedOptions(result.values());
    }

    private static List<Option> sortedOptions(Collection<Option> values) {
        var sorted = new ArrayList<>(values);
        // Labels compare case-insensitively, and the id breaks ties so that two actors with equal
        // display labels keep a fixed order.
        sorted.sort(Comparator.comparing(Option::label, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Option::id));
        return List.copyOf(sorted);
    }

    /**
     * Grouping key, compared with record equality on the raw coordinates, the location-kind text
     * and the block flag.
     */
    private record Position(double x, double y, double z, String label, boolean block) {
    }

    /**
     * Accumulates the events that share one Position. The drawn coordinates come from the first
     * event, while the representative and its time, row and index move to any later event that
     * order places earlier.
     */
    private static final class Group {
        Map<String, Object> representative;
        int count;
        int index;
        long time;
        long row;
        final double x;
        final double y;
        final double z;

        Group(Map<String, Object> event, int index, long time, long row, double x, double y, double z) {
            this.representative = event;
            this.index = index;
            this.time = time;
            this.row = row;
            this.x = x;
            this.y = y;
            this.z = z;
            this.count = 1;
        }

        void add(Map<String, Object> event, int index, long time, long row) {
            count++;
            if (order(time, row, index, this.time, this.row, this.index) < 0) {
                representative = event;
                this.index = index;
                this.time = time;
                this.row = row;
            }
        }
    }

    public static View build(Collection<Map<String, Object>> chronological, String dimension, double referenceX,
            double referenceY, double referenceZ, String actorFilter, String actionFilter, int radius,
            long maxAgeMillis, long generatedAt) {
        Objects.requireNonNull(chronological, "records");
        if (dimension == null || dimension.isBlank() || dimension.equals("logbook:unknown")
                || !Double.isFinite(referenceX) || !Double.isFinite(referenceY) || !Double.isFinite(referenceZ))
            return new View(List.of(), List.of(), 0, 0);
        actorFilter = Objects.requireNonNullElse(actorFilter, "");
        actionFilter = Objects.requireNonNullElse(actionFilter, "");
        // The radius is clamped to 0..64 and compared squared, so a radius of 100 gives 4096, and
        // a negative radius only admits events exactly at the reference point.
        int clamped = Math.max(0, Math.min(64, radius));
        double maxDistanceSquared = (double) clamped * clamped;
        // A non-positive maxAgeMillis turns the age filter off, because it is only applied when
        // maxAge > 0.
        long maxAge = Math.max(0, maxAgeMillis);
        var events = new ArrayList<Map<String, Object>>();
        var groups = new LinkedHashMap<Position, Group>();
        int inspected = 0;
        int unknownLocations = 0;
        int unknownTimes = 0;
        // Inspect no more than 200 source events.
        for (var event : chronological) {
            if (inspected++ >= MAX_RECORDS)
                break;
            if (event == null)
                continue;
            // The actor filter must use the actorId form, such as "id:…", which is the id carried
            // by Option.
            if (!actorFilter.isEmpty() && !actorFilter.equals(actorId(event)))
                continue;
            if (!actionFilter.isEmpty() && !actionFilter.equals(Models.string(event, "action")))
                continue;
            // A concrete different dimension is outside the operational location
            var eventDimension = Models.string(event, "dimension");
            boolean unknownDimension = eventDimension.isBlank() || eventDimension.equals("logbook:unknown");
            // Events with a blank or unknown dimension pass here but are counted as unknown
            // locations below, because known requires an exact dimension match.
            if (!unknownDimension && !dimension.equals(eventDimension))
                continue;
            // Only a known location in the operator-selected dimension is plotted
            boolean known = EvidenceText.hasKnownLocation(event) && dimension.equals(eventDimension);
            // A missing timestamp reads as zero; it and a future timestamp count
            // as unknown time.
            long timestamp = Models.number(event, "timestamp");
            boolean knownTime = timestamp > 0 && timestamp <= generatedAt;
            if (!known)
                unknownLocations++;
            if (!knownTime)
                unknownTimes++;
            // The counters are bumped before this check, so View totals include events that are
            // later dropped for age or distance. For example, with maxAge 60000, generatedAt
            // 1000000 and timestamp 930000, the age is 70000, so the event is skipped.
            if (!known || maxAge > 0 && (!knownTime || generatedAt - timestamp > maxAge))
                continue;
            // hasKnownLocation has already required x, y and z to be finite Numbers, so these
            // casts hold.
            double x = ((Number) event.get("x")).doubleValue();
            double y = ((Number) event.get("y")).doubleValue();
            double z = ((Number) event.get("z")).doubleValue();
            var kind = EvidenceText.locationKind(event);
            var locationKind = BlockEvidenceLocation.classify(event);
            // Block-corner evidence is drawn at the centre of its block cell
            boolean blockTarget = locationKind != BlockEvidenceLocation.Kind.POINT;
            boolean blockCorner = locationKind == BlockEvidenceLocation.Kind.CORNER;
            // For example, a corner at x 10 is drawn at 10.5, and a centre value of 10.5 stays as
            // it is.
            double drawX = x + (blockCorner ? 0.5D : 0);
            double drawY = y + (blockCorner ? 0.5D : 0);
            double drawZ = z + (blockCorner ? 0.5D : 0);
            double dx = drawX - referenceX, dy = drawY - referenceY, dz = drawZ - referenceZ;
            // Distance is measured from the drawn point, so a corner block is tested from its cell
            // centre.
            if (dx * dx + dy * dy + dz * dz > maxDistanceSquared)
                continue;
            events.add(event);
            long row = Models.number(event, "row");
            // A missing row sorts last among ties
            if (row <= 0)
                row = Long.MAX_VALUE;
            // The key uses the raw coordinates, not the drawn ones. zero folds -0.0 into 0.0
            // because record equality on doubles would tell them apart.
            var key = new Position(zero(x), zero(y), zero(z), kind, blockTarget);
            var group = groups.get(key);
            if (group == null)
                groups.put(key, new Group(event, inspected, knownTime ? timestamp : 0,
                        row, drawX, drawY, drawZ));
            else
                group.add(event, inspected, knownTime ? timestamp : 0, row);
        }
        var grouped = new ArrayList<>(groups.values());
        // Newest first; ties go to the lower row, then to the earlier source position.
        grouped.sort((a, b) -> order(a.time, a.row, a.index, b.time, b.row, b.index));
        var hotspots = new ArrayList<Hotspot>(Math.min(MAX_HOTSPOTS, grouped.size()));
        // This cap is only for UI hotspots; matched events and group counts are kept
        for (var group : grouped) {
            if (hotspots.size() >= MAX_HOTSPOTS)
                break;
            var event = group.representative;
            // group.time is the representative's known time or 0. A zero value is reworded as a
            // future stored time or an unknown time.
            var age = group.time != 0L ? EvidenceText.utc(event)
                    : Models.number(event, "timestamp") > generatedAt
                            ? "Future stored time: " + EvidenceText.utc(event)
                            : "Unknown time";
            hotspots.add(new Hotspot(event, group.count, group.x, group.y, group.z,
                    bound(EvidenceText.actor(event) + " / " + EvidenceText.action(event), 96),
                    bound(age + " / " + Models.string(event, "outcome"), 112)));
        }
        return new View(events, hotspots, unknownLocations, unknownTimes);
    }

    /**
     * Returns a negative value when A comes first. For example, times 500 and 400 give
     * Long.compare(400, 500) = -1, so the newer A leads.
     */
    private static int order(long timeA, long rowA, int indexA, long timeB, long rowB, int indexB) {
        int byTime = Long.compare(timeB, timeA);
        if (byTime == 0)
            byTime = Long.compare(rowA, rowB);
        return byTime == 0 ? Integer.compare(indexA, indexB) : byTime;
    }

    private static double zero(double value) {
        // -0.0 == 0 is true, so negative zero returns positive zero.
        return value == 0 ? 0 : value;
    }

    /**
     * Flattens newlines, carriage returns and tabs into spaces, then truncates. For example, with
     * maximum 96 and 100 characters, 95 characters plus "…" are kept, or 94 if the 95th is a high
     * surrogate, so a surrogate pair is never split.
     */
    private static String bound(String value, int maximum) {
        var flat = value.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
        if (flat.length() <= maximum)
            return flat;
        int cut = maximum - 1;
        if (Character.isHighSurrogate(flat.charAt(cut - 1)))
            cut--;
        return flat.substring(0, cut) + "…";
    }
}
