/*
 * Drives EvidenceRuntime end to end in a temporary folder. Each test opens a runtime over its own
 * logbook-v2, world and logbook paths, captures events, and then polls until status counters or
 * callbacks show that the background work has finished. The until helper calls deliver() on every
 * pass, standing in for the end of a server tick. The tests cover search filters and telemetry
 * retention, books in the older ledger format, loss reporting, export and aggregates, block,
 * teleport and ship rewind plans, crash recovery, and unusable storage.
 */
package co.renlarel.logbook.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.renlarel.logbook.api.v1.CaptureResult;
import co.renlarel.logbook.api.v1.LogbookApi;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.class_2338;

import telvarel.logbook.BlockDestroyedRecord;
import telvarel.logbook.Ledger;
import telvarel.logbook.MemoryMappedFile;
import telvarel.logbook.PlayerRegistry;
import telvarel.logbook.TickMarkerRecord;

/** The runtime as the server joins it: capture, then deliver() each tick for job results. */
class EvidenceRuntimeTest {
    private static final String OVERWORLD = "minecraft:overworld";

    @TempDir
    Path dir;
    /**
     * Every runtime from open(), closed after each test so that a failing assertion does not leave
     * one open.
     */
    private final List<EvidenceRuntime> opened = new ArrayList<>();

    @AfterEach
    void close() {
        opened.forEach(EvidenceRuntime::close);
    }

    /**
     * Puts the storage, world and older-format logbook folders under the temp folder; both message
     * consumers discard what they receive.
     */
    private EvidenceRuntime open() {
        EvidenceRuntime runtime = new EvidenceRuntime(dir.resolve("logbook-v2"), dir.resolve("world"),
                dir.resolve("logbook"), message -> {}, message -> {});
        opened.add(runtime);
        return runtime;
    }

    /**
     * Passes actor for both actor arguments and fixes the rest to "player", "completed", quantity
     * 1 and "minecraft:test".
     */
    private static Evidence.Capture event(long at, String actor, String action, String dimension, double x,
            double y, double z, String object, Map<String, String> metadata) {
        return new Evidence.Capture(at, actor, actor, "player", action, "completed", dimension, x, y, z,
                object, 1, "minecraft:test", metadata);
    }

    /**
     * Polls every 5 ms for up to 20 seconds (20,000,000,000 ns), calling deliver() after each
     * sleep; on timeout it fails with the status text, which shows where the work stopped.
     */
    private static void until(EvidenceRuntime runtime, BooleanSupplier done) throws InterruptedException {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out; " + runtime.status());
            Thread.sleep(5);
            // The server tick ends with deliver().
            runtime.deliver();
        }
    }

    /**
     * Reads a number such as durable or quarantined from the status text; the leading space keeps
     * a key from matching the tail of a longer one, so " durable=5" gives 5.
     */
    private static long counter(EvidenceRuntime runtime, String key) {
        Matcher m = Pattern.compile(" " + key + "=(\\d+)").matcher(runtime.status());
        assertTrue(m.find(), runtime.status());
        return Long.parseLong(m.group(1));
    }

    /**
     * Waits until at least count captures are reported durable, so that later searches can see
     * them.
     */
    private static void durable(EvidenceRuntime runtime, long count) throws InterruptedException {
        until(runtime, () -> counter(runtime, "durable") >= count);
    }

    /**
     * Parses the query against the current time and starts an asynchronous search with an
     * id-to-text function returning empty text and a progress consumer that ignores updates; it
     * then waits until the result callback fires.
     */
    private static EvidenceRuntime.SearchResult search(EvidenceRuntime runtime, String text) throws InterruptedException {
        AtomicReference<EvidenceRuntime.SearchResult> result = new AtomicReference<>();
        runtime.search(Query.parse(text, System.currentTimeMillis()), id -> "", progress -> {}, result::set);
        until(runtime, () -> result.get() != null);
        return result.get();
    }

    /**
     * Runs the task through the runtime's operation queue and waits for the text given to the
     * callback; the aggregate test shows that a thrown exception arrives as "Failed: " plus its
     * message.
     */
    private static String operation(EvidenceRuntime runtime, Callable<String> task) throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>();
        runtime.operation(task, result::set);
        until(runtime, () -> result.get() != null);
        return result.get();
    }

    @Test
    void capturedEventsBecomeDurableAndSearchAppliesTheQueryFilters() throws Exception {
        EvidenceRuntime runtime = open();
        long now = System.currentTimeMillis();
        // Three events over three seconds, with two actors and two dimensions, give each filter
        // below something to exclude.
        assertTrue(runtime.capture(event(now - 3000, "alice", "block.break", OVERWORLD, 10, 64, 10, "minecraft:stone", Map.of()), false));
        assertTrue(runtime.capture(event(now - 2000, "bob", "block.break", OVERWORLD, 11, 64, 10, "minecraft:dirt", Map.of()), false));
        assertTrue(runtime.capture(event(now - 1000, "alice", "item.drop", "minecraft:the_nether", 5, 70, 5, "minecraft:apple", Map.of()), false));
        // Position telemetry older than the retention window is dropped from results.
        assertTrue(runtime.capture(event(now - 40L * 86_400_000L, "alice", "player.state", OVERWORLD, 0, 64, 0, "", Map.of()), true));
        // This telemetry is half a second old, so it stays inside the retention window.
        assertTrue(runtime.capture(event(now - 500, "alice", "player.state", OVERWORLD, 1, 64, 0, "", Map.of()), true));
        // All five captures become durable, including the 40-day-old telemetry; retention removes
        // it from results, not from storage.
        durable(runtime, 5);
        assertTrue(runtime.status().contains("captured=5 durable=5 queued=0 lost=0"), runtime.status());

        // Only alice's stone break matches: bob's break fails the player filter and alice's drop
        // fails the action filter.
        var breaks = search(runtime, "player=alice action=block.break");
        assertEquals(List.of("minecraft:stone"), breaks.events().stream().map(Evidence::object_id).toList());
        assertFalse(breaks.incomplete(), breaks.state());
        assertTrue(breaks.state().startsWith("Search complete"), breaks.state());
        assertEquals(runtime.serverId(), breaks.events().get(0).server_id());
        // Each result's encoded text equals its Journal.JSON serialization.
        assertEquals(Journal.JSON.toJson(breaks.events().get(0)), breaks.encoded().get(0));

        // The dimension filter keeps the overworld breaks out even where they fall in the box,
        // which leaves the drop at 5,70,5.
        var nether = search(runtime, "dimension=minecraft:the_nether box=0,0,0,10,100,10");
        assertEquals(List.of("item.drop"), nether.events().stream().map(Evidence::action).toList());
        // The after bound reaches back 50 days, past the 40-day-old telemetry, so only the 30-day
        // retention window removes it, leaving the record with x 1.0.
        var positions = search(runtime, "action=player.state after=" + Instant.ofEpochMilli(now - 50L * 86_400_000L));
        assertEquals(List.of(1.0), positions.events().stream().map(Evidence::x).toList());
    }

    @Test
    void bookInTheOlderFormatIsFoundByTheSameSearch() throws Exception {
        UUID steve = UUID.randomUUID();
        long now = System.currentTimeMillis();
        // The older-format book for today is a folder named by the date in dd-MM-yy form under the
        // logbook directory.
        Path book = dir.resolve("logbook").resolve(LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MM-yy")));
        // Registers steve and keeps his index, which the destroyed-block record below refers to.
        int player = new PlayerRegistry(book.resolve("registry/player.bin"), 16).getIndex(steve);
        try (MemoryMappedFile blocks = new MemoryMappedFile(book.resolve("registry/block.bin"), 16 * 1024, 512)) {
            // The block name is written at 16, and the destroyed-block record below also carries
            // 16; the old event is expected to read back as minecraft:stone.
            blocks.putString(16, "minecraft:stone", 2);
        }
        var ticks = new Ledger<>(TickMarkerRecord.TYPE, book.resolve("ledger/tick_marker.bin"));
        // Tick 7 is stamped one minute ago, and the destroyed-block record carries tick 7, so the
        // old event's timestamp comes out as now minus 60,000.
        ticks.putRecord(new TickMarkerRecord(7, now - 60_000));
        var destroyed = new Ledger<>(BlockDestroyedRecord.TYPE, book.resolve("ledger/dimension/minecraft__overworld/block_destroyed.bin"));
        destroyed.putRecord(new BlockDestroyedRecord(7, player, new class_2338(-20, 70, 33), 16));
        // Both ledger files are closed before the runtime opens the book.
        ticks.getFile().close();
        destroyed.getFile().close();

        EvidenceRuntime runtime = open();
        // A new-format break by the same player, so the search has to merge both formats.
        runtime.capture(event(now, steve.toString(), "block.break", OVERWORLD, 1, 2, 3, "minecraft:dirt", Map.of()), false);
        durable(runtime, 1);
        var result = search(runtime, "player=" + steve + " action=block.break");
        // Two results, with the older-format event second after the newer one.
        assertEquals(2, result.events().size(), result.state());
        Evidence old = result.events().get(1);
        // Older-format events carry world id legacy:unknown, which TeleportTarget.from refuses
        // because it is not the current world.
        assertEquals("legacy:unknown", old.world_id());
        assertEquals(List.of(now - 60_000, -20.0, 70.0, 33.0), List.of(old.timestamp(), old.x(), old.y(), old.z()));
        // The record holds no dimension of its own, so minecraft:overworld comes from its
        // minecraft__overworld ledger folder.
        assertEquals(List.of("minecraft:stone", OVERWORLD), List.of(old.object_id(), old.dimension()));

        // Reopening a torn book file: a header tail past the file's end is clamped to its length.
        Path torn = book.resolve("registry/torn.bin");
        // A 100-byte file whose little-endian long at offset 0 is 10,000, far past the file's end.
        Files.write(torn, ByteBuffer.allocate(100).order(java.nio.ByteOrder.LITTLE_ENDIAN).putLong(0, 10_000).array());
        try (MemoryMappedFile file = new MemoryMappedFile(torn, 16 * 1024, 512)) {
            // The expected size 84 is the 100-byte length less 16.
            assertEquals(84, file.getSize());
        }
    }

    @Test
    void rejectedCaptureShowsUpAsALossAndAGapWarning() throws Exception {
        EvidenceRuntime runtime = open();
        // Wraps the runtime in a LogbookAccess lambda so that the public API logger named demo
        // writes into it.
        var logger = LogbookApi.logger((LogbookAccess) () -> runtime, "demo");
        // No location: the capture is refused and reported to the runtime as a loss.
        assertEquals(CaptureResult.INVALID_EVENT, logger.log(b -> b.action("demo:ping")));
        // The same action with a location is accepted, so the loss count stays at exactly one from
        // the first call.
        assertEquals(CaptureResult.ACCEPTED, logger.log(b -> b.action("demo:ping").location(OVERWORLD, 0, 64, 0)));
        assertEquals(1, runtime.lost());
        // Only the accepted event becomes durable.
        durable(runtime, 1);

        // An empty query's time range includes the moment of the loss, so the result is flagged
        // incomplete.
        var result = search(runtime, "");
        assertTrue(result.incomplete());
        assertTrue(result.state().contains("capture/recovery gap intersects this time range"), result.state());
        assertTrue(result.state().endsWith("capture losses=1"), result.state());
        // The gap also comes back as a logbook.gap event with quantity 1, matching the single
        // loss.
        assertTrue(result.events().stream().anyMatch(e -> e.action().equals("logbook.gap") && e.quantity() == 1));
        // A window that ends before the gap gets no gap warning.
        var earlier = search(runtime, "after=" + Instant.now().minusSeconds(7200) + " before=" + Instant.now().minusSeconds(3600));
        assertFalse(earlier.state().contains("gap"), earlier.state());
    }

    @Test
    void exportProtectSaveRunAndAggregateReturnWhatTheirCallersPrint() throws Exception {
        EvidenceRuntime runtime = open();
        // Rounds the clock down to a whole hour of epoch milliseconds, so 10:47 becomes 10:00 and
        // all three captures fall in one hourly bucket.
        long hour = System.currentTimeMillis() / 3_600_000L * 3_600_000L;
        runtime.capture(event(hour + 1, "alice", "block.break", OVERWORLD, 0, 64, 0, "minecraft:stone", Map.of()), false);
        runtime.capture(event(hour + 2, "alice", "block.break", OVERWORLD, 1, 64, 0, "minecraft:stone", Map.of()), false);
        runtime.capture(event(hour + 3, "bob", "block.place", OVERWORLD, 2, 64, 0, "create:shaft", Map.of()), false);
        durable(runtime, 3);
        var snapshot = search(runtime, "");
        List<Evidence> events = snapshot.events();

        // Export writes one line per event, to the path that follows the fixed prefix in the
        // returned text.
        String exported = operation(runtime, () -> runtime.export(events));
        assertTrue(exported.startsWith("Exported 3 events to "), exported);
        assertEquals(3, Files.readAllLines(Path.of(exported.substring("Exported 3 events to ".length()))).size());

        // The label contains a slash, yet a case file still appears directly under
        // logbook-v2/cases and holds the event id.
        String protectedText = operation(runtime, () -> runtime.protect(events.get(0), "case 42/a", "local"));
        assertTrue(protectedText.startsWith("Protected " + events.get(0).event_id()), protectedText);
        try (var cases = Files.list(dir.resolve("logbook-v2/cases"))) {
            assertTrue(Files.readString(cases.findFirst().orElseThrow()).contains(events.get(0).event_id()));
        }

        // Saved searches are keyed by owner: console:Server gets its query back, while
        // someone-else gets Failed text for the same name.
        assertFalse(operation(runtime, () -> runtime.saveSearch("console:Server", "breaks", "action=block.break")).startsWith("Failed:"));
        assertEquals("action=block.break", operation(runtime, () -> runtime.loadSearch("console:Server", "breaks")));
        assertTrue(operation(runtime, () -> runtime.loadSearch("someone-else", "breaks")).startsWith("Failed:"));

        Query query = Query.parse("", System.currentTimeMillis());
        // Grouping by action with the false flag on page 1 gives block.break 2 and block.place 1,
        // and both fit on one page.
        var actions = runtime.aggregate(query, events, false, "action", 1);
        assertEquals(List.of("{\"value\":\"block.break\",\"event_count\":2}", "{\"value\":\"block.place\",\"event_count\":1}"), actions.rows());
        assertEquals(List.of(1, 1), List.of(actions.page(), actions.pages()));
        // With the flag true, grouping by time puts all three events in the bucket named by the
        // hour's epoch milliseconds.
        assertEquals(List.of("{\"value\":\"" + hour + "\",\"event_count\":3}"), runtime.aggregate(query, events, true, "time", 1).rows());
        // Grouping by namespace takes the part before the colon, so the two minecraft:stone events
        // give minecraft with count 2 in the first row.
        assertEquals("{\"value\":\"minecraft\",\"event_count\":2}", runtime.aggregate(query, events, true, "namespace", 1).rows().get(0));
        // Failures reach the caller as "Failed: " text.
        assertEquals("Failed: Page must be 1..1", operation(runtime, () -> runtime.aggregate(query, events, false, "action", 2).message()));
        // A thrown IOException reaches the caller as "Failed: " followed by its message.
        assertEquals("Failed: disk gone", operation(runtime, () -> {
            throw new IOException("disk gone");
        }));
    }

    @Test
    void rewindPlanIsPreparedFromCapturedBlockChangesAndPersistedUnderItsId() throws Exception {
        EvidenceRuntime runtime = open();
        long now = System.currentTimeMillis();
        // Stone is broken and then dirt is placed at 1,64,1, so that block restores to the first
        // before, stone, and its latest logged state is the last after, dirt.
        runtime.capture(event(now - 3000, "alice", "block.break", OVERWORLD, 1, 64, 1, "minecraft:stone",
                Map.of("before", "minecraft:stone", "after", "minecraft:air")), false);
        runtime.capture(event(now - 2000, "alice", "block.place", OVERWORLD, 1, 64, 1, "minecraft:dirt",
                Map.of("before", "minecraft:air", "after", "minecraft:dirt")), false);
        // The before text keeps the property axis=y, which reaches the plan's restore state
        // unchanged.
        runtime.capture(event(now - 1000, "bob", "block.break", OVERWORLD, 2, 64, 1, "minecraft:oak_log",
                Map.of("before", "minecraft:oak_log axis=y", "after", "minecraft:air")), false);
        // Another dimension inside the same box must not abort the plan.
        runtime.capture(event(now - 1000, "bob", "block.break", "minecraft:the_nether", 2, 64, 1, "minecraft:netherrack",
                Map.of("before", "minecraft:netherrack", "after", "minecraft:air")), false);
        durable(runtime, 4);

        // The query's limit of 1 is not applied to a rewind scan.
        Query scoped = new Query(Map.of(), now - 60_000, now + 1, 1, new double[] {0, 60, 0, 3, 70, 3}, "");
        AtomicReference<RewindPlan> prepared = new AtomicReference<>();
        AtomicReference<String> done = new AtomicReference<>();
        // prepareRewind runs inside rewindOperation, and its plan leaves through an
        // AtomicReference because the callback only receives the task's text.
        runtime.rewindOperation(() -> {
            prepared.set(runtime.prepareRewind(scoped, OVERWORLD, progress -> {}));
            return "prepared";
        }, done::set);
        until(runtime, () -> done.get() != null);
        assertEquals("prepared", done.get());
        RewindPlan plan = prepared.get();
        // Three of the four events count: the OVERWORLD argument leaves out the nether break
        // without failing the plan.
        assertEquals(3, plan.evidenceCount());
        // One step per block, shown as latest logged state, then restore state; the oak log at
        // 2,64,1 is listed before the block at 1,64,1.
        assertEquals(List.of("minecraft:air|minecraft:oak_log axis=y", "minecraft:dirt|minecraft:stone"),
                plan.steps().stream().map(s -> s.latestLogged() + "|" + s.restore()).toList());

        // persistRewind returns the plan id and writes a JSON file named by that id under
        // logbook-v2/rewinds.
        assertEquals(plan.id(), operation(runtime, () -> runtime.persistRewind(plan)));
        assertTrue(Files.readString(dir.resolve("logbook-v2/rewinds/" + plan.id() + ".json")).contains("\"id\":\"" + plan.id()));
    }

    @Test
    void teleportPlanRefusesForeignEventsAndMatchesOnlyItsOwnTokenWithin30Seconds() {
        var here = event(1, "alice", "block.break", OVERWORLD, 10.3, 64.0, -5.7, "minecraft:stone", Map.of());
        // As the crash test shows, identify joins its third and fourth values into the event id,
        // as with crashed:0.
        Evidence own = here.identify("server", "world", "p", 1);
        // Refused in turn: another server, the legacy:unknown world, the logbook:unknown
        // dimension, and a location_kind that notes a placeholder.
        for (Evidence foreign : List.of(here.identify("other", "world", "p", 2), here.identify("server", "legacy:unknown", "p", 3),
                event(1, "", "ae2.deposit", "logbook:unknown", 0, 0, 0, "x:y", Map.of()).identify("server", "world", "p", 4),
                event(1, "", "ae2.deposit", OVERWORLD, 0, 0, 0, "x:y", Map.of("location_kind", "unknown coordinates; zero is a placeholder")).identify("server", "world", "p", 5)))
            assertThrows(IllegalArgumentException.class, () -> TeleportTarget.from(foreign, "server", "world"));

        // The stored point 10.3, 64.0, -5.7 passes every check.
        TeleportTarget stored = TeleportTarget.from(own, "server", "world");
        List<TeleportTarget> tried = new ArrayList<>();
        // A predicate that records each candidate but accepts none makes preview throw after
        // trying them all.
        assertThrows(IllegalArgumentException.class, () -> TeleportPlan.preview(stored, "snap", 3, 0, c -> tried.add(c) && false));
        // For 10.3 the x values are 10.3, 10.5, 9.5 and 11.5, for -5.7 the z values are -5.7,
        // -5.5, -6.5 and -4.5, and the heights are 62 through 66, all within 2 of the stored
        // point.
        assertTrue(tried.stream().allMatch(c -> c.y() == Math.rint(c.y()) && Math.abs(c.x() - 10.3) <= 2
                && Math.abs(c.y() - 64) <= 2 && Math.abs(c.z() + 5.7) <= 2), tried.toString());

        long now = 1_000_000;
        // Only height 65 is accepted, so the chosen landing is the nearest candidate at 65.
        TeleportPlan plan = TeleportPlan.preview(stored, "snap", 3, now, c -> c.y() == 65.0);
        assertEquals(65.0, plan.target().y());
        // Expiry is exactly 30,000 ms after now; matches needs now to be strictly earlier, so
        // 29,999 passes and 30,000 fails.
        assertEquals(now + 30_000, plan.expiresAtMillis());
        // The token is a random UUID in its lowercase text form.
        assertTrue(plan.token().matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        String id = own.event_id();
        assertTrue(plan.matches(plan.token(), "snap", 3, id, now + 29_999));
        // A wrong token, row or snapshot alone is enough for matches to refuse.
        assertFalse(plan.matches(UUID.randomUUID().toString(), "snap", 3, id, now));
        assertFalse(plan.matches(plan.token(), "snap", 4, id, now));
        assertFalse(plan.matches(plan.token(), "other", 3, id, now));
        assertFalse(plan.matches(plan.token(), "snap", 3, id, now + 30_000));
    }

    @Test
    void shipPlanIsBuiltFromMoveEvidence() throws Exception {
        EvidenceRuntime runtime = open();
        String ship = UUID.randomUUID().toString(), other = UUID.randomUUID().toString();
        // p0 to p1 to p2 is the ship's path; p2 also turns it, with qy and qw at 0.7071.
        String p0 = "0.0,64.0,0.0,0.0,0.0,0.0,1.0", p1 = "5.0,64.0,0.0,0.0,0.0,0.0,1.0", p2 = "9.5,66.0,1.0,0.0,0.7071,0.0,0.7071";
        long now = System.currentTimeMillis();
        runtime.capture(event(now - 3000, "", "sable.ship_move", OVERWORLD, 5, 64, 0, "sable:" + ship,
                Map.of("sable_ship", ship, "ship_revision", "r1", "pose_before", p0, "pose_after", p1)), false);
        runtime.capture(event(now - 2000, "", "sable.ship_move", OVERWORLD, 9, 66, 1, "sable:" + ship,
                Map.of("sable_ship", ship, "ship_revision", "r2", "pose_before", p1, "pose_after", p2)), false);
        // A move of another ship in the same window, which from must ignore.
        runtime.capture(event(now - 1000, "", "sable.ship_move", OVERWORLD, 0, 0, 0, "sable:" + other,
                Map.of("sable_ship", other, "ship_revision", "r9", "pose_before", p2, "pose_after", p0)), false);
        durable(runtime, 3);

        Query window = Query.parse("since=1h", System.currentTimeMillis());
        AtomicReference<ShipRewindPlan> prepared = new AtomicReference<>();
        AtomicReference<String> done = new AtomicReference<>();
        runtime.rewindOperation(() -> {
            // prepareRewindEvidence gives the window's evidence in that dimension, which
            // ShipRewindPlan.from reduces to one ship.
            prepared.set(ShipRewindPlan.from(runtime.prepareRewindEvidence(window, OVERWORLD), runtime.serverId(), runtime.worldId(), OVERWORLD, ship));
            return "prepared";
        }, done::set);
        until(runtime, () -> done.get() != null);
        ShipRewindPlan plan = prepared.get();
        // Restore is the first move's pose_before p0, latest is the second move's pose_after p2,
        // the revision is the newer r2, and two moves are counted; r9 belongs to the other ship.
        assertEquals(List.of(p0, p2, "r2", 2), List.of(plan.restore(), plan.latest(), plan.revision(), plan.actions()));
        assertEquals(9.5, ShipRewindPlan.pose(plan.latest())[0]);
        // These differ by 1e-11, well within the 1e-6 tolerance.
        assertTrue(ShipRewindPlan.samePose(p2, "9.5,66.0,1.0,0.0,0.70710000001,0.0,0.7071"));
        assertEquals(plan.id(), operation(runtime, () -> runtime.persistShipRewind(plan)));

        var events = runtime.prepareRewindEvidence(window, OVERWORLD);
        // A ship with no recorded movement is refused, as is a pose with only three parts.
        assertThrows(IllegalArgumentException.class, () -> ShipRewindPlan.from(events, runtime.serverId(), runtime.worldId(), OVERWORLD, UUID.randomUUID().toString()));
        assertThrows(IllegalArgumentException.class, () -> ShipRewindPlan.pose("1,2,3"));
    }

    @Test
    void closingAndReopeningKeepsIdsAndEventsAndRecoversACrashedSegment() throws Exception {
        EvidenceRuntime first = open();
        long now = System.currentTimeMillis();
        first.capture(event(now - 2000, "alice", "block.break", OVERWORLD, 0, 64, 0, "minecraft:stone", Map.of()), false);
        first.capture(event(now - 1000, "alice", "block.place", OVERWORLD, 0, 64, 0, "minecraft:stone", Map.of()), false);
        durable(first, 2);
        // Ids from the first run, kept to compare after the reopen.
        List<String> ids = search(first, "").events().stream().map(Evidence::event_id).toList();
        first.close();
        Path root = dir.resolve("logbook-v2");
        // A clean close leaves no segment whose name ends in .open.
        try (var files = Files.list(root)) {
            assertFalse(files.anyMatch(f -> f.toString().endsWith(".open")));
        }

        // A crashed run: one whole frame, then a torn one.
        Path crashed = root.resolve(String.format("%016d.open", now - 500));
        // The .open name carries a zero-padded 16-digit millisecond stamp, like a segment a
        // crashed run left unfinished.
        try (FileChannel channel = FileChannel.open(crashed, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
            Journal.append(channel, event(now - 500, "bob", "block.break", OVERWORLD, 1, 64, 0, "minecraft:dirt", Map.of())
                    .identify(first.serverId(), first.worldId(), "crashed", 0));
            // Three stray bytes after the whole frame form the torn tail.
            channel.write(ByteBuffer.wrap(new byte[] {0x4C, 0x42, 0x56}));
        }

        EvidenceRuntime second = open();
        // Server and world ids survive the restart.
        assertEquals(List.of(first.serverId(), first.worldId()), List.of(second.serverId(), second.worldId()));
        // The crashed segment is counted as quarantined and renamed to the path
        // EvidenceRuntime.sealed gives for it.
        assertEquals(1, counter(second, "quarantined"));
        assertTrue(Files.exists(EvidenceRuntime.sealed(crashed)));
        var result = search(second, "");
        // The recovered frame appears with id crashed:0 ahead of the first run's events, and the
        // torn tail adds no event.
        assertEquals(List.of("crashed:0", ids.get(0), ids.get(1)), result.events().stream().map(Evidence::event_id).toList());
        assertTrue(result.state().contains("recovered source has missing/corrupt history"), result.state());
    }

    @Test
    void unusableStorageStartsDegradedAndCountsCapturesLost() throws IOException {
        // A plain file at the storage path leaves no usable folder for the runtime.
        Files.writeString(dir.resolve("logbook-v2"), "not a directory");
        EvidenceRuntime runtime = open();
        assertFalse(runtime.writable());
        assertFalse(runtime.acceptingCaptures());
        // capture returns false, and the refused event is counted as lost.
        assertFalse(runtime.capture(event(1, "alice", "block.break", OVERWORLD, 0, 0, 0, "minecraft:stone", Map.of()), false));
        assertEquals(1, runtime.lost());
        // The status text then opens with Local=unavailable.
        assertTrue(runtime.status().startsWith("Local=unavailable"), runtime.status());
    }
}
