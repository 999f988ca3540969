/*
 * alice breaks -300 63 -300 and Dev opens that row's teleport review. The landing is first
 * proposed in the hole at y 63. After stone fills it, Find landing proposes y 64, and a teleport
 * to a landing filled after that review is refused. A new review then gives -299.5 64 -300.5, and
 * Dev lands there exactly.
 */
package dev.logbook.companion.client;

import static dev.logbook.companion.client.ClientStartTest.screenAfter;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import org.junit.jupiter.api.Test;
import stubs.client.ClientMain;

/** The teleport review from the dock's detail, on a block alice breaks west of Dev. */
class TeleportReviewTest {
  @Test
  void reviewedLandingMovesThePlayerAndALandingBlockedSinceIsRefused() {
    ClientMain client = new ClientMain(new File("."));
    try {
      for (String line : new String[] {"join alice 0", "tp alice -297.5 64 -299.5", "break alice -300 63 -300",
          "tp Dev -295.5 64 -299.5", "key F8", "tick 20"}) client.handle(line);
      screenAfter(client, "button Nearby", "alice broke");
      for (String line : new String[] {"button alice broke", "button Info", "tick 10"}) client.handle(line);
      // The landing sits in the air the break left at -300 63 -300.
      screenAfter(client, "button Teleport", "LANDING / -299.5, 63, -299.5");
      // A landing filled since the preview: Find landing proposes another, and one filled after that is refused.
      for (String line : new String[] {"setblock -300 63 -300 minecraft:stone", "tick 10"}) client.handle(line);
      screenAfter(client, "button Find landing", "LANDING / -299.5, 64, -299.5");
      for (String line : new String[] {"setblock -300 64 -300 minecraft:stone", "tick 10"}) client.handle(line);
      screenAfter(client, "button Teleport me", "no longer safe");
      // The block x stays -296, the floor of -295.5, so the refused teleport left Dev in place.
      assertEquals(-296, client.minecraft.f_91074_.m_20183_().m_123341_());
      for (String line : new String[] {"button Back", "tick 10"}) client.handle(line);
      screenAfter(client, "button Teleport", "LANDING / -299.5, 64, -300.5");
      client.handle("tick 10");
      screenAfter(client, "button Teleport me", "Teleported to the exact reviewed landing");
      // y and z match the reviewed landing exactly, with no rounding.
      assertEquals(64.0, client.minecraft.f_91074_.m_20186_());
      assertEquals(-300.5, client.minecraft.f_91074_.m_20189_());
    } finally {
      client.stop();
    }
  }
}
