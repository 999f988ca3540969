/*
 * Replays a block rollback, a paused and resumed rewind, the companion JSON protocol and a
 * reviewed teleport against the shared test server, whose setup leaves a level-4 alice with one
 * broken grass block and one placed stone. The four tests run in their declared order and build on
 * each other, so counts and row numbers in later tests include the events earlier tests create.
 * Each request is sent as a console-style line through run or expect, and replies are matched in
 * alice's chat. Plan, session and token values are cut from earlier replies and fed into the next
 * request.
 */
package co.renlarel.logbook.server;

import static co.renlarel.logbook.server.ServerStartTest.expect;
import static co.renlarel.logbook.server.ServerStartTest.run;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Selection, rewind, teleport and the companion protocol on ServerStartTest's server start, where alice (level 4)
 * broke grass at 0 63 0 and placed stone at 2 64 0.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RewindProtocolTest {
    /**
     * Setup runs again for this class, which wipes the world and log directories first, so only
     * the two setup events are present when the first test starts.
     */
    @BeforeAll
    static void startServer() throws IOException {
        ServerStartTest.startServer();
    }

    @AfterAll
    static void stopServer() throws IOException {
        ServerStartTest.stopServer();
    }

    /**
     * Wraps extra JSON members in a version-1 request with the given id; fields must be
     * comma-joined members without the outer braces, such as "\"op\":\"hello\"".
     */
    private static String companion(String id, String fields) {
        return "as alice logbook companion {\"v\":1,\"id\":\"" + id + "\"," + fields + "}";
    }

    /** The value of the key in the protocol line the request's reply that holds text. */
    private static String value(String request, String text, String key) throws InterruptedException {
        // The key goes into the pattern unescaped, and the value must be a quoted string with no
        // embedded quote; the first match in the matched reply line wins.
        Matcher found = Pattern.compile("\"" + key + "\":\"([^\"]+)\"").matcher(expect(request, "alice", text));
        if (!found.find()) throw new AssertionError("no " + key);
        return found.group(1);
    }

    private static String plan() throws InterruptedException {
        // Asks for rewind status, waits for the reply that reports the ready phase, and returns
        // its plan token for the apply command.
        return value(companion("s", "\"op\":\"rewind_status\""), "\"phase\":\"ready\"", "plan");
    }

    @Test
    @Order(1)
    void selectionPreviewAndApplyPutTheBlocksBack() throws InterruptedException {
        // The first corner is 0,62,0 rather than 0,63,0 because the grass there is already broken,
        // so the downward look passes through to the block below. The second corner, looking down
        // from 2.5,65, is the stone at 2,64,0. That gives x 0..2, y 62..64 and z 0, which is 3 × 3
        // × 1 = 9 blocks.
        expect("as alice logbook wand", "alice", "Selection tool enabled");
        run("tp alice 0.5 64 0.5 0 90");
        expect("as alice logbook select first", "alice", "First: 0, 62, 0");
        run("tp alice 2.5 65 0.5 0 90");
        expect("as alice logbook select second", "alice", "3 × 3 × 1 · 9 blocks");
        expect("as alice logbook rollback since=1h", "alice", "Preview ready");
        expect("as alice logbook rewind page 1", "alice", "RESTORE · 0, 63, 0 · air → grass_block");
        String plan = plan();
        // Both setup changes fall inside the box: the broken grass is put back and the placed
        // stone is removed, so applied=2.
        expect("as alice logbook rewind apply " + plan, "alice", "Rewind complete; applied=2, skipped=0");
        expect("as alice logbook search action=rewind.block", "alice", "alice block restore grass block");
        // A plan token is accepted once; after it has been applied the same token is refused.
        expect("as alice logbook rewind apply " + plan, "alice", "Preview expired or plan token differs");
    }

    @Test
    @Order(2)
    void rewindRefusesLargeAreasAndPausesOutsideItsDimension() throws InterruptedException {
        run("give alice minecraft:oak_log 4");
        // Each log is placed and then broken in one task at x 0..3, y 64, z 3, which leaves four
        // break events for the rewind further down.
        for (int x = 0; x < 4; x++) run("place alice minecraft:oak_log " + x + " 64 3", "break alice " + x + " 64 3");
        expect("as alice logbook rollback range:16", "alice", "Rollback range must be 1..15");
        run("tp alice 200.5 65 200.5 0 90");
        // From about 200,64,200 the box is roughly 201 blocks across in both x and z, already
        // 40401 blocks, so the corner is refused.
        expect("as alice logbook select second", "alice", "exceeds 32768-block limit");
        expect("as alice logbook rollback", "alice", "Selection exceeds 32768 blocks");
        run("tp alice 0.5 64 0.5 0 0");
        expect("as alice logbook rollback range:4 action=block.break since=1m", "alice", "Preview ready");
        expect("as alice logbook rewind page 1", "alice", "RESTORE · 3, 64, 3 · air → oak_log");
        // The apply and the trip to another dimension share one server task, so the rewind is
        // paused before it can finish.
        run("as alice logbook rewind apply " + plan(), "tp alice 0.5 64 0.5 0 0 minecraft:the_nether");
        expect("as alice logbook rewind", "alice", "Paused because the moderator changed dimension");
        run("as alice logbook rewind resume", "as alice logbook rewind pause");
        expect("as alice logbook rewind", "alice", "Paused; completed changes remain");
        run("tp alice 0.5 64 0.5 0 0 minecraft:overworld");
        // Resumed as if her last command came 16 minutes ago, the rewind at work keeps its session.
        ServerStartTest.server.submit(() -> {
            ServerStartTest.server.handle("as alice logbook rewind resume");
            try {
                Field sessions = RewindCommands.class.getDeclaredField("SESSIONS");
                sessions.setAccessible(true);
                // SESSIONS is a static map of maps; every session in it gets its touched time
                // moved back 960000 ms, which is 16 minutes. This is done in the same task that
                // resumes the rewind.
                for (Map<?, ?> each : ((Map<?, Map<?, ?>>) sessions.get(null)).values()) for (Object session : each.values()) {
                    Field touched = session.getClass().getDeclaredField("touched");
                    touched.setAccessible(true);
                    touched.setLong(session, System.currentTimeMillis() - 960_000);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            return null;
        }).join();
        // The four oak-log breaks found within range 4 of 0.5,64,0.5 are all restored.
        expect("as alice logbook rewind", "alice", "Rewind complete; applied=4, skipped=0");
        expect("as alice logbook rewind cancel", "alice", "Rewind cancelled");
    }

    @Test
    @Order(3)
    void companionAnswersHelloSearchPageDetailAndRefusesBadRequests() throws InterruptedException {
        // Waits out the spacing the server keeps between searches and requests, so the hello is
        // not held back by the previous test's traffic.
        Thread.sleep(1100);
        expect(companion("h", "\"op\":\"hello\""), "alice", "\"transport\":\"vanilla-command-chat\"");
        // Five places are logged: the setup stone and the four oak logs. Row 5 is therefore the
        // oldest, the stone, which the detail request below checks.
        String session = value(companion("q", "\"op\":\"search\",\"query\":\"action=block.place\""), "\"total\":5", "session");
        expect(companion("p", "\"op\":\"page\",\"session\":\"" + session + "\",\"page\":1"), "alice", "\"row\":5");
        expect(companion("d", "\"op\":\"detail\",\"session\":\"" + session + "\",\"row\":5"), "alice", "\"object_id\":\"minecraft:stone\"");
        Thread.sleep(1100);
        // The closing brace is missing, so the request cannot be parsed and the reply carries
        // "invalid" as its id.
        expect("as alice logbook companion {\"v\":1,\"id\":\"m\"", "alice", "\"id\":\"invalid\"");
        expect("as alice logbook companion {\"v\":2,\"id\":\"w\",\"op\":\"hello\"}", "alice", "\"state\":\"incompatible\"");
        expect(companion("o", "\"op\":\"page\",\"session\":\"00000000-0000-0000-0000-000000000000\",\"page\":1"), "alice", "\"state\":\"stale\"");
        expect(companion("b", "\"op\":\"status\""), "alice", "captured");
        // The same request sent again at once gets a busy code instead of a second status.
        expect(companion("b", "\"op\":\"status\""), "alice", "\"code\":\"busy\"");
    }

    @Test
    @Order(4)
    void teleportMovesOnceToAReviewedSafeLanding() throws InterruptedException {
        run("break alice 5 63 5");
        Thread.sleep(1100);
        // The break far from spawn is the newest one and comes back as row 1, which is refused as
        // an unsafe destination. The break at 5,63,5 becomes row 2.
        run("tp alice 1000.5 64 0.5", "break alice 1000 63 0", "tp alice 0.5 64 0.5");
        String session = value(companion("q", "\"op\":\"search\",\"query\":\"action=block.break\""), "\"state\":\"ready\"", "session");
        expect(companion("u", "\"op\":\"teleport_preview\",\"session\":\"" + session + "\",\"row\":1"), "alice", "\"code\":\"unsafe_destination\"");
        String token = value(companion("v", "\"op\":\"teleport_preview\",\"session\":\"" + session + "\",\"row\":2"), "\"kind\":\"teleport_preview\"", "token");
        String teleport = companion("t", "\"op\":\"teleport\",\"session\":\"" + session + "\",\"row\":2,\"token\":\"" + token + "\"");
        // The landing is the centre of the column of the reviewed block, x 5.5.
        expect(teleport, "alice", "\"x\":5.5");
        Thread.sleep(1100);
        // Sending the same teleport with the same token after more than a second is refused, so
        // the reviewed preview moves the player only once.
        expect(teleport, "alice", "\"code\":\"expired_preview\"");
    }
}
