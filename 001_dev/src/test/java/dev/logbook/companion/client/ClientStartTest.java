package dev.logbook.companion.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.stream.Collectors;
import net.minecraft.client.gui.GuiGraphics;
import org.junit.jupiter.api.Test;
import stubs.client.ClientMain;

/**
 * The README's client start: the companion and the server mod load through the agent, console
 * lines press keys, and the screens draw what the integrated server answered.
 */
class ClientStartTest {
  /** Ticks until the open screen draws the text (at most five seconds); returns what it drew. */
  static String screenAfter(ClientMain client, String line, String text) {
    client.handle(line);
    // 100 ticks at 20 a second is the five-second limit; the loop ends as soon as the text shows.
    for (int i = 0; i < 100 && !screen(client).contains(text); i++) client.tick();
    String drawn = screen(client);
    // The message names the line and what the screen drew, so a failure shows where the flow
    // stopped.
    assertTrue(drawn.contains(text), "no \"" + text + "\" after " + line + " in " + drawn);
    return drawn;
  }

  /**
   * Only text entries count; boxes and other shapes are left out.
   */
  static String screen(ClientMain client) {
    return client.minecraft.lastScreen().drawn().stream().filter(GuiGraphics.Drawn::text)
        .map(GuiGraphics.Drawn::value).collect(Collectors.joining("\n"));
  }

  @Test
  void keysOpenTheDockAfterHelloInspectTheCrosshairAndOpenTheArTools() {
    ClientMain client = new ClientMain(new File("."));
    try {
      for (String line : new String[] {"give Dev minecraft:stone 1", "place Dev minecraft:stone 3 64 0",
          "tp Dev 3.5 65 0.5 0 90"}) client.handle(line);
      // The dock builds its search buttons only once the server mod answered hello; before, it
      // offers an access check.
      String dock = screenAfter(client, "key F8", "Nearby");
      assertTrue(!dock.contains("Check server access") && dock.contains("READY TO SEARCH"), dock);
      // The engine sends at most one request a second.
      for (String line : new String[] {"key F8", "tick 20"}) client.handle(line);
      screenAfter(client, "key F9", "Dev placed");
      client.handle("key F8");
      screenAfter(client, "key F10", "AR LENS");
      // The world render outlines the inspected block (drawn from a worker's projection).
      boolean outlined = false;
      for (int i = 0; i < 100 && !outlined; i++, client.tick()) {
        // The stone at 3 64 0, outlined 0.01 past its faces, starts at 2.99 63.99.
        outlined = client.minecraft.m_91269_().m_110104_().drawn().stream()
            .anyMatch(drawn -> drawn.startsWith("box 2.99 63.99"));
      }
      assertTrue(outlined);
    } finally {
      client.stop();
    }
  }
}
