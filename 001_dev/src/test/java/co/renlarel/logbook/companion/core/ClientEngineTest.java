/*
 * Tests the client engine end to end by handing it protocol frames as chat text and reading its
 * state back. A fake sender records each outgoing command in sent, or throws while offline is set,
 * and a settable clock moves time only when a test advances it. Each test first runs ready() for
 * the hello handshake, then sends requests and uses receive() to push the server's frames through
 * decoding. Request ids are expected to count up from r1 per engine, so the assertions on sent
 * indexes and on frame ids depend on the order of calls.
 */
package co.renlarel.logbook.companion.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Drives the engine as CompanionClient joins it, with frames shaped as the server sends them. */
class ClientEngineTest {
  /**
   * Session id carried in every frame payload built below; the tests compare snapshot().session()
   * against it.
   */
  private static final String SESSION = "0f0e0d0c-0b0a-0908-0706-050403020100";
  private final List<String> sent = new ArrayList<>();
  /**
   * Fixed start time in milliseconds; nothing advances it except send() and explicit addAndGet
   * calls, so any timeout passes only when a test moves the clock.
   */
  private final AtomicLong now = new AtomicLong(1_700_000_000_000L);
  /**
   * Read inside the sender lambda on each command, so setting it mid-test makes every later send
   * throw as a dropped connection would.
   */
  private boolean offline;
  /**
   * The sender throws before recording, so a command that fails never appears in sent.
   */
  private final ClientEngine engine = new ClientEngine(command -> {
    if (offline) throw new IllegalStateException("disconnected");
    sent.add(command);
  }, now::get);

  @AfterEach
  void close() {
    // Releases the shared engine after each test; the engine built inside a test closes itself
    // through try-with-resources instead.
    engine.close();
  }

  /** A reply() frame: the server builds these from Map.of, so keys come in any order. */
  private static String reply(String id, String state, String payload) {
    // Puts payload first and v and id last, so these frames check that decoding looks keys up by
    // name and not by position.
    return "{\"payload\":" + payload + ",\"state\":\"" + state + "\",\"id\":\"" + id
        + "\",\"v\":1}";
  }

  /** An event or detail frame, spliced by the server in this fixed order. */
  private static String spliced(String id, String state, String rowPart, String event) {
    // The event map always follows the row part: detail frames pass an empty rowPart, event frames
    // pass ",\"row\":n".
    return "{\"v\":1,\"id\":\"" + id + "\",\"state\":\"" + state + "\",\"payload\":{\"session\":\""
        + SESSION + "\"" + rowPart + ",\"event\":" + event + "}}";
  }

  private static String event(String id) {
    // A schema 2 event whose metadata holds before and after; FrameDecoder requires both event_id
    // and a metadata map, and the first test expects this event to rate as "Captured before /
    // after".
    return "{\"schema\":2,\"event_id\":\"" + id + "\",\"server_id\":\"srv\",\"timestamp\":"
        + "1700000000000,\"actor_name\":\"Steve\",\"action\":\"block.break\",\"outcome\":"
        + "\"succeeded\",\"dimension\":\"minecraft:overworld\",\"x\":1.0,\"y\":64.0,\"z\":2.0,"
        + "\"quantity\":1,\"metadata\":{\"before\":\"minecraft:stone\",\"after\":"
        + "\"minecraft:air\"}}";
  }

  private static String header(String id, int page, int pages, int total, String filters) {
    // A ready header for one page; filters goes in as raw JSON text, so it must hold no quote or
    // backslash.
    return reply(id, "ready", "{\"total\":" + total + ",\"filters\":\"" + filters
        + "\",\"session\":\"" + SESSION + "\",\"message\":\"Local results\",\"source\":\"local\","
        + "\"pages\":" + pages + ",\"page\":" + page + "}");
  }

  private static String end(String id, int rows) {
    // End frame for a page; rows is the number of event rows the server claims to have sent on it.
    return reply(id, "end", "{\"session\":\"" + SESSION + "\",\"rows\":" + rows + "}");
  }

  /** Hands frames in as the chat hook does and ticks until the decoder has passed them all on. */
  private void receive(String... frames) throws InterruptedException {
    for (String frame : frames) {
      // Each frame must be accepted under the current connection generation and carry
      // ClientEngine.PREFIX ahead of the JSON.
      assertTrue(engine.receiveSystemText(engine.connectionGeneration(),
          ClientEngine.PREFIX + frame));
    }
    // Decoding happens off this thread, so the loop ticks up to 5000 times with a 1 ms sleep,
    // roughly five seconds, until diagnostics report queuedFrames as 0; comparing with
    // Integer.valueOf(0) keeps a missing diagnostic from counting as drained.
    for (int i = 0; i < 5000 && !Integer.valueOf(0).equals(queued()); i++) {
      engine.tick();
      Thread.sleep(1);
    }
    assertEquals(0, queued());
  }

  private Object queued() {
    return engine.diagnostics().get("queuedFrames");
  }

  private Models.Submission send(Models.Submission submission) {
    // Each submission moves the clock one second; the submission itself is returned unchanged.
    now.addAndGet(1_000L);
    return submission;
  }

  private void ready() throws InterruptedException {
    engine.connect("local:New World");
    engine.dimensionChanged("minecraft:overworld");
    assertTrue(engine.hello().sent());
    // The hello must go out as r1 in its exact wire form, prefix included.
    assertEquals("logbook companion {\"v\":1,\"id\":\"r1\",\"op\":\"hello\"}", sent.get(0));
    receive(reply("r1", "ready", "{\"optional\":true,\"max_request_chars\":220,\"transport\":"
        + "\"vanilla-command-chat\",\"features\":[\"local_search\",\"page\",\"detail\",\"status\","
        + "\"servers\"],\"event_schema\":2,\"protocol\":1,\"max_page\":50}"));
    // The ready reply advertises the features and limits; availability must then be READY.
    assertEquals(Models.Availability.READY, engine.state().availability());
    now.addAndGet(1_000L);
  }

  /** Search with a two-row first page out of total rows, received whole. */
  private void firstPage(int total, String filters) throws InterruptedException {
    // The search is r2 because hello took r1.
    assertTrue(send(engine.search(filters)).sent());
    assertEquals("logbook companion {\"v\":1,\"id\":\"r2\",\"op\":\"search\",\"query\":\"" + filters
        + "\"}", sent.get(1));
    // pages is (total + 1) / 2, so total 3 gives 2 pages and total 2 gives 1; only rows 1 and 2
    // are ever sent here.
    receive(reply("r2", "pending", "{\"source\":\"local\"}"),
        header("r2", 1, (total + 1) / 2, total, filters),
        spliced("r2", "event", ",\"row\":1", event("e1")),
        spliced("r2", "event", ",\"row\":2", event("e2")), end("r2", 2));
  }

  @Test
  void searchesPagesAndReadsADetail() throws InterruptedException {
    ready();
    firstPage(2, "since=1h");
    Models.ViewState state = engine.state();
    assertEquals(SESSION, state.snapshot().session());
    // The records keep arrival order, e1 then e2.
    assertEquals(List.of("e1", "e2"), state.snapshot().records().values().stream()
        .map(Models.EvidenceEvent::eventId).toList());
    assertFalse(state.pending() || state.incomplete());
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> events = (List<Map<String, Object>>) engine.uiState().get("events");
    assertEquals("Captured before / after", events.get(0).get("evidence_quality"));
    // An event with no metadata is expected to rate by its outcome alone; the second argument is
    // the size estimate, here 0.
    assertEquals("succeeded", new Models.EvidenceEvent(Map.of("timestamp", 1L, "action", "block.break",
        "outcome", "succeeded"), 0).quality());

    // detail(2) asks for row 2; its reply is a detail frame with no row part, and afterwards no
    // request may be outstanding.
    assertTrue(send(engine.detail(2)).sent());
    assertTrue(sent.get(2).contains("\"op\":\"detail\""));
    receive(spliced("r3", "detail", "", event("e2")));
    assertEquals("e2", engine.state().detail().eventId());
    assertEquals(0, engine.uiState().get("outstandingRequests"));
  }

  @Test
  void malformedFramesAreReportedAndDecodingGoesOn() throws InterruptedException {
    ready();
    // A frame cut off mid-object: it is reported as malformed instead of stopping decoding, and
    // later requests still work.
    receive("{\"v\":1,\"id\":\"r9\",\"state\":");
    assertTrue(engine.state().message().startsWith("Malformed protocol frame"));

    // An event without metadata would break every later view, so it spoils its page instead.
    assertTrue(send(engine.search("since=1h")).sent());
    // The end frame claims one row, but the event lacks metadata, so no snapshot is stored and the
    // view stays incomplete.
    receive(header("r2", 1, 1, 1, "since=1h"),
        spliced("r2", "event", ",\"row\":1", "{\"event_id\":\"e1\",\"timestamp\":1}"),
        end("r2", 1));
    assertNull(engine.state().snapshot());
    assertTrue(engine.state().incomplete());

    // The status request becomes r3, and its ready message lands in state().status().
    assertTrue(send(engine.request("status", Map.of())).sent());
    receive(reply("r3", "ready", "{\"message\":\"Logbook running\"}"));
    assertEquals("Logbook running", engine.state().status());
  }

  @Test
  void aFailedPageCanBeRetriedAtOnce() throws InterruptedException {
    ready();
    // Total 3 with a two-row first page gives 2 pages, leaving row 3 for page 2.
    firstPage(3, "limit=2 since=1h");
    assertTrue(send(engine.page(2)).sent());
    // Row 1 lies outside page 2 (rows 3..3), so the page fails and the user is told to retry.
    receive(header("r3", 2, 2, 3, "limit=2 since=1h"),
        spliced("r3", "event", ",\"row\":1", event("e1")));
    // No end frame arrives; the out-of-range row alone marks the page incomplete.
    assertTrue(engine.state().incomplete());

    // The retry is sent right after the failure, one clock second later; retry.message() explains
    // any refusal.
    Models.Submission retry = send(engine.page(2));
    assertTrue(retry.sent(), retry.message());
    receive(header("r4", 2, 2, 3, "limit=2 since=1h"),
        spliced("r4", "event", ",\"row\":3", event("e3")), end("r4", 1));
    // Records now hold e1 and e2 from page 1 plus e3 from page 2.
    assertEquals(3, engine.state().snapshot().records().size());
    assertFalse(engine.state().incomplete());
  }

  @Test
  void assemblesServerSummariesAndRefusesARowThatIsNoObject() throws InterruptedException {
    ready();
    assertTrue(send(engine.request("servers", Map.of())).sent());
    receive(reply("r2", "pending", "{\"operation\":\"servers\"}"),
        reply("r2", "ready", "{\"message\":\"1 server\",\"pages\":1,\"page\":1,\"group\":\"\","
            + "\"kind\":\"servers\"}"),
        "{\"v\":1,\"id\":\"r2\",\"state\":\"summary_row\",\"payload\":{\"kind\":\"servers\","
            + "\"row\":{\"server_id\":\"srv\",\"events\":12}}}",
        reply("r2", "end", "{\"rows\":1,\"kind\":\"servers\"}"));
    // The numbers come back as Long, because FrameDecoder reads integral JSON numbers as Long;
    // hence 12L.
    assertEquals(List.of(Map.of("server_id", "srv", "events", 12L)),
        engine.state().summary().get("rows"));

    assertTrue(send(engine.request("servers", Map.of())).sent());
    // A summary_row whose row is the number 5 instead of an object sets the operation state to
    // incomplete, with no end frame needed.
    receive(reply("r3", "ready", "{\"message\":\"1 server\",\"pages\":1,\"page\":1,\"group\":\"\","
            + "\"kind\":\"servers\"}"),
        "{\"v\":1,\"id\":\"r3\",\"state\":\"summary_row\",\"payload\":{\"kind\":\"servers\","
            + "\"row\":5}}");
    assertEquals("incomplete", engine.uiState().get("operationState"));
  }

  @Test
  void failedSendsAndIncompleteFirstPagesLeaveNothingWaiting() throws InterruptedException {
    // A separate engine whose sender always throws: hello reports not sent and availability drops
    // to UNAVAILABLE.
    try (ClientEngine offline = new ClientEngine(command -> {
      throw new IllegalStateException("disconnected");
    }, now::get)) {
      offline.connect("local:New World");
      assertFalse(offline.hello().sent());
      assertEquals(Models.Availability.UNAVAILABLE, offline.state().availability());
    }

    ready();
    assertTrue(send(engine.search("since=1h")).sent());
    // The header promises 2 rows on one page but end reports 1, so the page is flagged incomplete.
    receive(header("r2", 1, 1, 2, "since=1h"),
        spliced("r2", "event", ",\"row\":1", event("e1")), end("r2", 1));
    String incomplete = engine.state().message();
    assertTrue(incomplete.startsWith("Incomplete event page"), incomplete);
    // Thirty seconds and a tick must leave the incomplete message as it was.
    now.addAndGet(30_000L);
    engine.tick();
    assertEquals(incomplete, engine.state().message());

    // A row outside the first page's range spoils it; the failure stays shown, nothing waits.
    assertTrue(send(engine.search("since=2h")).sent());
    // No end frame follows; row 2 lies outside page 1 of a one-row result.
    receive(header("r3", 1, 1, 1, "since=2h"), spliced("r3", "event", ",\"row\":2", event("e2")));
    // After six seconds and a tick nothing may still be pending, and the out-of-range message must
    // remain.
    now.addAndGet(6_000L);
    engine.tick();
    assertFalse(engine.state().pending());
    assertTrue(engine.state().message().startsWith("Received a row outside"), engine.state().message());

    // From here on the sender throws; the refused search must not leave a request pending.
    offline = true;
    assertFalse(send(engine.search("since=3h")).sent());
    assertFalse(engine.state().pending());
  }
}
