/*
 * Dev places 60 stones in two rows of 30 at x -130..-101, z -100 and -99. Corners picked in the
 * dock and then in the workspace enclose all 60 stones. Through the workspace's advanced filters,
 * a preview is loaded and paged until step #60 shows. The apply then needs APPLY typed exactly,
 * and the job is paused, resumed, and cancelled partway. The until helper retries a button because
 * requests are spaced, and both the workspace and the dock's Job tab report the same job's state.
 */
package dev.logbook.companion.client;

import static dev.logbook.companion.client.ClientStartTest.screen;
import static dev.logbook.companion.client.ClientStartTest.screenAfter;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.junit.jupiter.api.Test;
import stubs.client.ClientMain;

/** The dock's Rewind tab and the workspace's Rewind tab, on 60 stones Dev places at -130..-101 64 -100..-99. */
class RewindWorkspaceTest {
  /** Clicks the button each tick (requests are spaced) until the screen draws the text. */
  private static void until(ClientMain client, String button, String text) {
    // Clicks at most 40 times; the screenAfter that follows ticks further and fails the test if
    // the text never shows.
    for (int i = 0; i < 40 && !screen(client).contains(text); i++) client.handle("button " + button);
    screenAfter(client, "tick", text);
  }

  @Test
  void cornersPreviewReviewApplyPauseResumeAndCancel() {
    ClientMain client = new ClientMain(new File("."));
    try {
      client.handle("give Dev minecraft:stone 60");
      for (int x = -130; x <= -101; x++) client.handle("place Dev minecraft:stone " + x + " 64 -100");
      for (int x = -130; x <= -101; x++) client.handle("place Dev minecraft:stone " + x + " 64 -99");
      for (String line : new String[] {"tp Dev -129.5 66 -99.5 0 90", "key F8", "tick 20", "button Job"}) client.handle(line);
      screenAfter(client, "button First", "First [-130, 64, -100]");
      for (String line : new String[] {"tp Dev -100.5 66 -98.5 0 90", "tick 10"}) client.handle(line);
      // From -100.5 66 -98.5 looking down, the second corner is -101 64 -99, so the box is 30 × 1
      // × 2 = 60 blocks.
      screenAfter(client, "button Second", "Selected second corner: -101, 64, -99");
      // The workspace takes the first corner under the crosshair and the second from a wand click.
      screenAfter(client, "button Expand", "Clear area");
      until(client, "Clear area", "Selection cleared");
      until(client, "First corner", "Selected first corner: -101, 64, -99");
      for (String line : new String[] {"tick 10", "button Server wand", "tick 10", "use Dev -130 64 -100", "tick 10"}) client.handle(line);
      // The wand corner -130 64 -100 and the crosshair corner -101 64 -99 sort to the same
      // 60-block box as the dock's.
      until(client, "Status", "[-130, 64, -100] → [-101, 64, -99] inclusive · 60 blocks");
      // The advanced filters refuse a duration without its unit.
      client.handle("button Advanced filters");
      // Backspace removes the unit from the filled-in duration; typing h puts it back.
      screenAfter(client, "key backspace", "Use a positive duration such as 30m, 2h or 7d.");
      for (String line : new String[] {"type h", "button Use filters"}) client.handle(line);
      until(client, "Advanced preview", "Preview ready — load review");
      // Step #1 is -101 64 -99, the last stone placed, so the review lists the newest first.
      until(client, "Load review", "#1  -101, 64, -99");
      // The next page's steps join the review below the first page's.
      for (String line : new String[] {"tick 10", "button >", "tick 10"}) client.handle(line);
      screenAfter(client, "scroll -200", "#60  ");
      until(client, "<", "#1  ");
      screenAfter(client, "tick", "STATUS · Preview ready");
      // Apply needs APPLY typed exactly.
      for (String line : new String[] {"button Review & apply", "type apply"}) client.handle(line);
      screenAfter(client, "button Apply exact plan", "Type APPLY to confirm.");
      // Five backspaces erase the five letters of the rejected apply before the upper-case APPLY
      // is typed.
      for (String line : new String[] {"button apply", "key end", "key backspace", "key backspace", "key backspace",
          "key backspace", "key backspace", "type APPLY", "button Apply exact plan"}) client.handle(line);
      until(client, "Pause", "BLOCK RESTORATION  /  PAUSED");
      until(client, "Resume", "BLOCK RESTORATION  /  RUNNING");
      for (String line : new String[] {"key F8", "key F8", "button Job"}) client.handle(line);
      until(client, "Pause", "BLOCK RESTORATION · PAUSED");
      client.handle("tick 10");
      screenAfter(client, "button Cancel", "Already applied changes remain");
      screenAfter(client, "button Cancel job", "BLOCK RESTORATION · CANCELLED");
      String workspace = screenAfter(client, "button Review plan", "BLOCK RESTORATION  /  CANCELLED");
      // The backreference makes Processed equal Applied. Excluding Applied 60 shows that the
      // cancel came before every block was restored.
      assertTrue(workspace.matches("(?s).*Processed (\\d+)  ·  Blocks 60  ·  Applied \\1  ·  Skipped 0.*")
          && !workspace.contains("Applied 60"), workspace);
    } finally {
      client.stop();
    }
  }
}
