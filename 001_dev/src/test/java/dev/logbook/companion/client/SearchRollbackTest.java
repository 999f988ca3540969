/*
 * Dev places two stones at 600 64 600 and 601 64 600 and searches nearby. A search at the 32-block
 * range is too large for the dock's Rollback. At 16 blocks the rollback takes the searched box,
 * and once Dev moves away the preview skips both stones as unsupported.
 */
package dev.logbook.companion.client;

import static dev.logbook.companion.client.ClientStartTest.screenAfter;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.junit.jupiter.api.Test;
import stubs.client.ClientMain;

/** The dock's Rollback and the search rollback, on stone Dev places at 600 64 600 and leaves unloaded. */
class SearchRollbackTest {
  @Test
  void rollbackRefusesAnOversizedSearchAndPreviewsTheSearchedArea() {
    ClientMain client = new ClientMain(new File("."));
    try {
      for (String line : new String[] {"give Dev minecraft:stone 2", "tp Dev 600.5 66 600.5 0 90",
          "place Dev minecraft:stone 600 64 600", "place Dev minecraft:stone 601 64 600", "key F8", "tick 20",
          "button 8 blocks", "button 16 blocks"}) client.handle(line);
      screenAfter(client, "button Nearby", "RECEIVED");
      // The area is checked against the 32768-block limit before any preview.
      screenAfter(client, "button Rollback", "This search's area exceeds 32768 blocks.");
      for (String line : new String[] {"button Back", "button 32 blocks", "button 64 blocks", "tick 20"}) client.handle(line);
      screenAfter(client, "button Nearby", "Dev placed");
      // The searched area lies in chunks nobody keeps loaded once Dev leaves.
      for (String line : new String[] {"tp Dev 0.5 66 0.5 0 90", "tick 10"}) client.handle(line);
      // At the 16-block range the box is 592..608 by 58..74 by 592..608, 17 blocks each way, or
      // 4913 blocks, under the limit.
      assertTrue(screenAfter(client, "button Rollback", "592, 58, 592 → 608, 74, 608").contains("Who: Everyone   Time: 24h"));
      String review = screenAfter(client, "button Preview rollback", "UNSUPPORTED · ");
      // Both placements are skipped because their chunk is not loaded.
      assertTrue(review.contains("[592, 58, 592] → [608, 74, 608]") && review.contains("Skipped 2"), review);
      assertTrue(review.contains("UNSUPPORTED · Unsupported state/target: Chunk not loaded"), review);
    } finally {
      client.stop();
    }
  }
}
