package dev.logbook.companion.client;

import static dev.logbook.companion.client.ClientStartTest.screenAfter;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import net.minecraft.client.gui.GuiGraphics;
import org.junit.jupiter.api.Test;
import stubs.client.ClientMain;

/** The F8 dock from the client start, on blocks alice breaks east of Dev. */
class DockedInspectorTest {
  @Test
  void dockSearchesNearbyListsActorsMapsDetailsLooksAndStops() throws IOException {
    // The counts below need a journal without earlier runs' evidence.
    try (Stream<Path> old = Files.exists(Path.of("logbook-v2")) ? Files.walk(Path.of("logbook-v2")) : Stream.empty()) {
      // Reverse order removes each file before its folder, since a folder must be empty to be
      // deleted.
      old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
    }
    ClientMain client = new ClientMain(new File("."));
    try {
      client.handle("join alice 0");
      // Five breaks within 8 blocks of Dev, six more within 16.
      for (int x : new int[] {302, 303, 304, 305, 306, 310, 311, 312, 313, 314, 315}) client.handle("break alice " + x + " 63 300");
      client.handle("tp Dev 300.5 64 300.5 0 90");
      // The dock checks server access as it opens; the server mod's hello answer makes it ready.
      screenAfter(client, "key F8", "READY TO SEARCH");
      client.handle("tick 20");
      screenAfter(client, "button Nearby", "RECEIVED");
      // Only the five nearer breaks count at first; the six farther ones come once the range is
      // widened.
      screenAfter(client, "button Who", "Break records 5 ·");
      for (String line : new String[] {"button Near", "button 8 blocks", "button 24h", "tick 20"}) client.handle(line);
      screenAfter(client, "button Nearby", "Time 7d");
      for (String line : new String[] {"tick 10", "button >"}) client.handle(line);
      // With the wider range and 7d, all eleven breaks show.
      screenAfter(client, "button Who", "11 logs");
      // The easternmost marker is alice's break at 315; a click selects its row.
      client.handle("button Map");
      GuiGraphics.Drawn marker = client.minecraft.lastScreen().drawn().stream()
          .filter(drawn -> !drawn.text() && drawn.x2() - drawn.x1() == 5 && drawn.y2() - drawn.y1() == 5)
          .max(Comparator.comparingInt(GuiGraphics.Drawn::x1)).orElseThrow();
      // Markers are 5 by 5 pixels, so adding 2 to the corner clicks the middle one.
      screenAfter(client, "click " + (marker.x1() + 2) + " " + (marker.y1() + 2), "315.5, 63.5, 300.5");
      screenAfter(client, "button World:off", "World:on");
      // The world render outlines received activity (drawn from a worker's projection).
      int ticks = 0;
      while (client.minecraft.m_91269_().m_110104_().drawn().stream()
          .noneMatch(drawn -> drawn.startsWith("box 301.99 62.99 299.99")) && ticks++ < 100) client.tick();
      assertTrue(ticks <= 100);
      assertTrue(screenAfter(client, "button Info", "INCIDENT DETAILS").contains("broke grass block ×1"));
      String technical = screenAfter(client, "button Technical", "IDENTITY");
      client.handle("button Copy ID");
      String id = client.minecraft.f_91068_.getClipboard();
      // The copied ID ends in a colon and digits and must appear on the Technical page.
      assertTrue(id.matches(".+:\\d+") && technical.contains(id), id);
      for (String line : new String[] {"button Location", "tick 20"}) client.handle(line);
      assertEquals("315.5, 63.5, 300.5 · minecraft:overworld", client.minecraft.f_91068_.getClipboard());
      // Same actor lists only alice's rows, none of Dev's.
      assertTrue(!screenAfter(client, "button Same actor", "Actor ").contains("Dev "));
      for (String line : new String[] {"button Info", "tick 20"}) client.handle(line);
      screenAfter(client, "button This area", "RECEIVED · 1 / 1");
      // A click on an actor searches that player nearby again.
      for (String line : new String[] {"button Who", "tick 20"}) client.handle(line);
      screenAfter(client, "button alice", "/ 11 ·");
      for (String line : new String[] {"tp Dev 304.5 64 300.5 0 90", "tick 20"}) client.handle(line);
      assertTrue(screenAfter(client, "button Look", "Scope: ").contains("X 304.5  Y 63.5  Z 300.5"));
      client.handle("tick 20");
      screenAfter(client, "button Stop", "Cancel investigation");
      screenAfter(client, "button Cancel search", "CANCELLED");
      client.handle("button Map");
      screenAfter(client, "button AR tools", "AR LENS");
    } finally {
      client.stop();
    }
  }
}
