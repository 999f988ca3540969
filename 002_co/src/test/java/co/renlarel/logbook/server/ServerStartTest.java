/*
 * Starts a dedicated server with the logbook loaded and records every console and player chat line
 * into one shared list. It then drives commands and mod-integration actions through that server
 * and asserts on the recorded text. run hands lines to the server thread and blocks until they
 * finish. expect marks the list's size, runs a line and polls only the output that follows the
 * mark. The tests depend on their declared order: the ship id, restarts and the central service's
 * credentials carry over from one test to the next. The rewind test class reuses startServer,
 * stopServer, run, expect and server.
 */
package co.renlarel.logbook.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.renlarel.logbook.api.v1.CaptureResult;
import co.renlarel.logbook.api.v1.LogbookApi;
import co.renlarel.logbook.api.v1.LogbookLogger;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import net.minecraft.class_2561;
import net.minecraft.class_3222;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.central.CentralService;
import stubs.server.DedicatedServer;

/**
 * The stand-in dedicated server with the mod loaded through the agent: console lines and player lines as the README's
 * start reads them, and the chat that comes back.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerStartTest {
    /**
     * Written by the server thread while the test thread reads it; copy-on-write lets a stream
     * iterate a snapshot while lines keep being appended.
     */
    private static final List<String> OUTPUT = new CopyOnWriteArrayList<>();
    /**
     * Package-visible so other test classes can submit work to the same running server. Reassigned
     * on each restart.
     */
    static DedicatedServer server;
    /**
     * Ship id taken from the assembly reply in order 26 and reused by the ship rewind and
     * disassembly tests.
     */
    private static String ship;
    /**
     * Replaced in order 35 by a service on the same port that expects a different query
     * credential.
     */
    private static CentralService central;

    private static DedicatedServer start() {
        // Every output line is prefixed with "console: " or the player's name and ": ", which is
        // what expect's who argument is matched against.
        DedicatedServer started = new DedicatedServer(Path.of("world")) {
            @Override
            protected void onConsoleMessage(class_2561 message) {
                OUTPUT.add("console: " + message.getString());
            }

            @Override
            protected void onPlayerMessage(class_3222 player, class_2561 message, boolean overlay) {
                OUTPUT.add(player.getName() + ": " + message.getString());
            }
        };
        started.start();
        return started;
    }

    @BeforeAll
    static void startServer() throws IOException {
        // Files are deleted in reverse path order, so each directory's contents go before the
        // directory itself; a missing directory is skipped.
        for (String dir : List.of("world", "logbook-v2", "logbook")) {
            if (!Files.exists(Path.of(dir))) continue;
            try (Stream<Path> files = Files.walk(Path.of(dir))) {
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
            }
        }
        // The settings point the server at a stand-in central service on this machine.
        central = new CentralService(0, "ingest", "query", Map.of());
        Files.createDirectories(Path.of("config"));
        // The ingest and query tokens written here match the ones the central service was built
        // with, so uploads and central searches are accepted until order 35 changes them.
        Files.writeString(Path.of("config", "logbook.properties"),
                "central.url=" + central.url() + "\ncentral.token=ingest\ncentral.query_token=query\n");
        server = start();
        // alice joins at level 4 and bob at level 0, which is why only alice gets the logbook
        // command. The setup breaks grass at 0,63,0 and places stone at 2,64,0.
        for (String line : List.of("join alice 4", "join bob 0", "give alice minecraft:stone 8", "break alice 0 63 0",
                "place alice minecraft:stone 2 64 0")) run(line);
    }

    @AfterAll
    static void stopServer() throws IOException {
        server.stop();
        central.stop();
        Files.delete(Path.of("config", "logbook.properties"));
    }

    /** Runs the lines in one task on the server thread. */
    static void run(String... lines) {
        server.submit(() -> {
            for (String line : lines) server.handle(line);
            return null;
        }).join();
    }

    /** Runs the line and waits up to ten seconds for a line of output after it that starts with who and holds text. */
    static String expect(String line, String who, String text) throws InterruptedException {
        int mark = OUTPUT.size();
        run(line);
        for (int wait = 0; wait < 200; wait++) {
            // Only lines after the mark are searched, so output from earlier commands never
            // satisfies a new expectation. The whole matching line is returned so that callers can
            // cut ids or tokens out of it.
            for (String out : OUTPUT.stream().skip(mark).toList()) if (out.startsWith(who + ": ") && out.contains(text)) return out;
            Thread.sleep(50);
        }
        throw new AssertionError("no \"" + text + "\" for " + who + " after " + line + "; got " + OUTPUT.stream().skip(mark).toList());
    }

    @Test
    @Order(1)
    void consoleCommandsPrintHelpStatusAndCoverage() throws InterruptedException {
        expect("logbook", "console", "Command guide");
        expect("lb help", "console", "Command guide");
        expect("logbook status", "console", "Events: captured=");
        expect("logbook coverage", "console", "BlockBreakHook: injected");
        expect("logbook coverage", "console", "SablePlotHook: injected");
    }

    @Test
    @Order(2)
    void operatorSearchesDetailsAndExportsTheirActions() throws InterruptedException {
        expect("as alice logbook search action=block.break", "alice", "alice broke grass block");
        expect("as alice logbook detail 1", "alice", "Event #1");
        expect("as alice logbook export", "alice", "Exported");
        // The page argument has a lower bound of 1, so 0 is rejected by the command parser.
        expect("as alice logbook page 0", "alice", "Integer must not be less than 1");
        Thread.sleep(1100);
        // Range 4 around alice reaches the stone placed at 2,64,0 during setup.
        expect("as alice logbook near 4", "alice", "alice placed stone");
    }

    @Test
    @Order(3)
    void playerBelowLevelFourGetsNoLogbook() throws InterruptedException {
        expect("as bob logbook status", "bob", "Unknown or incomplete command");
        expect("as bob lb", "bob", "Unknown or incomplete command");
    }

    @Test
    @Order(4)
    void addonLoggerAcceptsItsOwnActionsOnly() throws InterruptedException {
        LogbookLogger logger = LogbookApi.logger(server, "addon");
        // The logger is created for the "addon" namespace. An action in that namespace is
        // accepted, while "other:ring_bell" comes back as INVALID_EVENT and never shows up in any
        // output.
        assertEquals(CaptureResult.ACCEPTED, logger.log(event -> event.action("addon:ring_bell")
                .location("minecraft:overworld", 4, 64, 4).object("addon:bell", 1)));
        assertEquals(CaptureResult.INVALID_EVENT, logger.log(event -> event.action("other:ring_bell")
                .location("minecraft:overworld", 4, 64, 4)));
        expect("logbook search action=addon:ring_bell", "console", "ring_bell");
        assertTrue(OUTPUT.stream().noneMatch(line -> line.contains("other:ring_bell")));
    }

    @Test
    @Order(6)
    void ae2RecordsPerformedTransfersNotSimulatedOnes() throws InterruptedException {
        run("give alice minecraft:diamond 10");
        run("ae2 alice insert minecraft:diamond 10");
        // Only 10 diamonds were inserted, so asking for 15 moves 10.
        expect("ae2 alice extract minecraft:diamond 15", "console", "ae2 took 10 minecraft:diamond");
        Thread.sleep(1100);
        // The mark is taken before the search so that all of its result lines can be joined and
        // checked together.
        int mark = OUTPUT.size();
        expect("logbook search action=ae2.deposit,ae2.withdraw", "console", "alice AE2 deposit diamond ×10");
        String out = String.join("\n", OUTPUT.stream().skip(mark).toList());
        assertTrue(out.contains("Page 1/1 | 2 matches") && out.contains("#1 alice AE2 withdrawal diamond ×10"), out);
    }

    @Test
    @Order(7)
    void refinedStorageRecordsNetworkAndRootStorageTransfers() throws InterruptedException {
        run("give alice minecraft:emerald 9");
        run("rs alice insert minecraft:emerald 6");
        run("rs alice extract minecraft:emerald 2");
        run("rs1 alice 5 64 5 insert minecraft:emerald 3");
        expect("rs1 alice 5 64 5 extract minecraft:emerald 1", "console", "rs1 took 1 minecraft:emerald");
        Thread.sleep(1100);
        int mark = OUTPUT.size();
        // Rows are numbered newest first. The four transfers were insert 6, extract 2, insert 3
        // and extract 1, so extract 1 is #1, insert 3 is #2, extract 2 is #3 and insert 6 is last.
        expect("logbook search action=refinedstorage.deposit,refinedstorage.withdraw", "console", "RS deposit emerald ×6");
        String out = String.join("\n", OUTPUT.stream().skip(mark).toList());
        assertTrue(out.contains("#1 Unknown actor RS withdrawal emerald ×1") && out.contains("#2 Unknown actor RS deposit emerald ×3")
                && out.contains("#3 Unknown actor RS withdrawal emerald ×2"), out);
    }

    @Test
    @Order(8)
    void createMachineBreakingABlockIsRecorded() throws InterruptedException {
        expect("create 6 63 6", "console", "create drops 1 minecraft:grass_block");
        Thread.sleep(1100);
        expect("logbook search action=create.block_change", "console", "automation Create block change grass block");
    }

    @Test
    @Order(9)
    void carryOnPickupsAndPlacementAreRecorded() throws InterruptedException {
        run("villager 2 64 2");
        run("carry alice 7 63 7");
        expect("carry alice place 8 63 8", "console", "carry: true");
        expect("carry alice villager", "console", "carry: true");
        Thread.sleep(1100);
        int mark = OUTPUT.size();
        // Of the three carry events, the block pickup is the oldest and is #3; the entity pickup
        // is newest and is #1.
        expect("logbook search action=carryon.block_pickup,carryon.block_place,carryon.entity_pickup", "console", "#3 alice carry block grass block");
        String out = String.join("\n", OUTPUT.stream().skip(mark).toList());
        assertTrue(out.contains("#1 alice carry entity villager") && out.contains("#2 alice place carried block grass block"), out);
    }

    @Test
    @Order(20)
    void restartFindsTheEvents() throws InterruptedException {
        server.stop();
        // Events logged before the stop must still be found by the new server instance.
        server = start();
        expect("logbook search player=alice action=block.place", "console", "alice placed stone");
    }

    @Test
    @Order(21)
    void waystoneTravelIsRecordedWithTheWaystonesUsed() throws InterruptedException {
        // Players do not carry over across the restart, so each of these tests joins them again
        // before acting.
        for (String line : List.of("join alice 4", "waystone alice activate 0 64 0", "waystone alice activate 20 64 20", "waystone alice warp 20 64 20")) run(line);
        Thread.sleep(1100);
        expect("logbook search action=waystones.teleport", "console", "alice waystone travel");
        expect("logbook detail 1 technical", "console", "from_waystone_id");
    }

    @Test
    @Order(22)
    void ftbChunkClaimIsRecordedForTheClaimingPlayer() throws InterruptedException {
        for (String line : List.of("join alice 4", "chunk alice claim 5 -2")) run(line);
        Thread.sleep(1100);
        expect("logbook search action=ftbchunks.claim", "console", "alice ftbchunks claim");
        expect("logbook detail 1 technical", "console", "chunk_x: 5");
    }

    @Test
    @Order(23)
    void ftbTeamChangeIsRecordedWithThePreviousTeam() throws InterruptedException {
        for (String line : List.of("join alice 4", "join bob 0", "team bob join alice")) run(line);
        Thread.sleep(1100);
        expect("logbook search action=ftbteams.player_changed", "console", "ftbteams player");
        expect("logbook detail 1 technical", "console", "previous_team_id");
    }

    @Test
    @Order(24)
    void cobblemonTradeIsRecordedForBothParticipants() throws InterruptedException {
        for (String line : List.of("join alice 4", "join bob 0", "cobblemon alice catch pikachu", "cobblemon bob catch eevee",
                "cobblemon alice trade pikachu bob eevee")) run(line);
        Thread.sleep(1100);
        expect("logbook search action=cobblemon.trade_participation player=bob", "console", "bob Pokemon trade");
    }

    @Test
    @Order(25)
    void openPacClaimChangeIsRecordedWithItsOwner() throws InterruptedException {
        for (String line : List.of("join alice 4", "opac alice claim -3 5")) run(line);
        Thread.sleep(1100);
        expect("logbook search action=openpac.claim_change", "console", "claim change");
        expect("logbook detail 1 technical", "console", "owner_after: 40f5db53");
    }

    @Test
    @Order(26)
    void shipAssembledMovedAndEditedShowsItsEvidence() throws InterruptedException {
        for (String line : List.of("join alice 4", "setblock 40 70 40 minecraft:stone", "setblock 41 70 40 minecraft:glass")) run(line);
        // Takes the fourth space-separated word of the reply, counting the "console:" prefix, as
        // the ship id.
        ship = expect("assemble 40 70 40", "console", "assembled ship").split(" ")[3];
        expect("ship " + ship + " move 50.5 75.5 40.5 90", "console", "at (50.5, 75.5, 40.5)");
        Thread.sleep(1100);
        expect("ship " + ship + " setblock 1 1 0 minecraft:gold_block", "console", "(world (50.5, 76.5, 39.5)): true");
        expect("logbook search object=sable:" + ship, "console", "X 50  Y 75  Z 40");
        assertTrue(OUTPUT.stream().anyMatch(line -> line.contains("simulated ship a")));
        Thread.sleep(1100);
        expect("logbook search action=sable.block_change", "console", "X 50  Y 76  Z 39");
    }

    @Test
    @Order(27)
    void shipRewindPreviewNeedsPausedPhysicsThenAppliesTheRestorePose() throws InterruptedException {
        expect("as alice logbook ship preview " + ship + " since=1h", "alice", "Pause Sable physics before previewing");
        run("physics pause");
        String plan = expect("as alice logbook ship preview " + ship + " since=1h", "alice", "restore pose 40.5,70.5,40.5,0.0,0.0,0.0,1.0");
        // Cuts the plan token out of the preview line: it starts six characters after "apply "
        // (the length of "apply ") and ends before " (expires".
        expect("as alice logbook ship apply " + plan.substring(plan.indexOf("apply ") + 6, plan.indexOf(" (expires")), "alice", "Ship teleport accepted");
        Thread.sleep(1100);
        expect("logbook search action=sable.ship_rewind", "console", "alice sable ship rewind");
    }

    @Test
    @Order(28)
    void shipDisassembledAtItsRestoredPose() throws InterruptedException {
        run("physics resume");
        expect("ship " + ship + " disassemble", "console", "disassembled ship");
        Thread.sleep(1100);
        expect("logbook search object=sable:" + ship, "console", "sable ship remove");
        assertTrue(OUTPUT.stream().anyMatch(line -> line.contains("simulated ship d") && line.contains("X 40  Y 70  Z 40")));
        // The ship's gold block went back to the world at the restored pose, so setting it again changes nothing.
        expect("setblock 41 71 40 minecraft:gold_block", "console", "setblock 41, 71, 40: false");
    }

    @Test
    @Order(30)
    void eachSealedSegmentIsUploadedOnceAndSearchedCentrally() throws InterruptedException {
        // The first run's segment was sealed at the restart above; this restart seals the second and resumes after the first.
        for (int sealed = 1; sealed <= 2; sealed++) {
            if (sealed == 2) {
                run("join alice 4");
                run("break alice 2 64 0");
                server.stop();
                server = start();
            }
            for (int wait = 0; !expect("logbook status", "console", "Central upload").contains("uploaded=" + sealed + "/" + sealed); wait++) {
                assertTrue(wait < 100, "segment " + sealed + " not uploaded");
                Thread.sleep(100);
            }
        }
        // The central copy holds two breaks: the setup grass at 0,63,0 and the one at 2,64,0
        // logged just before the second restart.
        expect("logbook search source=central action=block.break", "console", "central | Page 1/1 | 2 matches");
        expect("logbook page 1", "console", "alice broke grass block");
    }

    @Test
    @Order(31)
    void centralAggregateCountsWhatTheServiceHolds() throws InterruptedException {
        expect("logbook aggregate action", "console", "block.break | 2 events");
    }

    @Test
    @Order(32)
    void serversListsThisServer() throws IOException, InterruptedException {
        expect("logbook servers", "console", Files.readString(Path.of("logbook-v2", "server-id")).strip() + " | events=");
    }

    @Test
    @Order(33)
    void combinedSearchShowsLocalResultsThenTheMergedOnes() throws InterruptedException {
        Thread.sleep(1100);
        // The first reply shows local rows with central results still pending; the next page
        // request shows the merged result.
        expect("logbook search source=combined action=block.break", "console", "; central pending;");
        expect("logbook page 1", "console", "; local and central;");
    }

    @Test
    @Order(34)
    void protectWithCentralScopeIsKeptByTheService() throws InterruptedException {
        expect("logbook protect 1 case-1", "console", "central holds 1 events under this case");
    }

    @Test
    @Order(35)
    void wrongCredentialLeavesCentralUnavailable() throws IOException, InterruptedException {
        // The new service listens on the old port, so the server's configured URL still reaches
        // it, but the query credential no longer matches.
        int port = URI.create(central.url()).getPort();
        central.stop();
        central = new CentralService(port, "ingest", "other", Map.of());
        Thread.sleep(1100);
        expect("logbook search source=central", "console", "central unavailable: HTTP 401 (check ingest credential and scope)");
    }

    /** Runs the lines, waits a second (searches are throttled, ticks go on), searches as the console and expects each row text. */
    private static void search(String lines, String filters, String... rows) throws InterruptedException {
        // Empty lines are skipped, so an empty string runs nothing and only searches. expect waits
        // for the first row; the remaining rows are then checked in the output collected since the
        // mark.
        for (String line : lines.split("\n")) if (!line.isEmpty()) run(line);
        Thread.sleep(1100);
        int mark = OUTPUT.size();
        expect("logbook search " + filters, "console", rows[0]);
        for (String row : rows) assertTrue(OUTPUT.stream().skip(mark).anyMatch(out -> out.contains(row)), row);
    }

    @Test
    @Order(40)
    void blockBreaksAndTheirNeighbourChangesAreCaptured() throws InterruptedException {
        // A torch sits on the grass at 5,64,5, so breaking the grass under it also records a
        // nearby change. Breaking the same spot again finds air and is logged as an attempt.
        search("join carol 4\nsetblock 5 64 5 minecraft:torch\nbreak carol 5 63 5\nbreak carol 5 63 5",
                "player=carol action=block.break,block.change", "carol broke air [attempt]", "carol broke grass block", "carol changed nearby");
    }

    @Test
    @Order(41)
    void dropsPickupsAndInventorySlotsAreCaptured() throws InterruptedException {
        search("join dave 4\ngive dave minecraft:diamond 3\ndrop dave minecraft:diamond 2\npickup dave",
                "player=dave action=item.drop,item.pickup,inventory.slot_snapshot", "dave item pickup diamond ×2 [attempt]",
                "dave item drop diamond ×2", "dave inventory slot diamond ×1");
        // The first pickup is logged only as an attempt; after this longer wait a second pickup is
        // logged as completed.
        Thread.sleep(1500);
        search("pickup dave", "player=dave action=item.pickup outcome=completed", "dave item pickup diamond ×2");
    }

    @Test
    @Order(42)
    void menusContainerClicksTradesAndSignsAreCaptured() throws InterruptedException {
        search("join erin 4\ngive erin minecraft:wheat 20\nsetblock 3 64 3 minecraft:chest\nopen erin 3 64 3\nclick erin 27\nclick erin 0\nclick erin 0\nclose erin",
                "player=erin action=menu.open,container.deposit,container.withdraw", "erin container withdraw wheat", "erin container deposit wheat",
                "erin menu access generic 9x3");
        search("villager 1 64 1\ntrade erin 0\nsetblock 4 64 4 minecraft:oak_sign\nsign erin 4 64 4 a|b||d",
                "player=erin action=merchant.trade,sign.edit", "erin sign edit oak sign", "erin trade emerald ×1");
    }

    @Test
    @Order(43)
    void positionsAreSampledWhenTelemetryIsOn() throws InterruptedException {
        // The sampled position 7.5,64,7.5 is shown with its block coordinates, X 7, Y 64, Z 7.
        search("join frank 4\ntp frank 7.5 64 7.5", "player=frank action=player.state", "frank position", "X 7  Y 64  Z 7");
    }

    @Test
    @Order(44)
    void fluidFireAndExplosionsWithNoPlayerAreCaptured() throws InterruptedException {
        search("setblock 20 64 -20 minecraft:water\nsetblock 40 64 40 minecraft:oak_planks\nsetblock 40 64 41 minecraft:fire\nexplode 60 63 60 2",
                "action=explosion.block", "explosion destroyed grass block");
        // The box lies a few blocks away from the water source at 20,64,-20, so the match comes
        // from flowing water rather than from the placed source.
        search("", "action=fluid.change box=20,64,-14,21,65,-13", "fluid changed water");
        search("", "action=fire.change object=minecraft:oak_planks", "fire changed oak planks");
    }

    @Test
    @Order(45)
    void wandClicksSelectTheCorners() throws InterruptedException {
        run("join gina 4");
        expect("as gina logbook wand", "gina", "Selection tool enabled");
        expect("mine gina 0 63 3", "gina", "Selected first corner: 0, 63, 3");
        // A mine click sets the first corner and a use click sets the second.
        expect("use gina 2 63 5", "gina", "First: 0, 63, 3 · second: 2, 63, 5");
    }
}
