/*
 * Keeps the last preview cell list and refreshes it on a single daemon worker through
 * PreviewSelection.overview. Each get builds a Key and submits at most one job at a time. It takes
 * the worker's Result from READY on a later call and keeps the old cells until a matching result
 * arrives.
 */
package dev.logbook.companion.client;

import co.renlarel.logbook.companion.core.PreviewSelection;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.world.phys.Vec3;

final class PreviewCandidates {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Logbook preview selection");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Steps compare by reference, so an equal but new list counts as new evidence; sameEvidence
     * ignores position and cap.
     */
    private record Key(long generation, String plan, String dimension, List<Map<String, Object>> steps,
                       int x, int y, int z, int cap) {
        boolean sameEvidence(Key other) {
            return other != null && generation == other.generation && plan.equals(other.plan)
                && dimension.equals(other.dimension) && steps == other.steps;
        }

        boolean same(Key other) {
            return sameEvidence(other) && x == other.x && y == other.y && z == other.z && cap == other.cap;
        }
    }
    private record Result(Key key, List<PreviewSelection.Cell> cells) { }

    private static final AtomicReference<Result> READY = new AtomicReference<>();
    private static volatile boolean busy;
    private static Key wanted;
    private static Key submitted;
    private static List<PreviewSelection.Cell> cells = List.of();

    private PreviewCandidates() { }

    static void clear() {
        submitted = null;
        wanted = null;
        cells = List.of();
        READY.set(null);
    }

    static List<PreviewSelection.Cell> get(long generation, String plan, String dimension,
                                          List<Map<String, Object>> steps, Vec3 player, int cap) {
        // Flooring before the cast keeps negatives in the right block: -0.3 gives -1, where a bare
        // cast gives 0.
        Key key = new Key(generation, plan, dimension, steps, (int) Math.floor(player.f_82479_),
            (int) Math.floor(player.f_82480_), (int) Math.floor(player.f_82481_), cap);
        if (!key.same(wanted)) {
            // A move or a cap change keeps the old cells until the new result lands; changed
            // evidence empties them at once.
            if (!key.sameEvidence(wanted)) cells = List.of();
            wanted = key;
        }
        // A result whose key is no longer wanted is dropped here, since getAndSet has already
        // removed it.
        Result ready = READY.getAndSet(null);
        if (ready != null && wanted.same(ready.key)) {
            cells = ready.cells;
        }
        if (!busy && !wanted.same(submitted)) {
            busy = true;
            submitted = wanted;
            Key task = wanted;
            WORKER.execute(() -> {
                try {
                    READY.set(new Result(task, PreviewSelection.overview(task.steps,
                        task.x + .5, task.y + .5, task.z + .5, task.cap)));
                } finally {
                    busy = false;
                }
            });
        }
        // A stored result may predate a smaller cap: 40 cells with cap 25 return the first 25, and
        // a negative cap returns none.
        return cells.size() <= cap ? cells : cells.subList(0, Math.max(0, cap));
    }
}
