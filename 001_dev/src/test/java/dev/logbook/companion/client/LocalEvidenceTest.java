/*
 * Writes a bookmark with a note for a received row, then checks that bookmarks.json under
 * logbook-companion holds the copied event ID and that the bookmark list reads it back. It then
 * replaces the file with 300 note-only entries to check that the list scrolls to the last one.
 * Finally it exports the received rows and checks that the written file carries the same event ID.
 */
package dev.logbook.companion.client;

import static dev.logbook.companion.client.ClientStartTest.screenAfter;
import static dev.logbook.companion.client.WorkspaceTest.lines;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import stubs.client.ClientMain;

/** Bookmarks and local exports of received rows, written under the game directory and read back. */
class LocalEvidenceTest {
  @Test
  void bookmarksAndExportsAreWrittenUnderTheGameDirectoryAndReadBack() throws IOException {
    // Starts the bookmark file without bookmarks from earlier runs.
    Files.deleteIfExists(Path.of("logbook-companion", "bookmarks.json"));
    ClientMain client = WorkspaceTest.start(300);
    try {
      lines(client, "button Dev · broke", "button Actions", "button Bookmark + local note", "type fence post");
      screenAfter(client, "button Save bookmark", "Local bookmark saved");
      lines(client, "button Actions", "button Copy event ID");
      String id = client.minecraft.f_91068_.getClipboard();
      Path folder = Path.of("logbook-companion");
      assertTrue(Files.readString(folder.resolve("bookmarks.json")).contains(id));
      lines(client, "button Actions");
      String read = screenAfter(client, "button Read local bookmarks", "LOCAL BOOKMARKS");
      assertTrue(read.contains(id + "\nfence post"), read);
      // 300 bookmarks wrap to 1200 rows, past 12000 pixels: the last one can be scrolled to.
      StringBuilder many = new StringBuilder("[");
      // The first entry gets no leading comma; each entry holds only a note, with no event ID.
      for (int i = 0; i < 300; i++) many.append(i == 0 ? "" : ",").append("{\"note\":\"note ").append(i).append("\"}");
      Files.writeString(folder.resolve("bookmarks.json"), many + "]");
      lines(client, "button Done", "button Actions");
      screenAfter(client, "button Read local bookmarks", "note 0");
      screenAfter(client, "scroll -1000", "note 299");
      lines(client, "button Done", "button Actions", "button Export received rows locally");
      String saved = screenAfter(client, "button Write local file", "Local copy saved: ");
      // 18 is the length of "Local copy saved: ", so the file name is the text after it up to the
      // line end.
      String name = saved.substring(saved.indexOf("Local copy saved: ") + 18).split("\n")[0];
      assertTrue(Files.readString(folder.resolve(name)).contains("\"event_id\":\"" + id + "\""));
    } finally {
      client.stop();
    }
  }
}
