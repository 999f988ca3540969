/*
 * Runs local-file actions for the companion screens without blocking the render thread. Each entry
 * point reads the current connection identity and builds a LocalEvidenceStore over the game
 * directory's logbook-companion folder on the calling thread, then passes a message-producing task
 * to run. run executes that task on a single daemon worker and hands the resulting text back to
 * the Minecraft main thread through done. A failing task becomes a message instead of an
 * exception, and a full queue is reported to the caller at once.
 */
package dev.logbook.companion.client.screen;

import co.renlarel.logbook.companion.core.LocalEvidenceStore;

import dev.logbook.companion.client.CompanionClient;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

final class LocalEvidence {
  // A tiny single-worker queue keeps the render thread off disk I/O while
  // trimming excess requests instead of building an unbounded task backlog.
  private static final ExecutorService IO = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
      new ArrayBlockingQueue<>(2), r -> {
        Thread t = new Thread(r, "logbook-local-files");
        // As a daemon, the worker does not keep the JVM running on exit.
        t.setDaemon(true);
        return t;
      }, new ThreadPoolExecutor.AbortPolicy());

  private static Path directory() {
    return Minecraft.m_91087_().f_91069_.toPath().resolve("logbook-companion");
  }

  static void exportRows(List<Map<String, Object>> rows, Map<String, Object> scope,
                         boolean incomplete, boolean oldRows, Consumer<String> done) {
    // The copy fixes which rows are exported, so later adds or removals on the caller's list do
    // not change the saved file. List.copyOf rejects null elements with a NullPointerException.
    List<Map<String, Object>> copy = List.copyOf(rows);
    String identity = CompanionClient.engine().state().connectionIdentity();
    LocalEvidenceStore store = new LocalEvidenceStore(directory());
    run(() -> "Local copy saved: " + store.exportReceived(identity, Map.of(
            "events", copy, "snapshot", scope, "incomplete", incomplete, "oldRows", oldRows)), done);
  }

  static void bookmark(Map<String, Object> event, String note, Consumer<String> done) {
    String identity = CompanionClient.engine().state().connectionIdentity();
    LocalEvidenceStore store = new LocalEvidenceStore(directory());
    run(() -> {
      store.bookmark(identity, event, note);
      return "Local bookmark saved. This is not a server evidence hold.";
    }, done);
  }

  static void bookmarks(Consumer<String> done) {
    LocalEvidenceStore store = new LocalEvidenceStore(directory());
    run(() -> {
      // Each saved bookmark prints as four lines: identity and server, event id, note, then a
      // blank separator. A missing key prints as "null".
      List<Map<String, Object>> saved = store.bookmarks();
      if (saved.isEmpty()) {
        return "No local bookmarks. Select an event and choose Bookmark to add one. "
            + "Bookmarks never fetch events from the server.";
      }
      StringBuilder s = new StringBuilder("LOCAL BOOKMARKS — references only, not evidence holds\n\n");
      for (Map<String, Object> b : saved) {
        s.append(b.get("connection_identity")).append(" / ").append(b.get("server_id")).append('\n')
            .append(b.get("event_id")).append('\n').append(b.get("note")).append("\n\n");
      }
      return s.toString();
    }, done);
  }

  private static void run(Work task, Consumer<String> done) {
    try {
      IO.execute(() -> {
        String message;
        try {
          message = task.run();
        } catch (Exception e) {
          // Any exception from the task, including I/O errors, is reported through done instead of
          // propagating.
          message = "Local file action failed: " + e.getMessage();
        }
        // The copy to result is needed because message is assigned twice and so cannot be captured
        // by the lambda.
        String result = message;
        // done always runs on the game's main thread, so callers can update widgets from it.
        Minecraft.m_91087_().execute(() -> done.accept(result));
      });
    } catch (RejectedExecutionException ex) {
      // On rejection, done runs immediately on the calling thread instead of being posted to the
      // main thread.
      done.accept("A local file action is already queued. Wait for it to finish before trying again.");
    }
  }

  private interface Work {
    String run() throws Exception;
  }
}
