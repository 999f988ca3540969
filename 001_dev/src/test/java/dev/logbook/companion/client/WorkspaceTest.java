package dev.logbook.companion.client;

import static dev.logbook.companion.client.ClientStartTest.screen;
import static dev.logbook.companion.client.ClientStartTest.screenAfter;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Comparator;
import net.minecraft.client.gui.GuiGraphics;
import org.junit.jupiter.api.Test;
import stubs.client.ClientMain;

/**
 * The workspace ("Expand" from the F8 dock) on evidence made at the client start: its Evidence,
 * Signals, Actions and Settings jobs, each read back from what the screen or the HUD drew.
 */
class WorkspaceTest {
  /**
   * Alex places a block and Dev places and breaks one, near x; the workspace holds the rows of a
   * search within 8 blocks of Dev.
   */
  static ClientMain start(int x) {
    ClientMain client = new ClientMain(new File("."));
    // Alex places at x+2; Dev stands at x+3.5 and changes x+3 and x+5, all within 8 blocks of Dev.
    lines(client, "join Alex", "tp Alex " + x + ".5 64 0.5", "give Alex minecraft:stone 1",
        "place Alex minecraft:stone " + (x + 2) + " 64 0", "tp Dev " + (x + 3) + ".5 65 0.5 0 90",
        "give Dev minecraft:stone 1", "place Dev minecraft:stone " + (x + 3) + " 64 0",
        "setblock " + (x + 5) + " 63 0 minecraft:grass_block", "break Dev " + (x + 5) + " 63 0");
    screenAfter(client, "key F8", "Nearby");
    // The engine sends at most one request each half second.
    lines(client, "tick 10", "button Expand");
    // With no area the workspace's Search asks for one first.
    screenAfter(client, "button Search", "SEARCH ACTIVITY");
    screenAfter(client, "button Search activity", "Dev · broke");
    return client;
  }

  /**
   * Runs each line without waiting; callers tick or use screenAfter to let answers arrive.
   */
  static void lines(ClientMain client, String... lines) {
    for (String line : lines) client.handle(line);
  }

  @Test
  void evidenceTabSearchesWithItsFieldsAndSourcesAndShowsTheRowsEachWay() {
    // Away from where the other test's players join.
    ClientMain client = start(100);
    try {
      String drawn = screenAfter(client, "button Local: received", "Local: actor");
      // No "·" may come before Alex's, so Alex's row is the first row listed.
      assertTrue(drawn.matches("(?s)[^·]*Alex · .*"), drawn);
      assertTrue(screenAfter(client, "button Hide positions", "Show positions")
          .contains("position samples hidden locally"));
      // A missing source reads as local: the first click gives Combined. Central answers
      // unavailable with no central service configured.
      screenAfter(client, "button Local", "Combined");
      lines(client, "button Combined", "tick 20");
      screenAfter(client, "button Search", "central unavailable");
      // Three backspaces empty 24h, and 5x has no valid unit.
      lines(client, "button Central", "button 24h", "key backspace", "key backspace", "key backspace", "type 5x");
      assertTrue(screen(client).contains("Use a positive duration such as 30m, 2h or 7d."));
      // One backspace and h make 5h; the next fields take the actor Dev and the object grass
      // block.
      lines(client, "key backspace", "type h", "key tab", "type Dev", "key tab", "type minecraft:grass_block", "tick 20");
      drawn = screenAfter(client, "button Search", "Dev · broke");
      // Only Dev's grass break matches; the placements and Alex's row drop out.
      assertTrue(!drawn.contains("placed") && !drawn.contains("Alex"), drawn);
      // The easternmost marker is where Dev broke the block; a click selects its row.
      client.handle("button Map");
      GuiGraphics.Drawn marker = client.minecraft.lastScreen().drawn().stream()
          .filter(box -> !box.text() && box.x2() - box.x1() == 5 && box.y2() - box.y1() == 5)
          .max(Comparator.comparingInt(GuiGraphics.Drawn::x1)).orElseThrow();
      // start(100) puts the broken grass at x + 5 = 105, so its centre is 105.5.
      screenAfter(client, "click " + (marker.x1() + 2) + " " + (marker.y1() + 2), "105.5, 63.5, 0.5");
      client.handle("button List");
      screenAfter(client, "button Dev · broke", "broke grass block");
      // Narrow, the detail takes the list's place.
      lines(client, "size 450 300", "button Detail");
      assertTrue(screen(client).contains("INCIDENT DETAILS") && screen(client).contains("Events"));
      lines(client, "size 640 360", "tick 10", "button Cancel");
      screenAfter(client, "button Cancel search", "CANCELLED");
      client.handle("tick 10");
      // Sorted by actor, Alex's row leads what Inspect found around the block under the crosshair.
      screenAfter(client, "button Inspect", "Alex · placed");
      screenAfter(client, "button Area", "AREA SELECTION");
    } finally {
      client.stop();
    }
  }

  @Test
  void actionsSignalsAndSettingsAnswerFromTheServerAndTheClient() {
    ClientMain client = start(0);
    try {
      screenAfter(client, "button Dev · broke", "broke grass block");
      client.handle("button Actions");
      screenAfter(client, "button Copy event ID", "Copied plain text");
      // 36 hex digits and hyphens, then a colon and digits.
      assertTrue(client.minecraft.f_91068_.getClipboard().matches("[0-9a-f-]{36}:\\d+"));
      lines(client, "button Actions", "button Protect with case ID", "button Request protection");
      assertTrue(screen(client).contains("A nonblank case ID is required."));
      lines(client, "key tab", "type case-7");
      screenAfter(client, "button Request protection", "under case case-7");
      lines(client, "tick 20", "button Actions", "button Server export");
      screenAfter(client, "button Continue", "Exported");
      lines(client, "tick 20", "button Actions", "button Save query by name", "type bad name", "button Save query");
      assertTrue(screen(client).contains("Use 1–32 ASCII letters, digits, _ or -."));
      // Five backspaces delete " name", leaving bad; typing _q1 gives bad_q1, which the name rule
      // accepts.
      lines(client, "key tab", "key backspace", "key backspace", "key backspace", "key backspace", "key backspace",
          "type _q1");
      screenAfter(client, "button Save query", "Saved search bad_q1");
      lines(client, "tick 20", "button Actions", "button Run named query", "type bad_q1");
      // The rows the saved query finds now hold the save itself.
      screenAfter(client, "button Run query", "logbook:save");

      // 51 more actors, each recorded within a second of joining: counts by actor take two pages.
      for (int i = 0; i < 51; i++) client.handle("join p" + i);
      lines(client, "tick 20", "button Search", "tick 20", "button Signals");
      screenAfter(client, "button Status", "Local=writable");
      lines(client, "tick 10", "button Servers");
      screenAfter(client, "button Continue", "Central server inventory unavailable");
      lines(client, "tick 20", "button action", "button Aggregate");
      screenAfter(client, "button Continue", "AGGREGATE / actor_id");
      client.handle("tick 10");
      screenAfter(client, "button Next", "Page 2 / 2");
      client.handle("button Copy server outcome");
      assertTrue(client.minecraft.f_91068_.getClipboard().startsWith("Counted"));
      // The server's coverage keys come in any order; the first shows under its heading.
      lines(client, "tick 10", "button Coverage", "tick 10");
      // The first line under COVERAGE must be one of the four keys.
      assertTrue(screen(client).matches("(?s).*COVERAGE\n(observed|failures|optional|injections)\n.*"));

      lines(client, "button Evidence", "button observed player state", "button Settings", "button Historical overlay: off",
          "button Cap: 128", "button Time: UTC only", "button Selected evidence location marker: on",
          "button Pinned in-world evidence summary: off");
      // One click on Cap: 128 moves it to 32.
      assertTrue(screen(client).contains("Cap: 32"));
      screenAfter(client, "button Keyboard help & privacy", "Tab / Shift+Tab");
      lines(client, "button Done", "button Back");
      assertTrue(screen(client).contains("Local time"));
      lines(client, "key escape", "tick");
      String hud = client.minecraft.lastHud().drawn().stream().filter(GuiGraphics.Drawn::text)
          .map(GuiGraphics.Drawn::value).reduce("", String::concat);
      assertTrue(hud.contains("target markers") && hud.contains("  |  20"), hud);
      // The selected row's location is no longer outlined in the world.
      assertTrue(client.minecraft.m_91269_().m_110104_().drawn().stream().noneMatch(drawn -> drawn.startsWith("box")));
    } finally {
      client.stop();
    }
  }
}
