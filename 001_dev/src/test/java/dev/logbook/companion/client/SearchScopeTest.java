/*
 * Opens the workspace's Refine… on rows from WorkspaceTest.start(200) and sets a search scope.
 * Selection is refused without corners, then range, time, actor, source scope, action preset and
 * page size are set. A page size of 0 is refused and 1 accepted, so the search returns one row a
 * page and > moves to page 2. The latest row is Dev's break at 206 63 0, which the Broken filter
 * keeps.
 */
package dev.logbook.companion.client;

import static dev.logbook.companion.client.ClientStartTest.screen;
import static dev.logbook.companion.client.ClientStartTest.screenAfter;
import static dev.logbook.companion.client.WorkspaceTest.lines;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import stubs.client.ClientMain;

/** The search scope and its advanced filters, opened by the workspace's Refine…, through the client start. */
class SearchScopeTest {
  @Test
  void scopeAndFiltersBuildTheSearchTheWorkspacePages() {
    ClientMain client = WorkspaceTest.start(200);
    try {
      // The extra break at 206 63 0 is newer than the one at start, so it becomes the first row.
      lines(client, "setblock 206 63 0 minecraft:grass_block", "break Dev 206 63 0", "button Refine…", "button Selection");
      assertTrue(screen(client).contains("Use Area to select two corners first."));
      lines(client, "button Nearby 15", "button 2h", "type Dev", "button Advanced", "button Scope: local");
      assertTrue(screen(client).contains("Scope: central"));
      // The scope button cycles local, central, combined; the Blocks preset fills both block
      // actions, and Clear this tab empties them.
      lines(client, "button Scope: central", "button Scope: combined", "button Action & object", "button Blocks");
      assertTrue(screen(client).contains("block.break,block.place"));
      lines(client, "button Clear this tab");
      assertTrue(!screen(client).contains("block.break"));
      // Rows per page sits two fields after the dimension.
      lines(client, "button Server & area", "button minecraft:overworld", "key tab", "key tab", "type 0");
      assertTrue(screen(client).contains("Page size must be 1 to 50."));
      // Backspace removes the refused 0 so that 1 becomes the page size.
      lines(client, "key backspace", "type 1", "button Use filters", "button Broken");
      assertTrue(screen(client).contains("Within 15 blocks of you"));
      // One row a page: Dev's latest break.
      String drawn = screenAfter(client, "button Search activity", "RECEIVED   1 / ");
      assertTrue(drawn.contains("Previous 2h") && drawn.contains("Dev · broke") && !drawn.contains("placed"), drawn);
      lines(client, "tick 20");
      screenAfter(client, "button >", "Page 2 / ");
    } finally {
      client.stop();
    }
  }
}
