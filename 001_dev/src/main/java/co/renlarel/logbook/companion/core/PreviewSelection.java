/*
 * Picks which rewind steps to draw as preview cells around a viewer position. Both selectors read
 * each step's "position" as three whole numbers and stop after the first 2048 steps. They keep
 * blocks whose centre lies within 64 blocks of the viewer, and when two steps share a block the
 * first one wins. overview spreads its picks with farthest-point sampling over a coordinate-sorted
 * candidate list, while nearest keeps the closest cells in a bounded heap. Both return
 * unmodifiable lists of at most min(limit, 128) cells, and the result does not depend on input
 * order except for which duplicate step is kept.
 */
package co.renlarel.logbook.companion.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/** Deterministic selection of preview cells from rewind steps. */
public final class PreviewSelection {
  private PreviewSelection() {
  }

  public record Cell(Map<String, Object> evidence, double x, double y, double z,
      double distanceSquared) {
  }

  /** Chooses spread-out cells farthest-first, bounded to 128 cells within 64 blocks. */
  public static List<Cell> overview(List<Map<String, Object>> steps, double x, double y, double z,
      int limit) {
    if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
      return List.of();
    }
    // Clamps the limit: zero or negative returns an empty list, and 500 becomes 128.
    int cap = Math.max(0, Math.min(128, limit));
    if (cap == 0) {
      return List.of();
    }
    ArrayList<Cell> candidates = new ArrayList<>();
    Set<List<Double>> positions = new HashSet<>();
    int inspected = 0;
    for (Map<String, Object> step : steps) {
      // Every step counts toward the 2048 budget, including malformed ones that are skipped below.
      if (inspected++ >= 2048)
        break;
      if (!(step.get("position") instanceof List<?> p) || p.size() != 3
          || !(p.get(0) instanceof Number nx) || !(p.get(1) instanceof Number ny)
          || !(p.get(2) instanceof Number nz)) {
        continue;
      }
      double bx = nx.doubleValue();
      double by = ny.doubleValue();
      double bz = nz.doubleValue();
      if (!Double.isFinite(bx) || !Double.isFinite(by) || !Double.isFinite(bz)
          || bx != Math.rint(bx) || by != Math.rint(by) || bz != Math.rint(bz)) {
        continue;
      }
      // Distance is measured to the block centre; with the viewer at 0,0,0, block 63,0,0 gives
      // 63.5² = 4032.25 ≤ 4096 and is kept, while block 64,0,0 gives 4160.25 and is dropped.
      double dx = bx + .5 - x, dy = by + .5 - y, dz = bz + .5 - z;
      double d = dx * dx + dy * dy + dz * dz;
      if (d <= 64.0 * 64.0 && positions.add(List.of(bx, by, bz))) {
        candidates.add(new Cell(step, bx, by, bz, d));
      }
    }
    // Sorting by x, then y, then z fixes the seed cell and the tie-breaking, so equal inputs in
    // any order give the same picks.
    candidates.sort(Comparator.comparingDouble(Cell::x).thenComparingDouble(Cell::y)
        .thenComparingDouble(Cell::z));
    if (candidates.size() <= cap)
      return List.copyOf(candidates);
    ArrayList<Cell> result = new ArrayList<>(cap);
    // distance[j] holds the squared distance from candidate j to its closest already chosen cell;
    // -1 marks a candidate that has been chosen.
    double[] distance = new double[candidates.size()];
    Arrays.fill(distance, Double.POSITIVE_INFINITY);
    // The first pick is the candidate with the smallest x, then y, then z.
    int next = 0;
    for (int i = 0; i < cap; i++) {
      Cell chosen = candidates.get(next);
      result.add(chosen);
      distance[next] = -1;
      double furthest = -1;
      int candidateIndex = -1;
      for (int j = 0; j < candidates.size(); j++) {
        if (distance[j] < 0)
          continue;
        Cell candidate = candidates.get(j);
        double dx = candidate.x - chosen.x, dy = candidate.y - chosen.y, dz = candidate.z - chosen.z;
        distance[j] = Math.min(distance[j], dx * dx + dy * dy + dz * dz);
        // A strict comparison means that among equally distant candidates the one earliest in
        // sorted order wins; for cells at x 0, 1, 2 and 10 on one line with cap 2, the picks are 0
        // and then 10.
        if (distance[j] > furthest) {
          furthest = distance[j];
          candidateIndex = j;
        }
      }
      // Because positions are unique, every unchosen candidate has a positive distance, so while
      // picks remain an index is always found; the value computed in the last round goes unused.
      next = candidateIndex;
    }
    return List.copyOf(result);
  }

  /** Chooses the closest cells, bounded to 128 cells within 64 blocks. */
  public static List<Cell> nearest(List<Map<String, Object>> steps, double x, double y, double z,
      int limit) {
    if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
      return List.of();
    }
    int cap = Math.max(0, Math.min(128, limit));
    if (cap == 0) {
      return List.of();
    }
    // Orders by distance, then by coordinates; since positions are unique, no two cells compare as
    // equal.
    Comparator<Cell> order = Comparator.comparingDouble(Cell::distanceSquared)
        .thenComparingDouble(Cell::x).thenComparingDouble(Cell::y).thenComparingDouble(Cell::z);
    // Max-heap on the order, so the worst kept cell is at the head.
    PriorityQueue<Cell> selected = new PriorityQueue<>(cap, order.reversed());
    Set<List<Double>> positions = new HashSet<>();
    int inspected = 0;
    for (Map<String, Object> step : steps) {
      if (inspected++ >= 2048)
        break;
      if (!(step.get("position") instanceof List<?> p) || p.size() != 3
          || !(p.get(0) instanceof Number nx) || !(p.get(1) instanceof Number ny)
          || !(p.get(2) instanceof Number nz)) {
        continue;
      }
      double bx = nx.doubleValue();
      double by = ny.doubleValue();
      double bz = nz.doubleValue();
      if (!Double.isFinite(bx) || !Double.isFinite(by) || !Double.isFinite(bz)
          || bx != Math.rint(bx) || by != Math.rint(by) || bz != Math.rint(bz)) {
        continue;
      }
      double dx = bx + .5 - x, dy = by + .5 - y, dz = bz + .5 - z;
      double d = dx * dx + dy * dy + dz * dz;
      if (d > 64.0 * 64.0 || !positions.add(List.of(bx, by, bz))) {
        continue;
      }
      Cell cell = new Cell(step, bx, by, bz, d);
      if (selected.size() < cap) {
        selected.add(cell);
        continue;
      }
      // The head is replaced only by a strictly better cell, so the heap always holds the cap best
      // cells seen so far.
      if (order.compare(cell, selected.peek()) < 0) {
        selected.poll();
        selected.add(cell);
      }
    }
    // A PriorityQueue iterates in no particular order, so the kept cells are sorted again, nearest
    // first.
    ArrayList<Cell> result = new ArrayList<>(selected);
    result.sort(order);
    return List.copyOf(result);
  }
}
