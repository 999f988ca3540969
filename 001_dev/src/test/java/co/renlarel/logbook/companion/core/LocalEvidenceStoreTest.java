/*
 * Exercises the local store in a JUnit temp directory: the NDJSON export of received rows with its
 * scope line, and bookmarks kept one per connection, server and event.
 */
package co.renlarel.logbook.companion.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalEvidenceStoreTest {
  @TempDir
  Path game;

  @Test
  void exportsTheReceivedRowsWithTheirScope() throws IOException {
    // The folder does not exist yet; both store methods create it before writing.
    Path folder = game.resolve("logbook-companion");
    Map<String, Object> snapshot = Map.of("session", "s1", "filters", "since=1h", "partial", true,
        "failed", false, "receivedPages", Set.of(1));
    List<Map<String, Object>> events = List.of(Map.of("row", 1, "event_id", "e1"),
        Map.of("row", 2, "event_id", "e2", "metadata", Map.of("before", "a=b")));
    String name = new LocalEvidenceStore(folder).exportReceived("local:New World", Map.of(
        "events", events, "snapshot", snapshot, "incomplete", true, "oldRows", false));
    // The colon and space in the identity become underscores in the file name.
    assertTrue(name.startsWith("received-local_New_World-") && name.endsWith(".ndjson"), name);

    List<String> lines = Files.readAllLines(folder.resolve(name), StandardCharsets.UTF_8);
    // One scope line plus one line per event: 3 lines for 2 events.
    assertEquals(3, lines.size());
    JsonObject scope = JsonParser.parseString(lines.get(0)).getAsJsonObject();
    assertEquals("local:New World", scope.get("connection_identity").getAsString());
    assertTrue(scope.getAsJsonObject("snapshot").get("partial").getAsBoolean());
    assertTrue(scope.get("incomplete").getAsBoolean());
    // rows is the number of events, not the row numbers they carry.
    assertEquals(2, scope.get("rows").getAsInt());
    // The third line is e2; its nested metadata survives the JSON round trip.
    assertEquals("a=b", JsonParser.parseString(lines.get(2)).getAsJsonObject()
        .getAsJsonObject("metadata").get("before").getAsString());
  }

  @Test
  void keepsOneBookmarkPerEventAndListsThem() throws IOException {
    LocalEvidenceStore store = new LocalEvidenceStore(game.resolve("logbook-companion"));
    // Before the first save there is no bookmarks.json, so the list is empty.
    assertEquals(List.of(), store.bookmarks());
    store.bookmark("local:New World", Map.of("server_id", "srv", "event_id", "e1"), "first");
    // Same server and event under another connection counts as a separate bookmark.
    store.bookmark("play.example:25565", Map.of("server_id", "srv", "event_id", "e1"), "other");
    store.bookmark("local:New World", Map.of("server_id", "srv", "event_id", "e1"),
        "griefed\nhere");
    // The third save removes the first entry and appends its replacement, so the other
    // connection's entry now comes first; the newline in the note is kept.
    assertEquals(List.of(
        Map.of("connection_identity", "play.example:25565", "server_id", "srv", "event_id", "e1",
            "note", "other"),
        Map.of("connection_identity", "local:New World", "server_id", "srv", "event_id", "e1",
            "note", "griefed\nhere")), store.bookmarks());
  }
}
