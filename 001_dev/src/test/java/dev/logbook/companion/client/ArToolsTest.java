/*
 * Runs one client through the F10 AR lens on evidence near 200 63 200. Dev places stone at 204 64
 * 200 and breaks 200 63 200, and alice places planks at 224 64 200. The dock's nearby search then
 * feeds the lens. The test narrows the received rows by action, actor and range, switches
 * holograms off, teleports, and searches an actor. It then checks that crosshair aim gives way to
 * a pinned focus and that a rewind preview shows as historical targets. Each step waits through
 * screenAfter, and the hud and world helpers read back what the HUD and the world render drew.
 */
package dev.logbook.companion.client;

import static dev.logbook.companion.client.ClientStartTest.screenAfter;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.stream.Collectors;
import net.minecraft.client.gui.GuiGraphics;
import org.junit.jupiter.api.Test;
import stubs.client.ClientMain;

/** The AR tools (F10) on evidence made around 200 63 200, away from the other tests' blocks. */
class ArToolsTest {
  /** Runs the lines, lets ten ticks pass and returns the text the HUD drew. */
  private static String hud(ClientMain client, String... lines) {
    // Every line is handled before the ten ticks, so the HUD read afterwards reflects all of them.
    for (String line : lines) client.handle(line);
    client.handle("tick 10");
    // Only text entries are kept, joined by newlines, so contains checks see the HUD's words and
    // not its shapes.
    return client.minecraft.lastHud().drawn().stream().filter(GuiGraphics.Drawn::text)
        .map(GuiGraphics.Drawn::value).collect(Collectors.joining("\n"));
  }

  /**
   * Joins, one per line, the strings that drawn() returns from m_91269_().m_110104_(); the test
   * looks there for entries such as entity_translucent and an rgb colour, and passes the text as
   * the assertion message.
   */
  private static String world(ClientMain client) {
    return String.join("\n", client.minecraft.m_91269_().m_110104_().drawn());
  }

  @Test
  void lensFiltersFocusesAndActsOnReceivedActivityThenShowsTheHistoricalPreview() {
    // The finally block stops the client even when an assertion fails.
    ClientMain client = new ClientMain(new File("."));
    try {
      // Clicking the 8 blocks and then the 16 blocks range button leaves the search at 32 blocks,
      // the range the lens later reports.
      for (String line : new String[] {"join alice 4", "give Dev minecraft:stone 1",
          "give alice minecraft:oak_planks 1", "tp Dev 203.5 65 200.5 0 90",
          "place Dev minecraft:stone 204 64 200", "break Dev 200 63 200", "tp alice 222.5 64 200.5",
          "place alice minecraft:oak_planks 224 64 200", "key F8", "tick 20", "button 8 blocks",
          "button 16 blocks"}) client.handle(line);
      screenAfter(client, "button Nearby", " · local");
      client.handle("key F8");
      screenAfter(client, "key F10", "AR LENS");
      client.handle("tick 10");
      // Local filters and range narrow the received rows: placements, alice's, all actors' again,
      // then those within 16 blocks of the player (alice placed 20 blocks away).
      for (String line : new String[] {"button All actions", "type block.place"}) client.handle(line);
      // With block.place as the only action, two locations remain: Dev's stone and alice's planks;
      // the break at 200 63 200 drops out.
      screenAfter(client, "key enter", "2 locations / local 32 blocks");
      for (String line : new String[] {"button All actors", "type alicex"}) client.handle(line);
      // alicex matches no actor; one backspace leaves alice, and enter keeps only her planks, one
      // location.
      screenAfter(client, "tick", "0 matching options");
      client.handle("key backspace");
      screenAfter(client, "key enter", "1 locations / local 32 blocks");
      client.handle("button alice");
      screenAfter(client, "button All received actors", "2 locations / local 32 blocks");
      // Clicking the truncated 32 bl... and then 64 bl... brings the range round to 16, which
      // drops alice's planks about 20 blocks from Dev.
      client.handle("button 32 bl...");
      screenAfter(client, "button 64 bl...", "1 locations / local 16 blocks");
      screenAfter(client, "button All received", "30m");
      screenAfter(client, "tick", "1 locations / local 16 blocks");
      // The > button steps to Dev's stone placement, whose hologram the world render draws as
      // entity_translucent until holograms are switched off.
      screenAfter(client, "button >", "Dev  placed  minecraft:stone");
      assertTrue(world(client).contains("entity_translucent"), world(client));
      screenAfter(client, "button Holograms: on", "Holograms: off");
      assertFalse(world(client).contains("entity_translucent"), world(client));
      screenAfter(client, "button Teleport to evidence", "LANDING");
      screenAfter(client, "button Back", "AR LENS");
      // The server takes one command a second.
      client.handle("tick 20");
      screenAfter(client, "button Search player nearby", "Actor ");
      client.handle("key F8");
      screenAfter(client, "key F10", "AR LENS");
      // Aim follows the received hotspot under the crosshair until focus is pinned.
      client.handle("button Clear");
      // Yaw 90 and pitch 0 face along negative x from 210.5, toward Dev's stone at 204 64 200, so
      // aim picks up his placement.
      String aimed = hud(client, "button X", "tp Dev 210.5 62.88 200.5 90 0");
      assertTrue(aimed.contains("Dev / placed") && aimed.contains("Aim to focus"), aimed);
      client.handle("key F10");
      screenAfter(client, "button Aim: follow", "Focus: pinned");
      assertTrue(hud(client, "button X").contains("Pinned location"));
      client.handle("key F10");
      screenAfter(client, "button AR: on", "AR: off");
      assertFalse(hud(client, "button X").contains("HOLOGRAM LENS"));
      // A rewind preview of the placed stone and the broken grass shows as historical targets.
      screenAfter(client, "key F8", "Job");
      client.handle("button Job");
      client.handle("tp Dev 199.5 64 199.5 0 90");
      // Dev at 199.5 64 199.5 looking straight down puts the first corner at 199 63 199. The
      // second, taken the same way, is 204 64 200, so the box holds both the broken grass and the
      // placed stone.
      screenAfter(client, "button First", "First [199, 63, 199]");
      for (String line : new String[] {"tp Dev 204.5 65 200.5 0 90", "tick 20"}) client.handle(line);
      screenAfter(client, "button Second", "second [204, 64, 200]");
      screenAfter(client, "button Rewind area", "Preview changes");
      client.handle("tick 20");
      screenAfter(client, "button Preview changes", "HISTORICAL TARGET");
      client.handle("key F8");
      screenAfter(client, "key F10", "AR LENS");
      client.handle("button Holograms: off");
      // The two historical steps are the stone placement and the grass break, and the legend
      // counts one marker for each.
      screenAfter(client, "button Historical", "2 received steps");
      String legend = hud(client, "button X");
      assertTrue(legend.contains("2 target markers / 2 received"), legend);
      // With holograms back on, the world render draws the historical targets in their rgb colour
      // and translucent.
      assertTrue(world(client).contains("rgb 128 166 255") && world(client).contains("entity_translucent"),
          world(client));
    } finally {
      client.stop();
    }
  }
}
