/*
 * Registers the /logbook command tree with an /lb redirect, and runs investigations over the
 * evidence store: searches, paging, detail views, exports, protection, saved searches, summaries
 * and preview-then-confirm teleports. Each owner gets one Session per server in SESSIONS. A search
 * or operation replaces the session token and starts an asynchronous job on EvidenceRuntime; the
 * completion callback stores the result, draws a fresh snapshot id and renders page 0. Every
 * delivery re-checks active() and the captured token or snapshot, so output from superseded jobs
 * is dropped. A null request id renders chat components; otherwise each reply is a "[logbook/1]"
 * JSON line for companion requests parsed in protocol().
 */
package co.renlarel.logbook.server;

import co.renlarel.logbook.core.CommandFilters;
import co.renlarel.logbook.core.CompanionRequest;
import co.renlarel.logbook.core.Evidence;
import co.renlarel.logbook.core.EvidenceRuntime;
import co.renlarel.logbook.core.IntegrationStatus;
import co.renlarel.logbook.core.Journal;
import co.renlarel.logbook.core.Query;
import co.renlarel.logbook.core.TeleportPlan;
import co.renlarel.logbook.core.TeleportTarget;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import telvarel.logbook.IServerProxy;

import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1923;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/**
 * Holds no instance state; everything shared between commands, callbacks and the tick lives in
 * SESSIONS and the Session objects it holds.
 */
public final class InvestigationCommands {
    /**
     * Outer map is weakly keyed by server, so a server's entry can vanish once nothing else
     * references it; stop() removes it explicitly. Each inner map is keyed by owner() and capped
     * at 32 entries in session(). Insertion order of the inner LinkedHashMap has no effect on
     * lookups here.
     */
    private static final Map<MinecraftServer, LinkedHashMap<String, Session>> SESSIONS = new WeakHashMap<>();
    /**
     * Matches any control character or the section sign; visible() turns each match into a space
     * before text is placed in chat components.
     */
    private static final java.util.regex.Pattern DISPLAY_UNSAFE = java.util.regex.Pattern
            .compile("[\\p{Cntrl}§]");
    /**
     * Row timestamps are printed in UTC with a literal Z suffix, so an event at epoch 3600000 ms
     * shows as 01:00:00Z.
     */
    private static final DateTimeFormatter ROW_TIME = DateTimeFormatter.ofPattern("HH:mm:ss'Z'")
            .withZone(ZoneOffset.UTC);

    /**
     * Per-owner investigation state. Fields are written from command handlers, runtime callbacks
     * and tick(); only token and authorized are volatile, and most reads compare a captured token
     * to the live one before acting.
     */
    private static final class Session {
        /**
         * started feeds the one-second search guard and the elapsed-seconds display; lastActivity
         * drives the 900000 ms idle expiry in session() and tick().
         */
        long started = System.currentTimeMillis(), lastActivity = started;
        /**
         * Filter text as actually searched, after aliases() and, for chat searches,
         * commandFilters(); save() stores it and both refine paths merge onto it.
         */
        String query = "";
        Query parsed;
        /**
         * Future for the current search or operation; it is cancelled whenever a new search,
         * operation, cancel, expiry or stop replaces it.
         */
        Future<?> job;
        EvidenceRuntime.SearchResult result;
        int page;
        /**
         * Regenerated by every search, operation and cancel. Callbacks capture the value at start
         * and do nothing once it differs, which is how late results from a replaced job are
         * discarded.
         */
        volatile String token = UUID.randomUUID().toString();
        /**
         * Regenerated each time a search result arrives. Protocol clients echo it as "session",
         * protocol() rejects mismatches as stale, and snapshotSend() drops queued messages from an
         * older snapshot.
         */
        String snapshot = "";
        class_2168 source;
        /**
         * Read inside the operation worker before the action runs; session(), tick() and stop()
         * clear it when the session expires, is replaced or the server stops.
         */
        volatile boolean authorized = true;
        /**
         * rateWindow is the start of the current one-second protocol window and requests counts
         * messages in it; both are used only by protocol().
         */
        long rateWindow;
        int requests;
        /**
         * At most one pending teleport preview. New searches, new results, cancel and expiry clear
         * it, and teleport() consumes it before acting.
         */
        TeleportPlan teleportPlan;
        /**
         * True only while a chat-started search is running; it gates progress notices so they stop
         * after completion or cancel.
         */
        boolean nativeSearching;
    }

    /**
     * Integer arguments for rows and pages are 1-based in the command and converted to 0-based
     * indices with "- 1" before reaching page(), detail(), technicalDetail() and protect().
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        var root = class_2170.method_9247("logbook")
                .requires(InvestigationCommands::allowed)
                .executes(c -> InvestigationCommands.help(c.getSource()))
                .then(class_2170.method_9247("help").executes(c -> InvestigationCommands.help(c.getSource())))
                .then(class_2170.method_9247("status").executes(c -> nativeStatus(c.getSource())))
                .then(class_2170.method_9247("coverage").executes(c -> nativeCoverage(c.getSource())))
                .then(class_2170.method_9247("search")
                        .executes(c -> search(c.getSource(), "", null))
                        .then(class_2170.method_9244("filters", StringArgumentType.greedyString())
                                .suggests((c, b) -> filterSuggestions(b))
                                .executes(c -> search(c.getSource(), StringArgumentType.getString(c, "filters"),
                                        null))))
                .then(class_2170.method_9247("near")
                        .executes(c -> near(c.getSource(), 8))
                        .then(class_2170.method_9244("radius", IntegerArgumentType.integer(1, 128))
                                .executes(c -> near(c.getSource(), IntegerArgumentType.getInteger(c, "radius")))))
                .then(class_2170.method_9247("inspect").executes(c -> {
                    // Starts from the source position; for a class_3222 player the position is
                    // replaced with method_17784() of method_5745(6.0, 0.0f, false), and area()
                    // then searches one block either side of that point on each axis.
                    class_243 p = c.getSource().method_9222();
                    class_1297 entity = c.getSource().method_9228();
                    if (entity instanceof class_3222 player)
                        p = player.method_5745(6.0, 0.0f, false).method_17784();
                    return area(c.getSource(), p, 1);
                }))
                .then(class_2170.method_9247("timeline")
                        .then(class_2170.method_9244("player", StringArgumentType.word())
                                .executes(c -> search(c.getSource(),
                                        "player=" + StringArgumentType.getString(c, "player"), null))))
                .then(class_2170.method_9247("page")
                        .then(class_2170.method_9244("number", IntegerArgumentType.integer(1, 200))
                                .executes(c -> page(c.getSource(),
                                        IntegerArgumentType.getInteger(c, "number") - 1, null))))
                .then(class_2170.method_9247("detail")
                        .then(class_2170.method_9244("row", IntegerArgumentType.integer(1, 200))
                                .executes(c -> detail(c.getSource(),
                                        IntegerArgumentType.getInteger(c, "row") - 1, null))
                                .then(class_2170.method_9247("technical")
                                        .executes(c -> technicalDetail(c.getSource(),
                                                IntegerArgumentType.getInteger(c, "row") - 1)))))
                .then(class_2170.method_9247("refine")
                        .then(class_2170.method_9244("filters", StringArgumentType.greedyString())
                                .suggests((c, b) -> filterSuggestions(b))
                                .executes(c -> nativeRefine(c.getSource(),
                                        StringArgumentType.getString(c, "filters")))))
                .then(
                        class_2170.method_9247("cancel").executes(c -> InvestigationCommands.cancel(c.getSource(), null)))
                .then(class_2170.method_9247("export").executes(c -> export(c.getSource(), null)))
                .then(class_2170.method_9247("servers")
                        .executes(c -> summary(c.getSource(), null, "servers", "", 1))
                        .then(class_2170.method_9244("page", IntegerArgumentType.integer(1, 6))
                                .executes(c -> summary(c.getSource(), null, "servers", "",
                                        IntegerArgumentType.getInteger(c, "page")))))
                .then(class_2170.method_9247("aggregate")
                        .then(class_2170.method_9244("group", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    // These group names are only suggestions; any single word is
                                    // accepted and passed unchanged to runtime.aggregate().
                                    for (String g : List.of("action", "actor_id", "server_id", "namespace",
                                            "object_id", "outcome", "dimension", "time"))
                                        b.suggest(g);
                                    return b.buildFuture();
                                })
                                .executes(c -> summary(c.getSource(), null, "aggregate",
                                        StringArgumentType.getString(c, "group"), 1))
                                .then(class_2170.method_9244("page", IntegerArgumentType.integer(1, 4))
                                        .executes(c -> summary(c.getSource(), null, "aggregate",
                                                StringArgumentType.getString(c, "group"),
                                                IntegerArgumentType.getInteger(c, "page"))))))
                .then(class_2170.method_9247("protect").then(
                        class_2170.method_9244("row", IntegerArgumentType.integer(1, 200)).then(
                                class_2170.method_9244("case", StringArgumentType.word())
                                        .executes(c -> protect(c.getSource(),
                                                IntegerArgumentType.getInteger(c, "row") - 1,
                                                StringArgumentType.getString(c, "case"), null)))))
                .then(class_2170.method_9247("save").then(
                        class_2170.method_9244("name", StringArgumentType.word())
                                .executes(c -> save(c.getSource(), StringArgumentType.getString(c, "name"), null))))
                .then(class_2170.method_9247("run").then(
                        class_2170.method_9244("name", StringArgumentType.word())
                                .executes(c -> runSaved(c.getSource(), StringArgumentType.getString(c, "name"),
                                        null))))
                .then(class_2170.method_9247("companion").then(
                        class_2170.method_9244("request", StringArgumentType.greedyString())
                                .executes(c -> protocol(c.getSource(), StringArgumentType.getString(c, "request")))));
        // Rewind subcommands are attached to the same root before registration, so they inherit
        // its requires check and are reachable through /lb as well.
        RewindCommands.register(root);
        dispatcher.register(root);
        // The alias repeats the allowed() requirement because a redirect node carries its own
        // requires predicate separately from its target.
        dispatcher.register(class_2170.method_9247("lb")
                .requires(InvestigationCommands::allowed)
                .redirect(dispatcher.getRoot().getChild("logbook")));
    }

    /**
     * For a class_3222 entity the check is method_9259(4) on the player's own method_5671() source
     * rather than on the given source; any other source is checked directly.
     */
    private static boolean allowed(class_2168 source) {
        return source.method_9228() instanceof class_3222 p
                ? p.method_5671().method_9259(4)
                : source.method_9259(4);
    }

    /**
     * Used at every output step. Besides allowed(), a player counts only while the server's
     * method_3760().method_14602 lookup by method_5667() returns this exact object (identity, not
     * equality), so callbacks holding a stale player reference stop sending.
     */
    private static boolean active(class_2168 source) {
        if (!allowed(source))
            return false;
        return !(source.method_9228() instanceof class_3222 p)
                || source.method_9211().method_3760().method_14602(p.method_5667()) == p;
    }

    /**
     * Session key: players use method_5845(); any other source becomes "console:" plus
     * method_9214(), so two non-player sources with the same method_9214() value share one
     * session.
     */
    private static String owner(class_2168 source) {
        return source.method_9228() instanceof class_3222 p ? p.method_5845()
                : "console:" + source.method_9214();
    }

    /**
     * Returns whatever the server proxy holds; callers must handle null, which they report as
     * logging starting or unavailable.
     */
    private static EvidenceRuntime runtime(class_2168 source) {
        return IServerProxy.of(source.method_9211()).getEvidence();
    }

    /**
     * Every lookup first sweeps expired sessions on this server, then resolves the caller's own.
     * With create=false it never allocates and may return null.
     */
    private static Session session(class_2168 source, boolean create) {
        var sessions = SESSIONS.computeIfAbsent(source.method_9211(), k -> new LinkedHashMap<>());
        // Sweep rule: a session whose job is still running for an active source has its
        // lastActivity refreshed first, so long searches are not expired mid-run. Otherwise more
        // than 900000 ms idle (15 minutes, the session_seconds value advertised by hello)
        // deauthorizes it, cancels its job and removes it.
        sessions.entrySet().removeIf(e -> {
            var value = e.getValue();
            long now = System.currentTimeMillis();
            if (value.job != null && !value.job.isDone() && active(value.source))
                value.lastActivity = now;
            if (now - value.lastActivity > 900000L) {
                value.authorized = false;
                if (value.job != null)
                    value.job.cancel(true);
                return true;
            }
            return false;
        });
        String owner = owner(source);
        Session s = sessions.get(owner);
        // Same owner key but a different method_9228() object (compared by identity) means the old
        // session belongs to another entity instance, so it is deauthorized, its job cancelled and
        // the entry dropped before a new one may be made.
        if (s != null && s.source != null && s.source.method_9228() != source.method_9228()) {
            s.authorized = false;
            if (s.job != null)
                s.job.cancel(true);
            sessions.remove(owner);
            s = null;
        }
        if (s == null && create) {
            // Capacity is counted after the sweep; the 33rd live owner gets an
            // IllegalArgumentException, which search() and protocol() report as an error message.
            if (sessions.size() >= 32)
                throw new IllegalArgumentException("Investigation capacity reached (32 sessions)");
            s = new Session();
            s.source = source;
            sessions.put(owner, s);
        }
        // On create the session is rebound to the latest source, and authorized is recomputed from
        // it, so later callbacks deliver to the most recent command context.
        if (s != null && create) {
            s.source = source;
            s.authorized = active(source);
        }
        return s;
    }

    /**
     * Starts a search: chat searches (requestId null) render progress and results in chat;
     * protocol searches reply with JSON. Returns 1 once the job is queued, 0 on refusal or error.
     */
    private static int search(class_2168 source, String input, String requestId) {
        if (!active(source))
            return 0;
        try {
            // Alias rewriting always runs; commandFilters() runs only for chat input, so protocol
            // queries are never expanded with range or player-position terms.
            input = aliases(input);
            if (requestId == null)
                input = commandFilters(source, input);
            // Relative times such as since=2h are resolved against this instant.
            Query parsed = Query.parse(input, System.currentTimeMillis());
            // Native searches use the investigation view; protocol requests keep the query as sent.
            Query q = requestId == null ? parsed.forInvestigation() : parsed;
            // The session is fetched only after parsing succeeds, so a malformed filter string
            // does not create or reset a session.
            Session s = session(source, true);
            // Applies only when a job exists. Example: a search at t=0 and another at t=600 ms is
            // rejected; at t=1200 ms it proceeds. started is also reset by operation(), so the
            // guard covers searches begun right after an operation too.
            if (System.currentTimeMillis() - s.started < 1000L && s.job != null)
                throw new IllegalArgumentException("Wait one second before another search");
            // The previous job is cancelled before any state is replaced.
            if (s.job != null)
                s.job.cancel(true);
            s.query = input;
            s.parsed = q;
            s.started = System.currentTimeMillis();
            s.lastActivity = s.started;
            // New token first, then cleared result and page: any callback from the cancelled job
            // now fails its token comparison and cannot overwrite the new state.
            s.token = UUID.randomUUID().toString();
            s.result = null;
            s.page = 0;
            s.teleportPlan = null;
            s.nativeSearching = requestId == null;
            String token = s.token;
            EvidenceRuntime runtime = runtime(source);
            // By this point the session fields have already been reset, so this failure also
            // clears the previous results.
            if (runtime == null)
                throw new IllegalArgumentException("Logging is starting or unavailable; use /logbook status");
            // Runs when a result is ready. It drops everything if the source is inactive or the
            // token changed; otherwise it stores the result, draws a new snapshot id and clears
            // any teleport plan.
            Consumer<EvidenceRuntime.SearchResult> completed = result -> {
                if (!active(source) || !s.token.equals(token))
                    return;
                s.lastActivity = System.currentTimeMillis();
                s.result = result;
                s.snapshot = UUID.randomUUID().toString();
                s.teleportPlan = null;
                // Central results may still follow this one.
                boolean more = result.state().contains("; central pending;");
                if (requestId == null && !more) {
                    s.nativeSearching = false;
                    // Elapsed seconds use integer division clamped at zero, so 2500 ms reports 2s.
                    nativeSearchNotice(source, s, token, "Search finished in "
                            + Math.max(0L, (System.currentTimeMillis() - s.started) / 1000L) + "s; see results in chat", false);
                }
                // Both native and protocol results go through page(), which chooses chat rendering
                // or JSON by requestId.
                page(source, 0, requestId);
            };
            // Native searches pass the server's cached-name resolver; protocol searches pass a
            // resolver that maps every id to an empty string.
            s.job = requestId == null
                    ? runtime.search(q, IdentityResolver.cachedNames(source.method_9211()), progress -> {
                        // Progress is shown only while this exact native search is current, as
                        // elapsed seconds, the runtime's progress text and a cancel hint.
                        if (!active(source) || !s.token.equals(token) || !s.nativeSearching)
                            return;
                        s.lastActivity = System.currentTimeMillis();
                        nativeSearchNotice(source, s, token, Math.max(0L,
                                (System.currentTimeMillis() - s.started) / 1000L) + "s | "
                                + progress + " | /lb cancel", true);
                    }, completed)
                    : runtime.search(q, id -> "", progress -> {
                        // Protocol clients hear "pending" until the first result arrives.
                        if (!active(source) || !s.token.equals(token) || s.result != null)
                            return;
                        s.lastActivity = System.currentTimeMillis();
                        protocolSearchPending(source, s, token, requestId,
                                q.filters().getOrDefault("source", "local"));
                    }, completed);
            if (requestId == null) {
                send(source, line()
                        .method_10852(class_2561.method_43470(
                                "Searching "
                                        + q.filters().getOrDefault("source", "local")
                                        + " evidence... ")
                                .method_27692(class_124.field_1075))
                        .method_10852(button("Refine", "/logbook refine ", true,
                                "Narrow the current filters while the search runs. The previous scan is cancelled when your new search starts."))
                        .method_27693(" ")
                        .method_10852(button("Cancel", "/logbook cancel", false,
                                "Cancel this investigation. Rewind jobs have a separate cancel command.")));
                // Explicit after or before filters print both resolved instants; otherwise the
                // label is "Last " plus the since filter, defaulting to 24h.
                String time = (q.filters().containsKey("after") || q.filters().containsKey("before")
                        ? java.time.Instant.ofEpochMilli(q.after()) + " to " + java.time.Instant.ofEpochMilli(q.before())
                        : "Last " + q.filters().getOrDefault("since", "24h"));
                send(source, line()
                        .method_10852(class_2561.method_43470(time + " | " + q.limit()
                                + " per page; scans for newest matches.")
                        .method_27692(class_124.field_1080)));
                send(source, line().method_10852(class_2561.method_43470(
                        "You can refine while this runs; no need to wait for results.")
                        .method_27692(class_124.field_1080)));
                // The box holds six numbers, minimum x, y, z then maximum x, y, z, as area()
                // builds it. When both corners coincide the search covers a single position, so a
                // Near 8 button is offered.
                double[] box = q.box();
                if (box != null && box[0] == box[3] && box[1] == box[4] && box[2] == box[5]) {
                    send(source, line()
                            .method_10852(class_2561.method_43470(
                                    "Your box selects one position. For a nearby area, use ")
                            .method_27692(class_124.field_1054))
                            .method_10852(button("Near 8", "/logbook near 8", true,
                                    "Search within 8 blocks on each axis at your current position, then refine the filters.")));
                }
            } else
                protocolSearchPending(source, s, token, requestId,
                        q.filters().getOrDefault("source", "local"));
            // The audited context is the final filter text after alias and command-filter
            // rewriting.
            audit(source, "search", input);
            return 1;
        } catch (IllegalArgumentException | RejectedExecutionException e) {
            if (requestId == null)
                nativeError(source, "Search not started: " + e.getMessage());
            else
                reply(source, requestId, "failed", java.util.Map.of("message", String.valueOf(e.getMessage())));
            return 0;
        }
    }

    /**
     * The pending line is built once here but sent through runtime.message(); delivery re-checks
     * activity, token and that no result exists yet, so a pending line never follows the result it
     * announced.
     */
    private static void protocolSearchPending(class_2168 source, Session session,
            String token, String requestId, String searchSource) {
        EvidenceRuntime runtime = runtime(source);
        if (runtime == null)
            return;
        // Protocol envelope with version 1, the request id, state "pending" and the searched
        // source (local by default).
        class_2561 pending = class_2561.method_43470("[logbook/1] " + Journal.JSON.toJson(java.util.Map.of(
                "v", 1, "id", requestId, "state", "pending", "payload", java.util.Map.of(
                        "source", searchSource))));
        runtime.message(() -> {
            if (active(source) && session.token.equals(token) && session.result == null)
                source.method_45068(pending);
        });
    }

    /**
     * Builds a notice truncated to 150 code points, coloured field_1075 for progress and
     * field_1080 otherwise, with the full text on hover.
     */
    private static void nativeSearchNotice(class_2168 source, Session session, String token,
            String text, boolean progress) {
        EvidenceRuntime runtime = runtime(source);
        if (runtime == null)
            return;
        class_2561 notice = line().method_10852(
                shortText(text, 150, progress ? class_124.field_1075 : class_124.field_1080));
        runtime.message(() -> {
            // A progress notice that arrives after the search stopped is dropped; completion
            // notices are not gated on nativeSearching.
            if (!active(source) || !session.token.equals(token) || (progress && !session.nativeSearching))
                return;
            var entity = source.method_9228();
            // Players receive the notice through method_7353(notice, true). Non-player sources
            // receive only progress notices, since the results page follows completion anyway.
            if (entity instanceof class_3222 player)
                player.method_7353(notice, true);
            else if (progress)
                source.method_45068(notice);
        });
    }

    /**
     * Renders one page of the stored result, or sends it as JSON for protocol requests. page is
     * 0-based; returns 0 when inactive, missing, still loading or out of range.
     */
    private static int page(class_2168 source, int page, String requestId) {
        if (!active(source))
            return 0;
        Session s = session(source, false);
        if (s == null)
            return missing(source, requestId);
        if (s.result == null) {
            if (requestId == null)
                message(source, "Results are still loading");
            else
                reply(source, requestId, "pending", java.util.Map.of());
            return 0;
        }
        // Chat pages hold at most 5 rows; protocol pages hold the query's full limit.
        int size = requestId == null ? Math.min(5, s.parsed.limit()) : s.parsed.limit();
        // Ceiling division with a minimum of one page. Example: 12 events at size 5 gives (12+4)/5
        // = 3 pages, and index 2 covers rows 11 to 12. Zero events still yields one empty page.
        int pages = Math.max(1, (s.result.events().size() + size - 1) / size);
        if (page < 0 || page >= pages) {
            failure(source, requestId, "invalid_page", "Page must be 1.." + pages);
            return 0;
        }
        // Remembered so detail()'s Back button returns to this page.
        s.page = page;
        int start = page * size;
        int end = Math.min(start + size, s.result.events().size());
        if (requestId != null) {
            // Protocol state is "failed" when the result state starts with one of the three
            // failure prefixes, else "partial" for incomplete results, else "ready".
            String state = s.result.state().startsWith("failed:")
                    || s.result.state().startsWith("central unavailable:")
                    || s.result.state().startsWith("local storage unavailable:")
                            ? "failed"
                            : s.result.incomplete() ? "partial" : "ready";
            // Header reply carries 1-based page, page count, source, the runtime state text, the
            // snapshot id, the filter text and the total event count.
            snapshotReply(source, s, requestId, state, java.util.Map.of(
                    "page", page + 1, "pages", pages, "source",
                    s.parsed.filters().getOrDefault("source", "local"), "message", s.result.state(),
                    "session", s.snapshot, "filters", s.query,
                    "total", s.result.events().size()));
            // Event lines are assembled by hand so the stored encoded JSON for each event is
            // embedded verbatim; row numbers are 1-based across the whole snapshot, not per page.
            for (int i = start; i < end; i++)
                snapshotSend(source, s, class_2561.method_43470("[logbook/1] {\"v\":1,\"id\":\"" + requestId
                        + "\",\"state\":\"event\",\"payload\":{\"session\":\"" + s.snapshot
                        + "\",\"row\":" + (i + 1) + ",\"event\":"
                        + s.result.encoded().get(i) + "}}"));
            // Closing line tells the client how many event rows this page sent.
            snapshotReply(source, s, requestId, "end", java.util.Map.of(
                    "rows", end - start, "session", s.snapshot));
            return 1;
        }
        // Chat rendering: every line goes through snapshotSend(), so a page queued for an older
        // snapshot is dropped if a newer search finishes first.
        snapshotSend(source, s, line()
                .method_10852(class_2561.method_43470(s.result.incomplete() ? "Results [PARTIAL]" : "Results")
                        .method_27692(s.result.incomplete() ? class_124.field_1054 : class_124.field_1075))
                .method_10852(class_2561.method_43470(" | "
                        + s.parsed.filters().getOrDefault("source", "local")
                        + " | Page " + (page + 1) + "/" + pages + " | "
                        + s.result.events().size() + " matches")
                        .method_27692(class_124.field_1080)));
        // A blank query is shown as the default scope: local evidence, last 24 hours.
        snapshotSend(source, s, field("Filters",
                s.query.isBlank() ? "Local evidence, last 24 hours" : s.query, 92));
        // When the query hides routine activity and the user gave no action filter, a note
        // explains this and offers a refine to player.state positions.
        if (s.parsed.activityOnly() && !s.parsed.filters().containsKey("action"))
            snapshotSend(source, s, line()
                    .method_10852(class_2561.method_43470(
                            "Activity view; routine positions and staff access hidden. ")
                            .method_27692(class_124.field_1080))
                    .method_10852(button("Positions", "/logbook refine action=player.state", true,
                            "Show recorded position samples using these filters. This replaces the action filter.")));
        snapshotSend(source, s, line().method_10852(shortText(s.result.state(), 120,
                s.result.incomplete() ? class_124.field_1054 : class_124.field_1080)));
        // An empty page distinguishes an incomplete result (absence not established) from a
        // complete one with no matches.
        if (start == end)
            snapshotSend(source, s, line().method_10852(
                    class_2561.method_43470(s.result.incomplete()
                                    ? "No results available. This query could not establish whether evidence exists."
                                    : "No matches in this snapshot. Try a wider time range or fewer filters.")
                            .method_27692(class_124.field_1054)));
        // Set when any row on this page is a legacy record, so the explanatory note prints once
        // below the rows.
        boolean legacy = false;
        for (int i = start; i < end; i++) {
            Evidence e = s.result.events().get(i);
            int row = i + 1;
            var actor = IdentityResolver.display(source.method_9211(), e);
            boolean old = NativeEvidenceDisplay.legacy(e);
            legacy |= old;
            // A timestamp of 0 is treated as unknown rather than printed as the epoch.
            String time = e.timestamp() == 0L ? "time unknown"
                    : ROW_TIME.format(java.time.Instant.ofEpochMilli(e.timestamp()));
            // Hover text carries the full, untruncated record: resolved label and provenance,
            // stored actor id and kind, action and outcome, object and quantity, dimension with
            // floored coordinates, and capture integration.
            String hover = "Current search row " + row
                    + ". Click for details; old chat links refer to the current search.\n"
                    + (e.timestamp() == 0L ? "Time unknown" : java.time.Instant.ofEpochMilli(e.timestamp()))
                    + "\n" + actor.label() + "\n" + actor.provenance()
                    + "\nStored actor: " + e.actor_id() + " (" + e.actor_kind() + ")\n"
                    + e.action() + " [" + e.outcome() + "]\n" + e.object_id()
                    + "; recorded quantity: " + e.quantity() + "\n" + e.dimension()
                    + " @ " + (int) Math.floor(e.x()) + ","
                    + (int) Math.floor(e.y()) + "," + (int) Math.floor(e.z())
                    + "\n" + e.integration()
                    + (old ? "\nLegacy record: name and success were not captured. Cached names are presentation aliases." : "");
            String object = NativeEvidenceDisplay.object(e);
            String outcome = NativeEvidenceDisplay.outcome(e);
            // Fixed code-point budgets keep each row compact: 16 for the actor, 19 for the action
            // and 38 for object plus quantity; visible() adds "..." when cut.
            String actorLabel = visible(actor.label(), 16);
            String actionLabel = visible(NativeEvidenceDisplay.action(e), 19);
            int objectBudget = 38;
            // The whole row component runs "/logbook detail <row>" on click, with row being the
            // 1-based snapshot index.
            snapshotSend(source, s, class_2561.method_43470("#" + row + " ")
                    .method_27692(class_124.field_1065)
                    .method_10852(class_2561.method_43470(actorLabel + " ")
                            .method_27692(class_124.field_1068))
                    .method_10852(class_2561.method_43470(actionLabel).method_27692(class_124.field_1075))
                    .method_10852(class_2561.method_43470(object.isEmpty() ? ""
                                    : " " + visible(object + NativeEvidenceDisplay.quantity(e), objectBudget))
                            .method_27692(class_124.field_1080))
                    .method_10852(class_2561.method_43470(outcome)
                            .method_27692(e.outcome().equals("attempted") ? class_124.field_1054
                                    : class_124.field_1061))
                    .method_10852(class_2561.method_43470("\n   " + time
                            + "  |  X " + (int) Math.floor(e.x())
                            + "  Y " + (int) Math.floor(e.y())
                            + "  Z " + (int) Math.floor(e.z())).method_27692(class_124.field_1080))
                    .method_27694(style -> style
                            .method_10958(new class_2558(class_2558.class_2559.field_11750,
                                    "/logbook detail " + row))
                            .method_10949(new class_2568(class_2568.class_5247.field_24342,
                                    class_2561.method_43470(hover)))));
        }
        if (legacy)
            snapshotSend(source, s, line().method_10852(class_2561.method_43470(
                    "Legacy results: hover for name source and recorded uncertainty.")
                    .method_27692(class_124.field_1080)));
        // Command pages are 1-based while page is 0-based, so Previous uses "page " + page and
        // Next uses page + 2. Example: on index 2 (shown as page 3) Previous runs page 2 and Next
        // runs page 4.
        class_5250 controls = line();
        if (page > 0)
            controls.method_10852(button("Previous", "/logbook page " + page, false,
                    "Previous page of the current search.")).method_27693(" ");
        if (page + 1 < pages)
            controls.method_10852(button("Next", "/logbook page " + (page + 2), false,
                    "Next page of the current search.")).method_27693(" ");
        controls.method_10852(button("Refine", "/logbook refine ", true,
                "Add or replace filters. Example: since=2h")).method_27693(" ")
                .method_10852(button("Save", "/logbook save ", true,
                        "Choose a name to save these filters.")).method_27693(" ")
                .method_10852(button("Export", "/logbook export", true,
                        "Export all events in this snapshot, including other pages."));
        snapshotSend(source, s, controls);
        return 1;
    }

    /**
     * Shows one event by 0-based row: the stored encoded JSON for protocol requests, labelled
     * fields in chat. Both paths audit the event id.
     */
    private static int detail(class_2168 source, int row, String requestId) {
        if (!active(source))
            return 0;
        Session s = session(source, false);
        // Requires a stored result; while a search is still loading this reports missing rather
        // than pending.
        if (s == null || s.result == null)
            return missing(source, requestId);
        if (row < 0 || row >= s.result.events().size()) {
            failure(source, requestId, "invalid_row", "Row is outside this investigation snapshot");
            return 0;
        }
        Evidence e = s.result.events().get(row);
        if (requestId != null)
            snapshotSend(source, s, class_2561.method_43470("[logbook/1] {\"v\":1,\"id\":\"" + requestId
                    + "\",\"state\":\"detail\",\"payload\":{\"session\":\"" + s.snapshot
                    + "\",\"event\":" + s.result.encoded().get(row) + "}}"));
        else {
            var actor = IdentityResolver.display(source.method_9211(), e);
            snapshotSend(source, s, line()
                    .method_10852(class_2561.method_43470("Event #" + (row + 1) + " | "
                            + NativeEvidenceDisplay.action(e)).method_27692(class_124.field_1075)));
            snapshotSend(source, s, field("When", e.timestamp() == 0L ? "Unknown"
                    : java.time.Instant.ofEpochMilli(e.timestamp()).toString(), 90));
            snapshotSend(source, s, field("Who", actor.label(), 90));
            snapshotSend(source, s, field("What", NativeEvidenceDisplay.action(e) + " "
                    + NativeEvidenceDisplay.object(e) + NativeEvidenceDisplay.quantity(e)
                    + NativeEvidenceDisplay.outcome(e), 90));
            snapshotSend(source, s, field("Where", "X " + (int) Math.floor(e.x())
                    + "  Y " + (int) Math.floor(e.y())
                    + "  Z " + (int) Math.floor(e.z())
                    + " | " + e.dimension(), 90));
            // Only the before and after metadata keys appear in the summary view;
            // technicalDetail() lists all metadata.
            for (String key : java.util.List.of("before", "after"))
                if (e.metadata().containsKey(key))
                    snapshotSend(source, s, field(key, e.metadata().get(key), 90));
            if (NativeEvidenceDisplay.legacy(e))
                snapshotSend(source, s, field("Note", "Legacy record: completion was not recorded.", 90));
            // Slot snapshots get a note that they observe an inventory slot only.
            if (e.action().equals("inventory.slot_snapshot"))
                snapshotSend(source, s, field("Note",
                        "Slot observation; does not prove a deposit or withdrawal.", 90));
            // Button commands take 1-based rows, hence row + 1 here and in the Protect button.
            snapshotSend(source, s, line().method_10852(button("Technical details",
                    "/logbook detail " + (row + 1) + " technical", false,
                    "Show stored IDs, provenance and all metadata.")));
            // Back returns to the last page rendered for this session, stored 0-based in s.page.
            snapshotSend(source, s, line()
                    .method_10852(button("Back to results", "/logbook page " + (s.page + 1), false,
                            "Return to the current search page. Row numbers change when you search again."))
                    .method_27693(" ")
                    .method_10852(button("Protect row", "/logbook protect " + (row + 1) + " ", true,
                            "Enter a case name to preserve this evidence.")));
        }
        audit(source, "detail", e.event_id());
        return 1;
    }

    /**
     * Chat-only full view of one row; metadata is copied into a TreeMap so keys print in sorted
     * order.
     */
    private static int technicalDetail(class_2168 source, int row) {
        if (!active(source))
            return 0;
        Session s = session(source, false);
        if (s == null || s.result == null)
            return missing(source, null);
        // An out-of-range row returns 0 without any message.
        if (row < 0 || row >= s.result.events().size())
            return 0;
        Evidence e = s.result.events().get(row);
        snapshotSend(source, s, field("Evidence ID", e.event_id(), 90));
        snapshotSend(source, s, field("Stored actor",
                e.actor_id() + " | " + e.actor_kind(), 90));
        snapshotSend(source, s, field("Name source",
                IdentityResolver.display(source.method_9211(), e).provenance(), 90));
        snapshotSend(source, s, field("Action / outcome",
                e.action() + " | " + e.outcome(), 90));
        snapshotSend(source, s, field("Server / world",
                e.server_id() + " / " + e.world_id(), 90));
        snapshotSend(source, s, field("Capture", e.integration(), 90));
        for (java.util.Map.Entry<String, String> entry : new java.util.TreeMap<>(e.metadata()).entrySet())
            snapshotSend(source, s, field(entry.getKey(), entry.getValue(), 90));
        snapshotSend(source, s, line().method_10852(button("Summary",
                "/logbook detail " + (row + 1), false, "Return to the incident summary.")));
        audit(source, "detail", e.event_id());
        return 1;
    }

    /**
     * Stops the current investigation. The token is replaced first so in-flight callbacks drop
     * their output, then the job is cancelled and result and teleport plan cleared, which also
     * silences any queued snapshotSend() lines.
     */
    private static int cancel(class_2168 source, String id) {
        Session s = session(source, false);
        if (s != null) {
            s.token = UUID.randomUUID().toString();
            if (s.job != null)
                s.job.cancel(true);
            s.job = null;
            s.result = null;
            s.teleportPlan = null;
            s.lastActivity = System.currentTimeMillis();
            boolean wasSearching = s.nativeSearching;
            s.nativeSearching = false;
            // The notice is passed the new token so it survives nativeSearchNotice's token check;
            // it is sent only if a native search was running.
            if (wasSearching)
                nativeSearchNotice(source, s, s.token, "Search cancelled", false);
        }
        // The acknowledgement is sent even when the caller has no session.
        if (id == null)
            message(source, "Investigation cancelled");
        else
            reply(source, id, "cancelled", java.util.Map.of());
        return 1;
    }

    private static int near(class_2168 source, int radius) {
        return area(source, source.method_9222(), radius);
    }

    private static int area(class_2168 source, class_243 p, int radius) {
        return area(source, p, radius, null);
    }

    /**
     * Turns a point and radius into dimension and box filters for search(). Example: p=(10.5, 64,
     * -3.2) with radius 8 gives box=2.5,56.0,-11.2,18.5,72.0,4.8, a cube 16 blocks wide on each
     * axis.
     */
    private static int area(class_2168 source, class_243 p, int radius, String id) {
        return search(source, "dimension="
                + source.method_9225().method_27983().method_29177()
                + " box=" + (p.field_1352 - radius) + "," + (p.field_1351 - radius) + "," + (p.field_1350 - radius)
                + "," + (p.field_1352 + radius) + "," + (p.field_1351 + radius) + "," + (p.field_1350 + radius), id);
    }

    /**
     * Local operation: remote defaults to false.
     */
    private static int operation(class_2168 source, String id, String name,
            java.util.concurrent.Callable<String> action, Consumer<String> result) {
        return operation(source, id, name, action, result, false);
    }

    /**
     * Shared runner for export, protect, summaries, save and run. It cancels the current job and
     * replaces the token, so starting any operation also ends a running search; results already
     * stored stay in place.
     */
    private static int operation(class_2168 source, String id, String name,
            java.util.concurrent.Callable<String> action, Consumer<String> result, boolean remote) {
        if (!active(source))
            return 0;
        if (runtime(source) == null) {
            failure(source, id, "unavailable", "Logging is starting or unavailable; use /logbook status");
            return 0;
        }
        Session s = session(source, true);
        try {
            if (s.job != null)
                s.job.cancel(true);
            s.token = UUID.randomUUID().toString();
            s.started = System.currentTimeMillis();
            s.lastActivity = s.started;
            s.nativeSearching = false;
            String token = s.token;
            // The worker re-checks authorization and the captured token before calling the action,
            // so an operation queued before expiry, cancel or stop throws instead of running; the
            // result callback likewise only fires for the still-current token and an active
            // source.
            s.job = runtime(source).operation(() -> {
                if (!s.authorized || !token.equals(s.token))
                    throw new IllegalStateException("Authorization expired or operation cancelled");
                return action.call();
            }, value -> {
                if (active(source) && token.equals(s.token))
                    result.accept(value);
            }, remote);
            // The pending acknowledgement is sent immediately; the final outcome arrives later
            // through the result consumer.
            if (id == null)
                message(source, name + " pending…");
            else
                reply(source, id, "pending", java.util.Map.of("operation", name));
            audit(source, name, "");
            return 1;
        } catch (RejectedExecutionException e) {
            failure(source, id, "busy", "Worker capacity reached; retry later");
            return 0;
        }
    }

    /**
     * Values beginning with "Failed:" are treated as failures: an error line in chat or state
     * "failed" in JSON; anything else is reported as ready.
     */
    private static void operationResult(class_2168 source, String id, String value) {
        if (id == null) {
            if (value.startsWith("Failed:"))
                nativeError(source, value);
            else
                message(source, value);
        } else
            reply(source, id, value.startsWith("Failed:") ? "failed" : "ready",
                    java.util.Map.of("message", value));
    }

    /**
     * Exports every event of the current snapshot, not just the visible page. The list and runtime
     * are captured now so the worker uses this snapshot even if a new search starts.
     */
    private static int export(class_2168 source, String id) {
        Session s = session(source, false);
        if (s == null || s.result == null)
            return missing(source, id);
        List<Evidence> values = s.result.events();
        EvidenceRuntime runtime = runtime(source);
        return operation(source, id, "export", () -> runtime.export(values),
                value -> operationResult(source, id, value));
    }

    /**
     * Protects one event under a case name. The scope comes from the search's source filter (local
     * by default), and any scope other than local runs the operation as remote.
     */
    private static int protect(class_2168 source, int row, String caseId, String id) {
        Session s = session(source, false);
        if (s == null || s.result == null)
            return missing(source, id);
        if (row < 0 || row >= s.result.events().size()) {
            failure(source, id, "invalid_row", "Row outside snapshot");
            return 0;
        }
        Evidence event = s.result.events().get(row);
        String scope = s.parsed.filters().getOrDefault("source", "local");
        EvidenceRuntime runtime = runtime(source);
        return operation(source, id, "protect", () -> runtime.protect(event, caseId, scope),
                value -> operationResult(source, id, value),
                !scope.equals("local"));
    }

    /**
     * Runs a servers listing or an aggregate over the current snapshot. Aggregates need a stored
     * result; servers works with no session at all.
     */
    private static int summary(class_2168 source, String id, String kind, String group, int page) {
        Session s = session(source, false);
        if (kind.equals("aggregate") && (s == null || s.result == null))
            return missing(source, id);
        EvidenceRuntime runtime = runtime(source);
        Query query = s == null ? null : s.parsed;
        List<Evidence> values = s == null || s.result == null ? List.of() : s.result.events();
        boolean partial = s != null && s.result != null && s.result.incomplete();
        AtomicReference<EvidenceRuntime.SummaryResult> prepared = new AtomicReference<>();
        AtomicReference<List<class_2561>> nativeRows = new AtomicReference<>();
        // Short-circuit evaluation matters: for servers with no session, query is null and its
        // filters are never read.
        boolean remote = kind.equals("servers")
                || query.filters().getOrDefault("source", "local").equals("central");
        // The worker computes the summary and, for chat, also builds the row components off the
        // calling thread, leaving only sending for the callback.
        return operation(source, id, kind, () -> {
            EvidenceRuntime.SummaryResult result = kind.equals("servers")
                    ? runtime.servers(page)
                    : runtime.aggregate(query, values, partial, group, page);
            prepared.set(result);
            if (id == null)
                nativeRows.set(result.rows().stream()
                        .map(row -> nativeSummaryRow(kind, group, row)).toList());
            return "ready";
        }, value -> {
            var result = prepared.get();
            // When the worker stored no summary, the returned value is reported like any other
            // operation result.
            if (result == null) {
                operationResult(source, id, value);
                return;
            }
            if (id == null) {
                send(source, line()
                        .method_10852(class_2561.method_43470(kind.equals("servers")
                                ? "Servers" : "Counts by " + group)
                                .method_27692(class_124.field_1075))
                        .method_10852(class_2561.method_43470(" | Page " + result.page() + "/"
                                + result.pages() + (result.incomplete() ? " | PARTIAL" : ""))
                                .method_27692(result.incomplete() ? class_124.field_1054
                                        : class_124.field_1080)));
                message(source, result.message());
            } else
                reply(source, id, result.incomplete() ? "partial" : "ready",
                        java.util.Map.of("kind", kind, "group", group,
                                "page", result.page(), "pages", result.pages(),
                                "message", result.message()));
            if (id == null) {
                for (class_2561 row : nativeRows.get())
                    send(source, row);
                if (result.rows().isEmpty())
                    message(source, "No entries for this scope.");
                // Paging buttons rebuild the command, for example "/logbook aggregate actor_id "
                // followed by the page number; result.page() is 1-based here.
                String command = "/logbook " + kind + (kind.equals("aggregate") ? " " + group : "") + " ";
                class_5250 controls = line();
                if (result.page() > 1)
                    controls.method_10852(button("Previous", command + (result.page() - 1), false,
                            "Request the previous summary page.")).method_27693(" ");
                if (result.page() < result.pages())
                    controls.method_10852(button("Next", command + (result.page() + 1), false,
                            "Request the next summary page.")).method_27693(" ");
                controls.method_10852(button("Help", "/logbook help", false,
                        "Show command workflows."));
                send(source, controls);
            } else
                for (String row : result.rows())
                    send(source, class_2561.method_43470("[logbook/1] {\"v\":1,\"id\":\"" + id
                            + "\",\"state\":\"summary_row\",\"payload\":{\"kind\":\"" + kind
                            + "\",\"row\":" + row + "}}"));
            // The closing line reports how many rows were sent.
            if (id != null)
                reply(source, id, "end", java.util.Map.of(
                        "kind", kind, "rows", result.rows().size()));
        }, remote);
    }

    /**
     * Saves the current filter text, after alias and command-filter rewriting, under the caller's
     * owner key; needs a parsed query but not a finished result.
     */
    private static int save(class_2168 source, String name, String id) {
        Session s = session(source, false);
        if (s == null || s.parsed == null)
            return missing(source, id);
        String owner = owner(source);
        String query = s.query;
        EvidenceRuntime runtime = runtime(source);
        return operation(source, id, "save", () -> runtime.saveSearch(owner, name, query),
                value -> operationResult(source, id, value));
    }

    /**
     * Loads a saved filter string for this owner and, unless it reports failure, searches with it.
     */
    private static int runSaved(class_2168 source, String name, String id) {
        String owner = owner(source);
        EvidenceRuntime runtime = runtime(source);
        return operation(source, id, "run", () -> runtime.loadSearch(owner, name), value -> {
            if (value.startsWith("Failed:"))
                operationResult(source, id, value);
            else {
                Session current = session(source, false);
                // operation() has just set job and started, which would trip search()'s one-second
                // guard; clearing job lets the follow-up search start at once.
                if (current != null)
                    current.job = null;
                // For chat callers the loaded text passes through aliases() and commandFilters()
                // again inside search().
                search(source, value, id);
            }
        });
    }

    /**
     * Only class_3222 sources are recorded, as a "logbook.access" capture at the player's
     * position; context is cut to the first 512 chars.
     */
    private static void audit(class_2168 source, String operation, String context) {
        if (source.method_9228() instanceof class_3222 p)
            CaptureHooks.capture(p, "logbook.access", "observed", p.method_19538(),
                    "logbook:" + operation, 1L, "logbook:audit",
                    java.util.Map.of("context", context.substring(
                            0, Math.min(512, context.length()))));
    }

    /**
     * Only the first space-separated word is checked. Example: "block_destroyed since=2h" becomes
     * "action=block.break since=2h"; input whose first word is not a listed alias is returned
     * unchanged.
     */
    private static String aliases(String s) {
        var aliases = java.util.Map.of(
                "block_destroyed", "block.break",
                "block_placed", "block.place",
                "item_dropped", "item.drop",
                "item_picked_up", "item.pickup",
                "inventory_changed", "inventory.slot_snapshot");
        String[] parts = s.split(" ", 2);
        return aliases.containsKey(parts[0])
                ? "action=" + aliases.get(parts[0]) + (parts.length == 2 ? " " + parts[1] : "")
                : s;
    }

    /**
     * Merges protocol filters key by key: later values replace earlier ones while first-seen order
     * is kept. Example: "since=2h action=block.break" refined with "action=item.drop limit=25"
     * yields "since=2h action=item.drop limit=25".
     */
    private static String refine(String original, String replacement) {
        var terms = new java.util.LinkedHashMap<String, String>();
        for (String input : List.of(original, replacement)) {
            if (input.isBlank())
                continue;
            for (String part : input.split("\\s+")) {
                // Splitting at the first '=' keeps later '=' or ':' characters in the value, so
                // object=minecraft:stone keeps minecraft:stone; a term with no '=' throws.
                String[] pair = part.split("=", 2);
                if (pair.length != 2)
                    throw new IllegalArgumentException("Use key=value");
                terms.put(pair[0], pair[1]);
            }
        }
        return terms.entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue())
                .collect(java.util.stream.Collectors.joining(" "));
    }

    /**
     * Entry point for companion requests carried in chat commands. Rate limiting, version and
     * snapshot checks run before dispatch; all failures become JSON replies under the request id,
     * or "invalid" if parsing never produced one.
     */
    private static int protocol(class_2168 source, String raw) {
        if (!active(source))
            return 0;
        String id = "invalid";
        try {
            Session s = session(source, true);
            long now = System.currentTimeMillis();
            // A fresh one-second window starts when more than 1000 ms passed since the last window
            // began.
            if (now - s.rateWindow > 1000L) {
                s.rateWindow = now;
                s.requests = 0;
            }
            // Requests 1 to 4 in a window proceed; the 5th gets one busy failure, still under id
            // "invalid" because parsing has not happened; the 6th and later are dropped silently
            // until the window resets.
            if (++s.requests > 4) {
                if (s.requests == 5)
                    failure(source, id, "busy",
                            "At most 4 requests per second; retry after one second");
                return 0;
            }
            // Parsing happens after rate limiting, so malformed requests still count toward the
            // limit.
            CompanionRequest request = CompanionRequest.parse(raw);
            id = request.id();
            if (request.version() != 1) {
                reply(source, id, "incompatible", java.util.Map.of("supported", 1));
                return 0;
            }
            // An empty session field skips the check; a non-empty one must equal the current
            // snapshot id with a stored result, otherwise the request is answered as stale.
            if (!request.session().isEmpty()
                    && (s.result == null || !s.snapshot.equals(request.session()))) {
                reply(source, id, "stale", java.util.Map.of("message", "Snapshot changed or expired; search again"));
                return 0;
            }
            // Request numbers are 1-based for pages and rows and are converted with "- 1"; for
            // near and the summary pages they are passed as sent.
            return switch (request.op()) {
                case "hello" -> {
                    // Handshake reply with constant capability values: protocol 1, event schema 2,
                    // the feature names and limits a client may rely on.
                    reply(source, id, "ready", java.util.Map.of(
                            "protocol", 1, "event_schema", 2,
                            "transport", "vanilla-command-chat",
                            "features", java.util.List.of(
                                    "block_action_filter", "local_search", "central_search",
                                    "combined_search", "page", "detail", "teleport_preview",
                                    "teleport", "cancel", "status", "coverage", "refine",
                                    "near", "inspect", "save", "run", "export", "protect",
                                    "servers", "aggregate", "selection", "selection_clear",
                                    "wand", "rewind_preview", "rewind_page", "rewind_apply",
                                    "rewind_status", "rewind_pause", "rewind_resume",
                                    "rewind_cancel"),
                            "max_request_chars", 220,
                            "max_page", 50, "max_snapshot", 200, "session_seconds", 900,
                            "optional", true));
                    yield 1;
                }
                case "servers" -> summary(source, id, "servers", "", request.number());
                case "aggregate" -> summary(source, id, "aggregate", request.name(), request.number());
                case "search" -> search(source, request.query(), id);
                // Protocol refine merges the request's filters onto the current query with
                // refine() and starts a new protocol search.
                case "refine" -> search(source, refine(s.query, request.query()), id);
                case "page" -> page(source, request.number() - 1, id);
                case "detail" -> detail(source, request.number() - 1, id);
                case "teleport_preview" -> teleportPreview(source, request.number() - 1, id);
                case "teleport" -> teleport(source, request.number() - 1,
                        request.plan(), id);
                case "near" -> area(source, source.method_9222(), request.number(), id);
                // Mirrors the inspect command: a player's method_5745 hit location, otherwise the
                // source position, searched with radius 1.
                case "inspect" -> area(source, source.method_9228() instanceof class_3222 p
                        ? p.method_5745(6.0, 0.0f, false).method_17784()
                        : source.method_9222(), 1, id);
                case "export" -> export(source, id);
                case "protect" -> protect(source, request.number() - 1, request.caseId(), id);
                case "save" -> save(source, request.name(), id);
                case "run" -> runSaved(source, request.name(), id);
                case "status" -> {
                    reply(source, id, "ready", java.util.Map.of("message", runtime(source) == null
                            ? "Logging is starting or unavailable. Check the server log, then retry /logbook status." : runtime(source).status()));
                    yield 1;
                }
                case "coverage" -> {
                    reply(source, id, "ready", java.util.Map.of(
                            "observed", java.util.List.copyOf(CaptureHooks.observed),
                            "failures", CaptureHooks.failures.get(),
                            "optional", java.util.Map.copyOf(OptionalIntegrations.coverage),
                            "injections", java.util.Map.copyOf(IntegrationStatus.HOOKS)));
                    yield 1;
                }
                case "cancel" -> cancel(source, id);
                case "wand" -> RewindCommands.wand(source, id);
                case "selection" -> RewindCommands.select(source, request.corner(),
                        request.position(), id);
                case "selection_clear" -> RewindCommands.clear(source, id);
                case "rewind_preview" -> RewindCommands.preview(source, request.query(), id);
                case "rewind_page" -> RewindCommands.page(source, request.plan(),
                        request.number(), id);
                case "rewind_apply" -> RewindCommands.apply(source, request.plan(), id);
                case "rewind_status" -> RewindCommands.status(source, id);
                case "rewind_cancel" -> RewindCommands.control(source, "cancel", id);
                case "rewind_pause" -> RewindCommands.control(source, "pause", id);
                case "rewind_resume" -> RewindCommands.control(source, "resume", id);
                // Unknown operations raise IllegalArgumentException and are reported below as
                // invalid_request.
                default -> throw new IllegalArgumentException("Unknown operation");
            };
        } catch (java.util.concurrent.RejectedExecutionException e) {
            failure(source, id, "busy", "Worker capacity reached; retry later");
            return 0;
        } catch (IllegalArgumentException e) {
            failure(source, id, "invalid_request", String.valueOf(e.getMessage())
                    .substring(0, Math.min(512, String.valueOf(e.getMessage()).length())));
            return 0;
        } catch (RuntimeException e) {
            failure(source, id, "invalid_request",
                    "Malformed request: " + e.getClass().getSimpleName());
            return 0;
        }
    }

    /**
     * Sends one protocol line without snapshot gating, so acknowledgements and errors still go out
     * after a new search. Map.of gives no fixed key order, so field order in the JSON is not
     * guaranteed.
     */
    private static void reply(class_2168 source, String id, String state,
            java.util.Map<String, ?> payload) {
        if (!active(source))
            return;
        send(source, class_2561.method_43470("[logbook/1] " + Journal.JSON
                .toJson(java.util.Map.of("v", 1, "id", id, "state", state, "payload", payload))));
    }

    /**
     * First half of teleporting: validates the row, resolves the target world and stores a
     * TeleportPlan whose landing passed safeLanding(); nobody is moved. Player sources only.
     */
    private static int teleportPreview(class_2168 source, int row, String id) {
        if (!active(source) || !(source.method_9228() instanceof class_3222 player))
            return 0;
        Session s = session(source, false);
        if (s == null || s.result == null)
            return missing(source, id);
        if (row < 0 || row >= s.result.events().size()) {
            failure(source, id, "invalid_row", "Row is outside the current snapshot");
            return 0;
        }
        // The old plan is cleared first so that any failure below leaves no usable plan.
        s.teleportPlan = null;
        Evidence event = s.result.events().get(row);
        TeleportTarget target;
        try {
            // TeleportTarget.from uses this runtime's server and world ids; a refusal becomes
            // unavailable_location.
            target = TeleportTarget.from(event, runtime(source).serverId(),
                    runtime(source).worldId());
        } catch (IllegalArgumentException e) {
            failure(source, id, "unavailable_location", e.getMessage());
            return 0;
        }
        // The world is looked up by the stored dimension string; a null result means that
        // dimension is not present on this server.
        class_3218 world = source.method_9211().method_3847(class_5321.method_29179(
                net.minecraft.class_7924.field_41223,
                class_2960.method_12829(target.dimension())));
        if (world == null) {
            failure(source, id, "unavailable_dimension",
                    "The stored dimension is not installed on this server");
            return 0;
        }
        try {
            // The plan is tied to this snapshot, row and time, and each candidate landing is
            // tested with safeLanding() for this player and world.
            s.teleportPlan = TeleportPlan.preview(target, s.snapshot, row,
                    System.currentTimeMillis(),
                    candidate -> safeLanding(player, world, candidate));
        } catch (IllegalArgumentException e) {
            failure(source, id, "unsafe_destination", e.getMessage());
            return 0;
        }
        TeleportPlan plan = s.teleportPlan;
        TeleportTarget destination = plan.target();
        // Sent through snapshotReply(), so the preview is dropped if the snapshot changes before
        // delivery. The 30 in the reply is a fixed value; actual expiry is whatever the plan's
        // expiresAtMillis() holds, enforced in tick() and teleport().
        snapshotReply(source, s, id, "ready", java.util.Map.of(
                "kind", "teleport_preview", "token", plan.token(),
                "event_id", destination.eventId(), "dimension", destination.dimension(),
                "x", destination.x(), "y", destination.y(), "z", destination.z(),
                "expires_seconds", 30,
                "message", "Review this exact live landing near the stored activity. Preview moved nobody; approval expires in 30 seconds."));
        return 1;
    }

    /** Checks that the player fits at the target on a dry, solid floor in loaded chunks; moves nothing. */
    private static boolean safeLanding(class_3222 player, class_3218 world, TeleportTarget target) {
        // Body size is taken from method_17681 and method_17682 with floors of 0.3 half-width and
        // 1.8 height; anything wider than 4 blocks or taller than 4 is refused. Example: width 0.6
        // gives halfWidth 0.3, a 0.6-wide box.
        double halfWidth = Math.max(0.3D, player.method_17681() / 2.0D);
        double height = Math.max(1.8D, player.method_17682());
        if (halfWidth > 2.0D || height > 4.0D)
            return false;
        class_238 body = new class_238(
                target.x() - halfWidth, target.y(), target.z() - halfWidth,
                target.x() + halfWidth, target.y() + height, target.z() + halfWidth);
        // Feet must be at least one block above method_31607(), the box top no higher than
        // method_31600(), and the box inside method_8621() as tested by method_11966.
        if (target.y() < world.method_31607() + 1 || body.field_1325 > world.method_31600()
                || !world.method_8621().method_11966(body))
            return false;

        // Math.nextDown on the maximum edge keeps a box that ends exactly on a block boundary from
        // reaching the next block. Example: x=10.5 with halfWidth 0.3 spans 10.2 to 10.8, so
        // minX=maxX=10; x=10.0 spans 9.7 to 10.3, giving 9 to 10.
        int minX = (int) Math.floor(body.field_1323);
        int maxX = (int) Math.floor(Math.nextDown(body.field_1320));
        int minZ = (int) Math.floor(body.field_1321);
        int maxZ = (int) Math.floor(Math.nextDown(body.field_1324));
        // Chunk coordinates come from the column range widened by one block on each side; >> 4 is
        // an arithmetic shift, so negative blocks floor correctly, for example (-1 - 1) >> 4 = -1.
        // Every such chunk must pass method_37116.
        for (int cx = (minX - 1) >> 4; cx <= (maxX + 1) >> 4; cx++)
            for (int cz = (minZ - 1) >> 4; cz <= (maxZ + 1) >> 4; cz++)
                if (!world.method_37116(class_1923.method_8331(cx, cz)))
                    return false;

        // Feet must sit within 1e-6 of a whole block height: y=64.0 passes, y=64.5 is refused.
        int feet = (int) Math.floor(target.y());
        if (Math.abs(target.y() - Math.rint(target.y())) > 1.0E-6D)
            return false;
        for (int x = minX; x <= maxX; x++)
            for (int z = minZ; z <= maxZ; z++) {
                // Under every column, the floor block must pass method_26206 on field_11036, have
                // an empty fluid state, and be none of the four listed class_2246 blocks.
                class_2338 support = new class_2338(x, feet - 1, z);
                class_2680 floor = world.method_8320(support);
                if (!floor.method_26206(world, support, class_2350.field_11036)
                        || !floor.method_26227().method_15769()
                        || floor.method_27852(class_2246.field_10092)
                        || floor.method_27852(class_2246.field_10029)
                        || floor.method_27852(class_2246.field_17350)
                        || floor.method_27852(class_2246.field_23860))
                    return false;
                // Every block from the feet up to the body's top must pass method_26215. Example:
                // feet 64 with height 1.8 gives top 65.8, so blocks at y 64 and 65 are tested.
                for (int y = feet; y <= Math.floor(Math.nextDown(body.field_1325)); y++)
                    if (!world.method_8320(new class_2338(x, y, z)).method_26215())
                        return false;
            }
        // A final method_8587 test of the whole box against the world and this player.
        return world.method_8587(player, body);
    }

    /**
     * Second half of teleporting: requires the exact plan token, snapshot, row, event id and time
     * window to match, re-runs all live checks, then moves the player and confirms the move took
     * effect.
     */
    private static int teleport(class_2168 source, int row, String token, String id) {
        if (!active(source) || !(source.method_9228() instanceof class_3222 player))
            return 0;
        Session s = session(source, false);
        if (s == null || s.result == null)
            return missing(source, id);
        if (row < 0 || row >= s.result.events().size()) {
            failure(source, id, "invalid_row", "Row is outside the current snapshot");
            return 0;
        }
        Evidence event = s.result.events().get(row);
        TeleportPlan plan = s.teleportPlan;
        if (plan == null || !plan.matches(token, s.snapshot, row, event.event_id(),
                System.currentTimeMillis())) {
            failure(source, id, "expired_preview",
                    "The destination proposal changed, expired or was already used. Review a new preview explicitly.");
            return 0;
        }
        // The plan is consumed before the remaining checks, so a token is single-use even when a
        // later check fails.
        s.teleportPlan = null;
        try {
            // Re-run only for its exception on the current event; the destination used is the
            // reviewed plan target, not a recomputed one.
            TeleportTarget.from(event, runtime(source).serverId(), runtime(source).worldId());
        } catch (IllegalArgumentException e) {
            failure(source, id, "unavailable_location", e.getMessage());
            return 0;
        }
        TeleportTarget target = plan.target();
        class_3218 world = source.method_9211().method_3847(class_5321.method_29179(
                net.minecraft.class_7924.field_41223,
                class_2960.method_12829(target.dimension())));
        // The world is looked up again and the landing re-tested, since blocks or loaded chunks
        // may have changed since the preview.
        if (world == null || !safeLanding(player, world, target)) {
            failure(source, id, "unsafe_destination",
                    "The reviewed landing is no longer safe or its chunks are no longer loaded. No movement occurred; review a new preview explicitly.");
            return 0;
        }
        // Checked once more just before moving the player.
        if (!active(source))
            return 0;
        player.method_5848();
        player.method_14251(world, target.x(), target.y(), target.z(),
                player.method_36454(), player.method_36455());
        // Coordinates are compared exactly to the target; any difference in world or position is
        // reported as a blocked or redirected move.
        if (player.method_51469() != world || player.method_23317() != target.x()
                || player.method_23318() != target.y() || player.method_23321() != target.z()) {
            // Replies go to the player's own method_5671() source after the move.
            failure(player.method_5671(), id, "unsafe_destination",
                    "Teleport was blocked or redirected by the server. Check your current position before requesting a new preview.");
            return 0;
        }
        // After a confirmed move, method_18799 is given class_243.field_1353 and field_6017 is set
        // to 0.
        player.method_18799(class_243.field_1353);
        player.field_6017 = 0.0f;
        audit(player.method_5671(), "teleport", target.eventId());
        reply(player.method_5671(), id, "ready", java.util.Map.of(
                "event_id", target.eventId(), "dimension", target.dimension(),
                "x", target.x(), "y", target.y(), "z", target.z(),
                "message", "Teleported to the exact reviewed landing near the stored activity. Live safety checks passed again."));
        return 1;
    }

    /**
     * Protocol reply routed through snapshotSend(), so it is dropped if the snapshot or token
     * changes before delivery.
     */
    private static void snapshotReply(class_2168 source, Session session, String id,
            String state, java.util.Map<String, ?> payload) {
        snapshotSend(source, session, class_2561.method_43470("[logbook/1] " + Journal.JSON
                .toJson(java.util.Map.of("v", 1, "id", id, "state", state,
                        "payload", payload))));
    }

    /**
     * Token and snapshot are captured when the message is queued; runtime.message() delivers it
     * only if both are unchanged, a result is still stored and the source is active. A search,
     * cancel or operation in between silently discards lines from the older snapshot.
     */
    private static void snapshotSend(class_2168 source, Session session, class_2561 message) {
        String token = session.token, snapshot = session.snapshot;
        runtime(source).message(() -> {
            if (active(source) && session.token.equals(token)
                    && session.snapshot.equals(snapshot) && session.result != null)
                source.method_45068(message);
        });
    }

    /**
     * code appears only in protocol replies; chat shows just the message.
     */
    private static void failure(class_2168 source, String id, String code, String message) {
        if (id == null)
            nativeError(source, message);
        else
            reply(source, id, "failed", java.util.Map.of("code", code, "message", message));
    }

    private static int missing(class_2168 source) {
        return missing(source, null);
    }

    /**
     * Always returns 0. Chat gets a hint about 15-minute expiry with Search and Nearby buttons;
     * protocol clients get a stale reply.
     */
    private static int missing(class_2168 source, String id) {
        if (id == null) {
            message(source, "No active results. Search results expire after 15 minutes.");
            send(source, line()
                    .method_10852(button("Search", "/logbook search", false,
                            "Search local evidence from the last 24 hours."))
                    .method_27693(" ")
                    .method_10852(button("Nearby", "/logbook near", false,
                            "Search within 8 blocks on each axis.")));
        } else
            reply(source, id, "stale", java.util.Map.of("message", "No active snapshot; search again"));
        return 0;
    }

    /**
     * Plain output without snapshot gating. Without a runtime the message is sent at once;
     * otherwise it is queued through runtime.message() and activity is re-checked at delivery.
     */
    private static void send(class_2168 source, class_2561 message) {
        EvidenceRuntime runtime = runtime(source);
        if (runtime == null) {
            if (active(source))
                source.method_45068(message);
            return;
        }
        runtime.message(() -> {
            if (active(source))
                source.method_45068(message);
        });
    }

    /**
     * Common "[Logbook] " prefix styled field_1062; a new component per call, so callers can
     * append to it.
     */
    private static class_5250 line() {
        return class_2561.method_43470("[Logbook] ").method_27692(class_124.field_1062);
    }

    /**
     * Counting by code points keeps surrogate pairs intact. Example: a 20-code-point name with
     * limit 16 becomes the first 13 code points plus "...", exactly 16. Callers here always pass
     * limits well above 3.
     */
    private static String visible(String value, int limit) {
        String clean = DISPLAY_UNSAFE.matcher(value).replaceAll(" ");
        int count = clean.codePointCount(0, clean.length());
        return count <= limit ? clean
                : clean.substring(0, clean.offsetByCodePoints(0, limit - 3)) + "...";
    }

    /**
     * The chat shows the sanitized, truncated text and the hover shows the full value.
     */
    private static class_5250 shortText(String value, int limit, class_124 color) {
        return class_2561.method_43470(visible(value, limit)).method_27692(color)
                .method_27694(style -> style.method_10949(new class_2568(
                        class_2568.class_5247.field_24342, class_2561.method_43470(value))));
    }

    /**
     * Label is cut to 32 code points; the value gets the caller's limit.
     */
    private static class_5250 field(String name, String value, int limit) {
        return line().method_10852(shortText(name, 32, class_124.field_1080))
                .method_10852(class_2561.method_43470(": ").method_27692(class_124.field_1080))
                .method_10852(shortText(value, limit, class_124.field_1068));
    }

    /**
     * suggest picks class_2558.class_2559.field_11745 when true and field_11750 when false; the
     * hover repeats the command under the hint.
     */
    private static class_5250 button(String label, String command, boolean suggest, String hint) {
        return class_2561.method_43470("[" + label + "]")
                .method_27692(class_124.field_1065)
                .method_27694(style -> style
                        .method_10958(new class_2558(
                                suggest ? class_2558.class_2559.field_11745
                                        : class_2558.class_2559.field_11750,
                                command))
                        .method_10949(new class_2568(class_2568.class_5247.field_24342,
                                class_2561.method_43470(hint + "\n" + command))));
    }

    private static void message(class_2168 source, String msg) {
        send(source, line().method_10852(class_2561.method_43470(msg)
                .method_27692(class_124.field_1080)));
    }

    private static void nativeError(class_2168 source, String message) {
        send(source, line().method_10852(class_2561.method_43470("Error: ")
                .method_27692(class_124.field_1061))
                .method_10852(shortText(message, 150, class_124.field_1061)));
    }

    /**
     * Converts command-style filters against the caller's current position and dimension using
     * CommandFilters. A radius term is refused for sources without a class_3222 entity, since
     * there is no player position to centre it on.
     */
    static String commandFilters(class_2168 source, String input) {
        var parsed = CommandFilters.parse(input, System.currentTimeMillis());
        if (parsed.radius() != null && !(source.method_9228() instanceof class_3222))
            throw new IllegalArgumentException(
                    "Nearby range requires an in-game player; use box= and dimension= from console");
        class_243 p = source.method_9222();
        return CommandFilters.nearby(parsed, p.field_1352, p.field_1351, p.field_1350,
                source.method_9225().method_27983().method_29177().toString());
    }

    /**
     * Completes only the last space-separated word. Example: remaining "since=2h act" gives offset
     * 9 and prefix "act", so entries such as action:block-break and action=block.break are
     * offered; matching is case-sensitive.
     */
    static CompletableFuture<Suggestions> filterSuggestions(SuggestionsBuilder builder) {
        String remaining = builder.getRemaining();
        int offset = remaining.lastIndexOf(' ') + 1;
        SuggestionsBuilder current = builder.createOffset(builder.getStart() + offset);
        String prefix = current.getRemaining();
        List<String> choices = new java.util.ArrayList<>();
        // Colon forms are command-style filters handled by commandFilters(); equals forms are
        // query keys, with Query.KEYS sorted through a TreeSet.
        choices.addAll(List.of("range:8", "range:16", "after:30m", "after:2h", "before:1h",
                "player:", "action:block-break", "action:block-place", "object:minecraft:",
                "time:1d2h"));
        for (String key : new java.util.TreeSet<>(Query.KEYS))
            choices.add(key + "=");
        choices.addAll(List.of("since=30m", "since=2h", "since=7d", "source=local",
                "source=central", "source=combined", "limit=10", "limit=25", "limit=50",
                "action=block.break", "action=block.place", "action=item.pickup",
                "action=item.drop", "action=sable.ship_move", "action=sable.block_change",
                "action=simulated.ship_assemble", "action=aeronautics.block_break",
                "mod=aeronautics", "outcome=completed", "outcome=observed"));
        for (String choice : choices)
            if (choice.startsWith(prefix))
                current.suggest(choice);
        return current.buildFuture();
    }

    /**
     * Merges new command-style filters onto the session's query via CommandFilters.refine and runs
     * a chat search; the merged text passes through aliases() and commandFilters() again inside
     * search().
     */
    private static int nativeRefine(class_2168 source, String filters) {
        Session s = session(source, false);
        if (s == null)
            return missing(source);
        try {
            return search(source, CommandFilters.refine(s.query,
                    commandFilters(source, filters)), null);
        } catch (IllegalArgumentException e) {
            nativeError(source, "Refine not started: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Displays runtime.status() as labelled fields, or an error when logging is unavailable.
     */
    private static int nativeStatus(class_2168 source) {
        send(source, line().method_10852(class_2561.method_43470("Status")
                .method_27692(class_124.field_1075)));
        EvidenceRuntime runtime = runtime(source);
        if (runtime == null) {
            nativeError(source, "Logging is starting or unavailable. Check the server log, then retry /logbook status.");
            return 0;
        }
        var parts = new java.util.LinkedHashMap<String, String>();
        // The lookahead splits only before the known counter keys, so values containing spaces
        // stay whole. Example: "Local=ok captured=5 sync=off" splits into "Local=ok", "captured=5"
        // and "sync=off".
        for (String part : runtime.status().split(
                " (?=(?:captured|durable|queued|lost|segments|quarantined|sync|queries|replies_dropped)=)")) {
            int equals = part.indexOf('=');
            // Parts without '=' or starting with it are skipped; the text after the first '=' is
            // the value.
            if (equals > 0)
                parts.put(part.substring(0, equals), part.substring(equals + 1));
        }
        send(source, field("Local storage", parts.getOrDefault("Local", "unknown"), 100));
        send(source, field("Central upload", parts.getOrDefault("sync", "unknown"), 100));
        send(source, field("Events", "captured=" + parts.get("captured")
                + " | durable=" + parts.get("durable")
                + " | queued=" + parts.get("queued")
                + " | lost=" + parts.get("lost"), 100));
        send(source, field("Storage / replies",
                "segments=" + parts.get("segments")
                        + " | quarantined=" + parts.get("quarantined")
                        + " | queries=" + parts.get("queries")
                        + " | replies_dropped=" + parts.get("replies_dropped"), 110));
        message(source, "Central upload is optional. Local storage health and evidence gaps are reported separately.");
        send(source, line()
                .method_10852(button("Refresh", "/logbook status", false,
                        "Read current counters.")).method_27693(" ")
                .method_10852(button("Coverage", "/logbook coverage", false,
                        "See capture hooks and their limitations.")));
        return 1;
    }

    /**
     * Reports observed capture hooks, failure count, optional integrations and injection checks,
     * each sorted by key through TreeSet or TreeMap.
     */
    private static int nativeCoverage(class_2168 source) {
        send(source, line()
                .method_10852(class_2561.method_43470("Coverage")
                        .method_27692(class_124.field_1075))
                .method_10852(class_2561.method_43470(" | observed hooks=" + CaptureHooks.observed.size()
                        + " | capture failures=" + CaptureHooks.failures.get())
                        .method_27692(class_124.field_1080)));
        send(source, field("Observed this run",
                CaptureHooks.observed.isEmpty() ? "None yet"
                        : String.join(", ", new java.util.TreeSet<>(CaptureHooks.observed)), 110));
        for (var entry : new java.util.TreeMap<>(OptionalIntegrations.coverage).entrySet())
            send(source, field("API " + entry.getKey(), entry.getValue(), 95));
        var hooks = new java.util.TreeMap<>(IntegrationStatus.HOOKS);
        // Counts hooks whose status starts with "unavailable:".
        long absent = hooks.values().stream().filter(v -> v.startsWith("unavailable:")).count();
        message(source, "Injection checks: " + hooks.size()
                + " | unavailable=" + absent + ". Hover each entry for full names and status.");
        for (var entry : hooks.entrySet()) {
            send(source, line()
                    .method_10852(shortText(entry.getKey(), 38, class_124.field_1068))
                    .method_10852(class_2561.method_43470(": ").method_27692(class_124.field_1080))
                    .method_10852(shortText(entry.getValue(), 76,
                            entry.getValue().startsWith("degraded:")
                                    || entry.getValue().toLowerCase(java.util.Locale.ROOT).startsWith("disabled:")
                                    ? class_124.field_1054 : class_124.field_1080)));
        }
        message(source, "Unavailable can mean a mod is absent. Injection alone does not prove every action is captured.");
        message(source, "Container slot observations do not prove a transfer. Dedicated integrations cover only their documented actions.");
        return 1;
    }

    /**
     * Turns one summary row's JSON into a chat line. Aggregate rows show value and event_count;
     * server rows lead with server_id followed by every other primitive field in JSON order. Any
     * parsing failure yields a fallback line instead of an exception.
     */
    private static class_2561 nativeSummaryRow(String kind, String group, String encoded) {
        try {
            JsonObject row = JsonParser.parseString(encoded).getAsJsonObject();
            if (kind.equals("aggregate")) {
                String value = jsonValue(row, "value");
                // For the time group a numeric value is read as epoch millis and shown as an
                // instant; a non-numeric value stays as it is.
                if (group.equals("time"))
                    try {
                        value = java.time.Instant.ofEpochMilli(Long.parseLong(value)).toString();
                    } catch (NumberFormatException ignored) {
                    }
                return line()
                        .method_10852(shortText(value.isEmpty() ? "(empty)" : value, 76, class_124.field_1068))
                        .method_10852(class_2561.method_43470(" | " + jsonValue(row, "event_count") + " events")
                                .method_27692(class_124.field_1075));
            }
            class_5250 text = line().method_10852(
                    shortText(jsonValue(row, "server_id"), 48, class_124.field_1068));
            for (var entry : row.entrySet())
                if (!entry.getKey().equals("server_id") && entry.getValue().isJsonPrimitive())
                    text.method_10852(class_2561.method_43470(" | " + visible(entry.getKey(), 24) + "=")
                            .method_27692(class_124.field_1080))
                            .method_10852(shortText(entry.getValue().getAsString(), 48, class_124.field_1080));
            return text;
        } catch (RuntimeException e) {
            return line().method_10852(class_2561.method_43470(
                            "Entry could not be displayed. Retry the summary or check the server log.")
                    .method_27692(class_124.field_1054));
        }
    }

    /**
     * Missing or non-primitive fields read as "unknown".
     */
    private static String jsonValue(JsonObject row, String key) {
        var value = row.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "unknown";
    }

    /**
     * Prints a fixed command guide with clickable examples; it reads no session state.
     */
    private static int help(class_2168 source) {
        send(source, line()
                .method_10852(class_2561.method_43470("Command guide")
                        .method_27692(class_124.field_1075))
                .method_10852(class_2561.method_43470(" | Server-only | Operator level 4")
                        .method_27692(class_124.field_1080)));
        message(source, "Bracketed controls can be clicked. Hover for details. Suggested commands stay in chat until you send them.");
        send(source, field("Quick search",
                "/lb search range:8 after:2h player:Alex action:block-break", 110));
        message(source, "Use range/radius/r for a nearby cube in this dimension. Filters accept : or =; p, a, o, t are shortcuts.");
        message(source, "Ledger source:Alex means player; source=local still selects storage. world: means dimension; world= means stored world ID.");
        send(source, field("1. Investigate",
                "/logbook search [filters] | near [radius] | inspect | timeline <name/UUID>", 110));
        send(source, line()
                .method_10852(button("Search nearby", "/logbook near", false,
                        "Search the last 24 hours, within 8 blocks on each axis."))
                .method_27693(" ")
                .method_10852(button("Search example", "/logbook search since=2h action=block.break", true,
                        "Edit these filters, then send the command.")));
        send(source, field("2. Review",
                "Click a result | page <n> | detail <row> | refine <filters>", 110));
        send(source, field("3. Keep evidence",
                "save <name> | run <name> | protect <row> <case> | export", 110));
        message(source, "Rows refer to your current search. Default: local, last 24h, 10/page. "
                + "Snapshots hold up to 200 events and expire after 15 minutes.");
        message(source, "Large local searches continue in small batches. Progress appears above the hotbar; /logbook cancel stops the search.");
        message(source, "Local native searches hide position samples and staff access by default. Use action=player.state or action=logbook.access to search those records.");
        send(source, field("4. Rewind an area",
                "wand | select first/second | rewind preview since=2h | rewind page <n>", 110));
        send(source, field("Quick rollback preview",
                "/lb rollback range:8 after:2h player:Alex (preview only)", 110));
        message(source, "Review the preview before rewind apply <plan>. It reverses logged actions, including blocks changed since. Work is spread across ticks.");
        send(source, line()
                .method_10852(button("Selection wand", "/logbook wand", true,
                        "Toggle selection mode. Left-click first corner, right-click second."))
                .method_27693(" ")
                .method_10852(button("Rewind status", "/logbook rewind", false,
                        "Review selection, preview and job progress.")));
        send(source, field("Job controls",
                "rewind pause | rewind resume | rewind cancel (completed changes remain)", 110));
        message(source, "/logbook cancel cancels an investigation. Use /logbook rewind cancel for a world restoration job.");
        send(source, field("Filters",
                "since, after, before, player, action, outcome, mod, object, dimension, world, box, limit, "
                        + "source, servers, cluster", 140));
        message(source, "Use key=value, separated by spaces. Times use UTC: since=30m/2h/7d or after/before ISO-8601. Start inclusive, end exclusive.");
        send(source, field("Sources / summaries",
                "source=local|central|combined | servers [page] | aggregate <group> [page]", 110));
        send(source, line()
                .method_10852(button("Status", "/logbook status", false,
                        "Check local storage and optional central upload.")).method_27693(" ")
                .method_10852(button("Coverage", "/logbook coverage", false,
                        "Check integration status and capture limitations.")));
        return 1;
    }

    /**
     * Called per server tick. It recomputes authorization for each session: a running job of an
     * active source keeps it alive, and 900000 ms idle or an inactive source cancels its job and
     * ends native progress. Sessions are not removed here; session() removes them on its next
     * sweep.
     */
    public static void tick(net.minecraft.server.MinecraftServer server) {
        var sessions = SESSIONS.get(server);
        if (sessions == null)
            return;
        for (var s : sessions.values()) {
            long now = System.currentTimeMillis();
            boolean current = active(s.source);
            if (current && s.job != null && !s.job.isDone())
                s.lastActivity = now;
            s.authorized = current && now - s.lastActivity < 900000L;
            if (!s.authorized) {
                if (s.job != null)
                    s.job.cancel(true);
                s.nativeSearching = false;
            }
            // && binds tighter than ||: the plan is cleared when the session is unauthorized, or
            // when a plan exists and its expiry time has passed.
            if (!s.authorized || s.teleportPlan != null && now >= s.teleportPlan.expiresAtMillis())
                s.teleportPlan = null;
        }
    }

    /**
     * Removes the server's sessions and deauthorizes each one before cancelling its job, so an
     * operation already queued fails its authorization check instead of running.
     */
    public static void stop(net.minecraft.server.MinecraftServer server) {
        var sessions = SESSIONS.remove(server);
        if (sessions == null)
            return;
        for (Session s : sessions.values()) {
            s.authorized = false;
            s.nativeSearching = false;
            if (s.job != null)
                s.job.cancel(true);
        }
    }
}
