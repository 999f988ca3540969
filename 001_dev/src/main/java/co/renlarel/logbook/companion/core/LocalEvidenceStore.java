package co.renlarel.logbook.companion.core;

import com.google.gson.reflect.TypeToken;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Local NDJSON copies of received evidence and local bookmark references, kept in one folder. The
 * methods do file I/O on the caller's thread and touch no engine state.
 */
public final class LocalEvidenceStore {
  private static final String BOOKMARKS = "bookmarks.json";
  private final Path directory;

  public LocalEvidenceStore(Path directory) {
    this.directory = directory;
  }

  /**
   * Writes one scope line (connection, time, snapshot header with its partial and failed flags,
   * incomplete, oldRows and the row count), then one line per received event. Returns the file
   * name.
   */
  public String exportReceived(String identity, Map<String, Object> payload) throws IOException {
    // A missing or non-list "events" exports a scope line with rows 0 and no event lines.
    List<?> events = payload.get("events") instanceof List<?> list ? list : List.of();
    Instant now = Instant.now();
    Map<String, Object> scope = new LinkedHashMap<>();
    scope.put("connection_identity", identity);
    scope.put("exported_at", now.toString());
    scope.put("snapshot", payload.getOrDefault("snapshot", Map.of()));
    scope.put("incomplete", payload.get("incomplete"));
    scope.put("oldRows", payload.get("oldRows"));
    scope.put("rows", events.size());
    Files.createDirectories(directory);
    // The identity is local:<world> or a server address; both may hold characters a file name
    // cannot.
    String name = "received-" + identity.replaceAll("[^A-Za-z0-9._-]", "_") + "-"
        + now.toString().replaceAll("[^0-9TZ]", "") + ".ndjson";
    // CREATE_NEW makes a name clash fail with FileAlreadyExistsException instead of overwriting an
    // earlier export.
    try (BufferedWriter out = Files.newBufferedWriter(directory.resolve(name),
        StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
      out.write(RequestCodec.GSON.toJson(scope));
      out.newLine();
      for (Object event : events) {
        out.write(RequestCodec.GSON.toJson(event));
        out.newLine();
      }
    }
    return name;
  }

  /**
   * Keeps a reference keyed by connection, server and event id in bookmarks.json. Saving the same
   * event again replaces its note.
   */
  public void bookmark(String identity, Map<String, Object> event, String note)
      throws IOException {
    Map<String, Object> entry = new LinkedHashMap<>();
    entry.put("connection_identity", identity);
    entry.put("server_id", Models.string(event, "server_id"));
    entry.put("event_id", Models.string(event, "event_id"));
    entry.put("note", note);
    List<Map<String, Object>> saved = new ArrayList<>(bookmarks());
    // All three of connection, server and event id must match. The same event bookmarked under
    // another connection stays a separate entry.
    saved.removeIf(b -> Objects.equals(b.get("connection_identity"), identity)
        && Objects.equals(b.get("server_id"), entry.get("server_id"))
        && Objects.equals(b.get("event_id"), entry.get("event_id")));
    // A re-saved bookmark moves to the end of the list.
    saved.add(entry);
    Files.createDirectories(directory);
    // The whole file is rewritten from the list on every save.
    Files.writeString(directory.resolve(BOOKMARKS), RequestCodec.GSON.toJson(saved),
        StandardCharsets.UTF_8);
  }

  /** Saved bookmarks in the order they were saved; none when the file does not exist yet. */
  public List<Map<String, Object>> bookmarks() throws IOException {
    Path file = directory.resolve(BOOKMARKS);
    if (!Files.exists(file)) {
      return List.of();
    }
    List<Map<String, Object>> saved = RequestCodec.GSON.fromJson(
        Files.readString(file, StandardCharsets.UTF_8),
        new TypeToken<List<Map<String, Object>>>() { }.getType());
    // An empty file parses to null in Gson, which is treated as no bookmarks.
    return saved == null ? List.of() : saved;
  }
}
