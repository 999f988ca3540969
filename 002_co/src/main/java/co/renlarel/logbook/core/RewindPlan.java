/*
 * Builds an undo plan for one server, world and dimension from logged block evidence. Every change
 * at the same block, keyed by structure and storage position, collapses into one step that
 * restores the oldest before-state. Evidence may arrive in any order, because a fixed total order
 * picks the oldest and newest events. Rejected malformed events are counted as unsupported.
 */
package co.renlarel.logbook.core;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** One-restore-per-block undo plan built from logged block evidence. */
public record RewindPlan(String id, String server, String world, String dimension, int evidenceCount, int unsupported, List<Step> steps) {
    /** Integer block position. */
    public record Position(int x, int y, int z) {}

    /**
     * @param position current world block to test
     * @param structureId Sable structure UUID, or empty
     * @param storagePosition original or Sable-plot block position
     */
    public record Step(Position position, String restore, String latestLogged, int actions, String oldestEvent, String latestEvent, String structureId, Position storagePosition) {
        /** Step without a structure; storage is the position itself. */
        public Step(Position position, String restore, String latestLogged, int actions, String oldestEvent, String latestEvent) {
            this(position, restore, latestLogged, actions, oldestEvent, latestEvent, "", position);
        }
    }
    public RewindPlan{steps=List.copyOf(steps);}
    public static RewindPlan from(List<Evidence> events, String server, String world, String dimension) {
        var accumulator = new Accumulator(server, world, dimension);
        events.forEach(accumulator::add);
        return accumulator.finish();
    }

    /** Incremental aggregator; at most 2048 changed blocks are kept. */
    public static final class Accumulator {
        /**
         * Ties on timestamp are broken by producer, sequence and event id, so oldest and newest do
         * not depend on input order.
         */
        private static final Comparator<Evidence> ORDER = Comparator.comparingLong(Evidence::timestamp)
            .thenComparing(Evidence::producer_id).thenComparingLong(Evidence::sequence).thenComparing(Evidence::event_id);
        private final String server, world, dimension;
        private record Key(String structure, Position position) {}
        private record Change(Evidence oldest, Evidence newest, Evidence firstEnvironment, Step step) {}
        private final Map<Key, Change> changes = new HashMap<>();
        private int evidenceCount, unsupported;
        public Accumulator(String server, String world, String dimension) { this.server = server; this.world = world; this.dimension = dimension; }
        public void add(Evidence e) {
            // The count comes before any check, so skipped and rejected events still raise
            // evidenceCount. incrementExact throws on int overflow.
            evidenceCount = Math.incrementExact(evidenceCount);
            if (!e.server_id().equals(server) || !e.world_id().equals(world) || !e.dimension().equals(dimension)) throw new IllegalArgumentException("Rewind evidence crosses server/world/dimension identity");
            if (e.action().equals("sable.block_change")) { unsupported++; return; }
            // Keeps only block actions that completed, plus Create changes that were observed.
            // Other events are skipped without counting as unsupported.
            if (!ModLogTypes.blockAction(e.action()) || !(e.outcome().equals("completed") || (e.action().equals("create.block_change") && e.outcome().equals("observed")))) return;
            String before = e.metadata().get("before"), after = e.metadata().get("after");
            if (!stateComplete(before) || !stateComplete(after)) { unsupported++; return; }
            if (before.equals(after)) return;
            // Flooring maps x=-0.5 to block -1, not 0.
            var pos = new Position((int)Math.floor(e.x()), (int)Math.floor(e.y()), (int)Math.floor(e.z()));
            String structure=e.metadata().getOrDefault("sable_ship",""); Position storage=pos;
            // A coordinate_space other than sable_plot is unsupported. A sable_plot event without
            // a ship id is rejected by the else branch below.
            if(e.metadata().containsKey("coordinate_space") && !e.metadata().get("coordinate_space").equals("sable_plot")){unsupported++;return;}
            if (!structure.isEmpty()) try {
                // The ship id must round-trip as a canonical UUID string. The plot position must
                // be three integers within 32,000,000. Any failure, including
                // NumberFormatException, counts as unsupported.
                if(!UUID.fromString(structure).toString().equals(structure)||!"sable_plot".equals(e.metadata().get("coordinate_space")))throw new IllegalArgumentException();
                String[] xyz=e.metadata().getOrDefault("sable_plot_position","").split(",");
                if(xyz.length!=3)throw new IllegalArgumentException();
                storage=new Position(Integer.parseInt(xyz[0]),Integer.parseInt(xyz[1]),Integer.parseInt(xyz[2]));
                if(Math.abs((long)storage.x())>32_000_000L||Math.abs((long)storage.z())>32_000_000L||Math.abs((long)storage.y())>32_000_000L)throw new IllegalArgumentException();
            } catch (IllegalArgumentException malformed) { unsupported++; return; } else if(e.metadata().containsKey("coordinate_space")){unsupported++;return;}
            var key=new Key(structure,storage); var previous=changes.get(key);
            // An event that orders equal to the stored one keeps the stored oldest and newest, so
            // replaying it leaves the step unchanged except for the action count.
            var oldest = previous != null && ORDER.compare(e, previous.oldest()) >= 0 ? previous.oldest() : e;
            var newest = previous != null && ORDER.compare(e, previous.newest()) <= 0 ? previous.newest() : e;
            // The step tests the world position of the newest event, since events sharing a
            // structure key can carry different world positions.
            var latestPosition = newest == e ? pos : previous.step().position();
            // For example, stone→dirt followed by dirt→air gives restore stone, latestLogged air
            // and actions 2.
            var step = new Step(latestPosition, oldest.metadata().get("before"), newest.metadata().get("after"), previous == null ? 1 : previous.step().actions() + 1, oldest.event_id(), newest.event_id(), structure, storage);
            var environment = previous == null ? null : previous.firstEnvironment();
            if (environment(e) && (environment == null || ORDER.compare(e, environment) < 0)) environment = e;
            changes.put(key, new Change(oldest,newest,environment,step));
            // The size check runs after insertion, so the 2049th distinct block throws with that
            // block already stored.
            if(changes.size()>2_048)throw new IllegalArgumentException("Rewind exceeds 2048 changed blocks; narrow the area");
        }
        private static boolean environment(Evidence e) { return e.action().equals("fluid.change") || e.action().equals("fire.change"); }
        public RewindPlan finish() {
            // Fluid/fire changes first by earliest environment event, then the rest newest first
            return new RewindPlan(UUID.randomUUID().toString(), server, world, dimension, evidenceCount, unsupported,
                changes.values().stream().sorted((a,b)->{boolean ae=a.firstEnvironment()!=null,be=b.firstEnvironment()!=null;return ae!=be?(ae?-1:1):ae?ORDER.compare(a.firstEnvironment(),b.firstEnvironment()):ORDER.compare(b.newest(),a.newest());}).map(Change::step).toList());
        }
    }

    public static boolean stateComplete(String value) {
        // Accepts lowercase namespace:path with up to eight space-separated key=value properties,
        // at most 512 characters. For example, "minecraft:oak_stairs facing=north" passes, while
        // null or any uppercase letter fails.
        return value != null && value.length()<=512 && value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+(?: [a-z0-9_]+=[a-z0-9_.-]+){0,8}");
    }
}
