/*
 * Checks the dock's Area tab. Corners come from the block under Dev's downward crosshair. Dev
 * places two stones and breaks one block, so a search of the box finds placed and broke rows. The
 * rewind scope previews the same box once a duration is typed.
 */
package dev.logbook.companion.client;

import static dev.logbook.companion.client.ClientStartTest.screenAfter;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.junit.jupiter.api.Test;
import stubs.client.ClientMain;

/** The area selection and the rewind scope from the dock's Area, on blocks Dev changes at 100 64 -100. */
class AreaSelectionTest {
  @Test
  void cornersSearchTheBoxAndRewindScopePreviewsIt() {
    ClientMain client = new ClientMain(new File("."));
    try {
      for (String line : new String[] {"give Dev minecraft:stone 2", "place Dev minecraft:stone 100 64 -100",
          "place Dev minecraft:stone 101 64 -100", "break Dev 101 63 -99", "tp Dev 100.5 66 -99.5 0 90",
          "key F8", "tick 20", "button Area", "tick 10"}) client.handle(line);
      screenAfter(client, "button First", "First: [100, 64, -100]");
      for (String line : new String[] {"tp Dev 101.5 66 -98.5 0 90", "tick 10"}) client.handle(line);
      // The second corner lands on 101 62 -99 because the broken block leaves air down to y 62;
      // corners sort to 100..101 × 62..64 × -100..-99, which is 2 × 3 × 2 = 12 blocks.
      screenAfter(client, "button Second", "100, 62, -100 → 101, 64, -99 / 12 blocks");
      // A search time without its unit is refused with its message.
      client.handle("button 24h");
      // Backspace strips the h from 24h, leaving a bare 24, and typing h restores it.
      screenAfter(client, "key backspace", "Time: enter 30m, 2h or 7d.");
      for (String line : new String[] {"type h", "tick 10"}) client.handle(line);
      String rows = screenAfter(client, "button Search area", "RECEIVED");
      assertTrue(rows.contains("Dev · placed") && rows.contains("Dev · broke"), rows);
      assertTrue(!rows.contains("observed slot contents"), rows);
      for (String line : new String[] {"key F8", "key F8", "tick 10", "button Area", "tick 10"}) client.handle(line);
      screenAfter(client, "button Rewind area", "REWIND SELECTED AREA");
      // A blank duration is refused; the preview then opens the review of the area's steps.
      for (String line : new String[] {"key backspace", "key backspace"}) client.handle(line);
      screenAfter(client, "key backspace", "How long: enter a duration such as 30m, 2h or 7d.");
      client.handle("type 1h");
      String review = screenAfter(client, "button Preview changes", "RESTORE · ");
      // The three processed blocks are the two placements and the one break.
      assertTrue(review.contains("HISTORICAL PREVIEW  /  READY") && review.contains("Processed 3  ·  Blocks 3"), review);
      assertTrue(review.contains("RESTORE · Restore before oldest selected action"), review);
    } finally {
      client.stop();
    }
  }
}
