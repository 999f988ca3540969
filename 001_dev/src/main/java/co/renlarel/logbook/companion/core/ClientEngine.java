/*
 * Keeps the client side of a line-based command protocol. It sends checked commands through a
 * Transport and rebuilds the server's replies from chat lines that carry a fixed prefix. Incoming
 * text is taken on the caller's thread into a bounded raw queue and decoded on a daemon thread.
 * tick() drains the decoded frames in small batches and routes each one by request id to handlers
 * that assemble search pages, summaries, rewind preview pages and teleport previews into shared
 * view state. A generation counter raised on every reset makes frames and requests from an earlier
 * connection get dropped. state() and uiState() rebuild their cached views only after something
 * has set the dirty flag.
 */
package co.renlarel.logbook.companion.core;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

/**
 * After close(), incoming text is ignored and the decoder thread ends. close() also runs
 * disconnect(), so the request table and view state are left empty.
 */
public final class ClientEngine implements AutoCloseable {
    /**
     * receiveSystemText claims only text that starts with this marker. The marker is cut off
     * before queueing, but its bytes still count toward the frame budget.
     */
    public static final String PREFIX = "[logbook/1] ";
    /**
     * Applies to the whole received line, marker included. The cheap UTF-16 length test runs
     * first, then the exact UTF-8 byte count; a line over either limit is dropped and flags an
     * overload.
     */
    public static final int MAX_FRAME_BYTES = 16 * 1024;
    /**
     * This frame count and the byte budget below cover a line from the moment it is received until
     * tick() takes its decoded frame, so slow ticks push back on the receive side.
     */
    public static final int MAX_QUEUED_FRAMES = 64;
    public static final int MAX_QUEUED_BYTES = 1 << 20;
    /**
     * Cap on the retained bytes of a merged search snapshot. finishPage applies it together with a
     * 200-row cap before it replaces the snapshot.
     */
    public static final int MAX_SNAPSHOT_BYTES = 4 * 1024 * 1024;
    /**
     * Per-assembly cap for one event page or summary. It is also the cap on the total retained
     * bytes of every accepted rewind step.
     */
    public static final int MAX_PREVIEW_BYTES = 1024 * 1024 * 4;
    /**
     * How long a ready rewind plan stays open for review after it first arrives: 105 000 ms. At
     * the end, tick() clears reviewedPlan and canApply turns false.
     */
    private static final long PLAN_REVIEW_MILLIS = 105_000L;
    /**
     * Searches share a one-second spacing through lastSearch. Their page headers may start a new
     * snapshot session, and after a 25 s timeout they stay registered to await a late replacement.
     */
    private static final Set<String> SEARCH = Set.of("search", "refine", "run", "near", "inspect");
    /**
     * Only one of these is tracked as active through activeAsync. Starting another drops every
     * outstanding one, searches included.
     */
    private static final Set<String> ASYNC = Set.of("search", "refine", "run", "near", "inspect", "save", "export", "protect", "servers", "aggregate");
    /**
     * Only one of these may be in flight. invalidateAssemblies removes all of them, because their
     * partly built pages cannot be trusted afterwards.
     */
    private static final Set<String> PAGE = Set.of("page", "detail", "rewind_page");
    /**
     * Long-running rewind jobs tracked through activeRewind. tick() does not time them out at 25
     * s; they end on a terminal phase, an invalidation or a reset.
     */
    private static final Set<String> REWIND_JOB = Set.of("rewind_preview", "rewind_apply");
    /**
     * Phases that end a rewind job. handleRewind then drops the review state and forgets the
     * active job.
     */
    private static final Set<String> TERMINAL_PHASES = Set.of("failed", "cancelled", "complete");

    /**
     * If sendCommand throws a RuntimeException, request() treats the send as failed. It
     * unregisters the request but does not retry.
     */
    public interface Transport {
        void sendCommand(String command);
    }

    /**
     * The generation is captured when the line is received, so the decoder and tick() can drop the
     * frame if a reset happens in between. bytes is what tick() gives back to the queue budget.
     */
    private record Raw(long generation, String text, int bytes) {}

    /**
     * One outstanding request, kept in the requests table until a reply completes it, a timeout
     * removes it or an invalidation drops it. At most one of page, summary or rewind is being
     * assembled for it at a time.
     */
    private static final class Request {
        final String id;
        final String op;
        final String session;
        final String plan;
        final long started;
        final long generation;
        final Map<String, ?> fields;
        /**
         * Time of the last frame matched to this request, starting at send time. tick() measures
         * the 5 s warning and the 25 s timeout from it, so a request that keeps receiving frames
         * never times out.
         */
        long lastFrame;
        /**
         * handle() clears this on every frame, so a request that stalls again after some progress
         * is warned about again.
         */
        boolean warned;
        /**
         * Set only for a search that passed 25 s while still pending. The request stays registered
         * so a late replacement page can still be taken, and the timeout message is shown once.
         */
        boolean timedOut;
        /**
         * Counts page headers started for a search. A combined-source search may publish a partial
         * page and then its replacement; finishPage keeps the request open only after the first.
         */
        int publications;
        PageAssembly page;
        SummaryAssembly summary;
        RewindAssembly rewind;
        /**
         * Event id, dimension and coordinates of the chosen snapshot row, copied at send time. A
         * preview reply must match them, within 2.0 on each axis.
         */
        Map<String, Object> teleportEvent = Map.of();
        /**
         * The preview this teleport was sent for. The reply must equal its event id and dimension
         * and its exact coordinates, or the outcome is reported as unknown.
         */
        Map<String, Object> teleportDestination = Map.of();

        Request(String id, String op, Map<String, ?> fields, long now, long generation) {
            this.id = id;
            this.op = op;
            // Map.copyOf throws on null keys or values, so every field value must be non-null by
            // the time a request is built.
            this.fields = Map.copyOf(fields);
            this.session = Models.string(fields, "session");
            this.plan = Models.string(fields, "plan");
            this.started = now;
            this.lastFrame = now;
            this.generation = generation;
        }
    }

    /**
     * Event rows for one page, keyed by global row number. ids makes sure a repeated event id is
     * not kept twice within the page.
     */
    private static final class PageAssembly {
        final Map<String, Object> header;
        final String session;
        final String responseState;
        final TreeMap<Integer, Models.EvidenceEvent> rows = new TreeMap<>();
        final HashSet<String> ids = new HashSet<>();
        int bytes;

        PageAssembly(Map<String, Object> header, String state) {
            this.header = header;
            this.session = Models.string(header, "session");
            this.responseState = state;
        }
    }

    /**
     * Summary rows in arrival order. At the end marker their count is compared with the declared
     * row count.
     */
    private static final class SummaryAssembly {
        final Map<String, Object> header;
        final String session;
        final String state;
        final ArrayList<Map<String, Object>> rows = new ArrayList<>();
        int bytes;

        SummaryAssembly(Map<String, Object> header, String session, String state) {
            this.header = header;
            this.session = session;
            this.state = state;
        }
    }

    /**
     * The plan token and page number that incoming rewind steps must match. Rows are keyed by
     * global step row.
     */
    private static final class RewindAssembly {
        final String plan;
        final int page;
        final TreeMap<Integer, Map<String, Object>> rows = new TreeMap<>();
        int bytes;

        RewindAssembly(String plan, int page) {
            this.plan = plan;
            this.page = page;
        }
    }

    private final Transport transport;
    private final LongSupplier clock;
    /**
     * Guards the two queues, the reservation counters and every change to generation, so the
     * receive thread, the decoder and tick() see a reset consistently.
     */
    private final Object decodeLock = new Object();
    private final ArrayDeque<Raw> rawQueue = new ArrayDeque<>();
    private final ArrayDeque<FrameDecoder.Frame> decodedQueue = new ArrayDeque<>();
    /**
     * Set from the receive thread when a line is dropped for size or budget. tick() clears it and
     * invalidates every assembly in progress, because a dropped line may belong to any of them.
     */
    private final AtomicBoolean overloaded = new AtomicBoolean();
    private final Thread decoder;
    /**
     * Volatile because the decoder and receive threads read these without holding the lock.
     * generation is still written only under decodeLock.
     */
    private volatile boolean closed;
    private volatile long generation;
    /**
     * Both counters are raised on receipt and lowered in tick(), but only for frames of the
     * current generation; resetConnection zeroes them instead of counting down frames it discards.
     */
    private int reservedFrames;
    private int reservedBytes;
    /**
     * Outstanding requests by id in send order. This table and the fields below it are used
     * without locking, apart from the read in diagnostics().
     */
    private final LinkedHashMap<String, Request> requests = new LinkedHashMap<>();
    /**
     * Send times within the last second. request() allows at most two sends in any 1 000 ms window
     * and at least 500 ms between sends.
     */
    private final ArrayDeque<Long> sentTimes = new ArrayDeque<>();
    private long sequence;
    /**
     * Starting 10 s in the past lets the first request pass at once: at now = 0 the search spacing
     * gives -10 000 + 1 000 - 0 = -9 000, so no wait.
     */
    private long lastSearch = -10_000L;
    private long lastSend = -10_000L;
    private long backoffUntil;
    private long lastRewindStatus = -10_000L;
    private String identity = "";
    private String currentDimension = "";
    private String currentSession = "";
    private String activeAsync = "";
    private String activeRewind = "";
    private Models.Availability availability = Models.Availability.DISCONNECTED;
    private Set<String> features = Set.of();
    /**
     * Longest request the codec accepts. A successful hello sets it from max_request_chars, kept
     * within 1 to 220.
     */
    private int requestLimit = 220;
    private String message = "Connect to a server to use Logbook Companion.";
    private String status = "";
    private String investigationState = "idle";
    private String investigationMessage = "";
    private String investigationTransportMessage = "";
    private String detailTransportMessage = "";
    private String operationMessage = "";
    private String operationState = "idle";
    private boolean pending;
    private boolean oldRows;
    private boolean incomplete;
    private boolean dirty = true;
    private Models.Snapshot snapshot;
    private Models.EvidenceEvent detail;
    private Map<String, Object> coverage = Map.of();
    private Map<String, Object> summary = Map.of();
    private Map<String, Object> rewind = Map.of();
    private Map<String, Object> teleport = Map.of();
    private Map<String, Object> teleportPreview = Map.of();
    private String teleportToken = "";
    private String teleportSession = "";
    private int teleportRow;
    private long teleportExpiresAt;
    /**
     * Accepted rewind steps from every reviewed page, keyed by global row. Capped at 2048 entries
     * and MAX_PREVIEW_BYTES in total, tracked through stepBytes.
     */
    private final TreeMap<Integer, Map<String, Object>> steps = new TreeMap<>();
    private final HashSet<Integer> reviewedPages = new HashSet<>();
    /**
     * Pages that were requested but have not arrived complete. canApply needs this set to be
     * empty.
     */
    private final HashSet<Integer> incompleteRewindPages = new HashSet<>();
    private String rewindMessage = "";
    /**
     * readyPlan is the current preview token, and reviewedPlan is set to it once a page of it is
     * fully received. submittedPlan is the token already sent for apply, and invalidatedPlan is a
     * ready token dropped by clearReview, so late ready replies for it are ignored.
     */
    private String readyPlan = "";
    private String reviewedPlan = "";
    private String submittedPlan = "";
    private String invalidatedPlan = "";
    private String rewindQuery = "";
    private long planExpiresAtMillis;
    private int stepBytes;
    /**
     * Cached outputs of refresh(), rebuilt only when dirty is set. viewSnapshot is the identity of
     * the snapshot last turned into eventView, so the rows are rebuilt only when the snapshot
     * object changes.
     */
    private Models.ViewState cachedState;
    private Map<String, Object> cachedUi;
    private Models.Snapshot viewSnapshot;
    private List<Map<String, Object>> eventView = List.of();
    private List<Map<String, Object>> stepView = List.of();
    private Map<String, Object> snapshotView = Map.of();

    public ClientEngine(Transport transport) {
        this(transport, System::currentTimeMillis);
    }

    /**
     * The decoder thread starts here and is a daemon, so it does not keep the JVM alive; close()
     * stops it. The clock supplies every timestamp used for rate limits, timeouts and expiry.
     */
    public ClientEngine(Transport transport, LongSupplier clock) {
        this.transport = Objects.requireNonNull(transport);
        this.clock = Objects.requireNonNull(clock);
        decoder = new Thread(this::decodeLoop, "Logbook Companion decoder");
        decoder.setDaemon(true);
        decoder.start();
    }

    public long connectionGeneration() {
        return generation;
    }

    /**
     * Companion features stay unavailable until a hello reply is accepted, because the reset has
     * emptied the feature set.
     */
    public void connect(String serverIdentity) {
        resetConnection();
        identity = Objects.requireNonNullElse(serverIdentity, "");
        availability = Models.Availability.UNAVAILABLE;
        message = "Companion unavailable until you check this server. Ordinary play is unchanged.";
        dirty = true;
    }

    public void disconnect() {
        resetConnection();
        identity = "";
        availability = Models.Availability.DISCONNECTED;
        message = "Disconnected. Connection evidence and review tokens cleared.";
        dirty = true;
    }

    public void permissionRevoked() {
        resetConnection();
        availability = Models.Availability.UNAVAILABLE;
        message = "Unavailable or unauthorized. Review tokens and evidence cleared; check permission before retrying.";
        dirty = true;
    }

    /**
     * Raising the generation under the lock makes receiveSystemText's second check and
     * decodeLoop's final check drop any line received before the reset. The rest of the state is
     * cleared outside the lock because only the owner thread uses it.
     */
    private void resetConnection() {
        synchronized (decodeLock) {
            generation += 1L;
            rawQueue.clear();
            decodedQueue.clear();
            reservedBytes = 0;
            reservedFrames = 0;
            overloaded.set(false);
        }
        requests.clear();
        sentTimes.clear();
        features = Set.of();
        currentSession = "";
        currentDimension = "";
        activeRewind = "";
        activeAsync = "";
        snapshot = null;
        viewSnapshot = null;
        eventView = stepView = List.of();
        snapshotView = Map.of();
        detail = null;
        teleport = rewind = summary = coverage = Map.of();
        clearTeleportPreview();
        steps.clear();
        reviewedPages.clear();
        stepBytes = 0;
        rewindMessage = "";
        rewindQuery = "";
        invalidatedPlan = "";
        submittedPlan = "";
        reviewedPlan = "";
        readyPlan = "";
        incompleteRewindPages.clear();
        planExpiresAtMillis = 0L;
        incomplete = false;
        oldRows = false;
        pending = false;
        status = "";
        investigationState = "idle";
        operationMessage = "";
        detailTransportMessage = "";
        investigationTransportMessage = "";
        investigationMessage = "";
        operationState = "idle";
        lastRewindStatus = -10_000L;
        lastSend = -10_000L;
        lastSearch = -10_000L;
        backoffUntil = 0L;
        requestLimit = 220;
        dirty = true;
    }

    /**
     * A repeated call with the same dimension does nothing. Any dimension change drops the
     * teleport preview, since its coordinates belonged to the old world.
     */
    public void dimensionChanged(String dimension) {
        if (Objects.equals(currentDimension, dimension)) {
            return;
        }
        String prior = currentDimension;
        currentDimension = Objects.requireNonNullElse(dimension, "");
        clearTeleportPreview();
        requests.values().removeIf(r -> r.op.equals("teleport_preview"));
        // The first dimension reported after connecting, with no rewind state yet, needs no
        // invalidation.
        if (prior.isEmpty() && rewind.isEmpty()) {
            return;
        }
        // While a job is restoring, its plan and phase are kept so the user can still ask for
        // status. Otherwise the plan is cleared and the phase forced to failed, which needs a new
        // preview.
        boolean restoring = Set.of("persisting", "running", "waiting_storage", "paused").contains(Models.string(rewind, "phase"));
        Map<String, Object> next = new LinkedHashMap<>(rewind);
        next.remove("first");
        next.remove("second");
        next.put("selectionConfirmed", false);
        next.put("message", restoring
                ? "Dimension changed. Request status; restoration may be paused. Already applied changes remain."
                : "Dimension changed. Confirm server selection and request a fresh preview.");
        invalidateRewindRequests();
        if (!restoring) {
            next.put("plan", "");
            next.put("phase", "failed");
        }
        rewind = Models.immutableMap(next);
        clearReview();
        dirty = true;
    }

    /**
     * Remembering a dropped ready plan as invalidatedPlan stops handleRewind from reviving it if a
     * late ready reply for that same plan arrives.
     */
    private void clearReview() {
        if (!readyPlan.isEmpty()) {
            invalidatedPlan = readyPlan;
        }
        reviewedPlan = "";
        readyPlan = "";
        planExpiresAtMillis = 0L;
        steps.clear();
        stepView = List.of();
        reviewedPages.clear();
        incompleteRewindPages.clear();
        rewindMessage = "";
        stepBytes = 0;
    }

    /**
     * A plain search counts as supported when any of the three search features is advertised.
     * featureForRequest then checks the one feature that matches the query's source.
     */
    public boolean feature(String op) {
        if (availability != Models.Availability.READY) {
            return false;
        }
        if (op.equals("search")) {
            return features.contains("local_search") || features.contains("central_search") || features.contains("combined_search");
        }
        return features.contains(op);
    }

    /**
     * Uses the id the next send would get without using up the sequence, so checking a command has
     * no side effects on ids.
     */
    public Models.Validation validate(String op, Map<String, ?> fields) {
        return RequestCodec.validate(nextId(), op, fields, requestLimit, clock.getAsLong());
    }

    /**
     * Base-36 of sequence + 1: with sequence at 35 the id is "r10". request() raises sequence only
     * after every check has passed.
     */
    private String nextId() {
        return "r" + Long.toUnsignedString(sequence + 1L, 36);
    }

    public Models.Submission hello() {
        return request("hello", Map.of());
    }

    public Models.Submission search(String query) {
        return request("search", Map.of("query", query));
    }

    /**
     * Session-scoped actions carry currentSession. request() rejects them unless a snapshot of
     * that same session is loaded.
     */
    public Models.Submission page(int page) {
        return request("page", Map.of("session", currentSession, "page", page));
    }

    public Models.Submission detail(int row) {
        return request("detail", Map.of("session", currentSession, "row", row));
    }

    public Models.Submission teleportPreview(int row) {
        return request("teleport_preview", Map.of("session", currentSession, "row", row));
    }

    /**
     * Carries the token from the last valid preview. request() rejects the send unless the token,
     * session and row all match that preview and it has not expired.
     */
    public Models.Submission teleport(int row) {
        return request("teleport", Map.of("session", currentSession, "row", row, "token", teleportToken));
    }

    public Models.Submission cancel() {
        return request("cancel", Map.of());
    }

    public Models.Submission rewindPreview(String query) {
        return request("rewind_preview", Map.of("query", query));
    }

    /**
     * Always asks for a page of the current readyPlan; an empty readyPlan is rejected in
     * request().
     */
    public Models.Submission rewindPage(int page) {
        return request("rewind_page", Map.of("plan", readyPlan, "page", page));
    }

    /**
     * The caller passes the plan it reviewed. request() sends it only if it equals reviewedPlan
     * and canApply holds, so a stale token shown on screen cannot be applied.
     */
    public Models.Submission applyReviewedPlan(String exactPlan) {
        return request("rewind_apply", Map.of("plan", exactPlan));
    }

    /**
     * The checks run in a fixed order: codec validity, connection, advertised feature, duplicates,
     * session and snapshot, per-action tokens, concurrency, then rate limits. Every rejection
     * overwrites message and returns an empty id, and only the rate-limit rejection carries a
     * retry delay in milliseconds.
     */
    public Models.Submission request(String op, Map<String, ?> fields) {
        long now = clock.getAsLong();
        Models.Validation validation = validate(op, fields);
        if (!validation.valid()) {
            return rejected(String.join(" ", validation.errors().values()), validation.utf16Length(), 0L);
        }
        if (availability == Models.Availability.DISCONNECTED) {
            return rejected("Connect to a server first.", validation.utf16Length(), 0L);
        }
        // hello is let through regardless of availability, because it is the request that makes
        // the server READY.
        if (!op.equals("hello") && !featureForRequest(op, fields)) {
            return rejected(availability != Models.Availability.READY ? "Companion unavailable or unauthorized. Check the server connection first." : "This server does not advertise " + op + " for this scope.", validation.utf16Length(), 0L);
        }
        if (op.equals("hello") && requests.values().stream().anyMatch(r -> r.op.equals("hello"))) {
            return rejected("Server check already pending.", validation.utf16Length(), 0L);
        }
        String session = Models.string(fields, "session");
        // A session-bearing action needs the session to match both currentSession and the loaded
        // snapshot, so an action aimed at rows that were already replaced is refused.
        if (fields.containsKey("session") && (session.isEmpty() || !session.equals(currentSession) || snapshot == null || !snapshot.session().equals(currentSession))) {
            return rejected("The snapshot changed or is incomplete. Wait for a complete page before using this action.", validation.utf16Length(), 0L);
        }
        // The row must already be loaded in the snapshot. The teleport code below depends on this
        // when it reads that row's fields.
        if (Set.of("detail", "teleport", "teleport_preview").contains(op) && snapshot != null && !snapshot.records().containsKey(((Number) fields.get("row")).intValue())) {
            return rejected("Load this snapshot row before using this context action.", validation.utf16Length(), 0L);
        }
        // Any pending teleport blocks both another teleport and a new preview, until its outcome
        // is known or times out.
        if (op.startsWith("teleport") && requests.values().stream().anyMatch(r -> r.op.equals("teleport"))) {
            return rejected("A teleport result is pending. Check your current location before requesting another destination.", validation.utf16Length(), 0L);
        }
        if (op.equals("teleport") && (!Models.string(fields, "token").equals(teleportToken) || teleportToken.isEmpty() || now >= teleportExpiresAt || !session.equals(teleportSession) || ((Number) fields.get("row")).intValue() != teleportRow)) {
            return rejected("Teleport requires the exact current unexpired destination preview. Review a new preview explicitly.", validation.utf16Length(), 0L);
        }
        if (op.equals("rewind_apply") && (!canApply(now) || !Models.string(fields, "plan").equals(reviewedPlan))) {
            return rejected("Apply requires the exact reviewed, unexpired ready plan. Load its preview page or request a fresh preview.", validation.utf16Length(), 0L);
        }
        if (op.equals("rewind_page") && (!Models.string(fields, "plan").equals(readyPlan) || readyPlan.isEmpty())) {
            return rejected("This preview token is no longer current. Request a fresh preview.", validation.utf16Length(), 0L);
        }
        // A restoring job's selection and scope stay fixed. Only cancel, pause, resume or status
        // may be sent while it runs.
        if (Set.of("selection", "selection_clear", "wand", "rewind_preview").contains(op) && Set.of("persisting", "running", "waiting_storage", "paused").contains(Models.string(rewind, "phase"))) {
            return rejected("Cancel the current rewind before changing its selection or historical scope. Already applied changes remain.", validation.utf16Length(), 0L);
        }
        if (PAGE.contains(op) && requests.values().stream().anyMatch(r -> PAGE.contains(r.op))) {
            return rejected("A page or detail is already loading. Wait or retry after it is marked incomplete.", validation.utf16Length(), 0L);
        }
        // Requests outside the async, page and rewind-job groups count as status or control, and
        // at most two of them may be outstanding.
        if (!ASYNC.contains(op) && !PAGE.contains(op) && !REWIND_JOB.contains(op) && requests.values().stream().filter(r -> !ASYNC.contains(r.op) && !PAGE.contains(r.op) && !REWIND_JOB.contains(r.op)).count() >= 2L) {
            return rejected("Two status/control requests are pending. Wait for a reply.", validation.utf16Length(), 0L);
        }
        // Drops send times that are 1 000 ms or more old, so sentTimes holds only the current
        // one-second window.
        while (!sentTimes.isEmpty() && now - sentTimes.peekFirst() >= 1_000L) {
            sentTimes.removeFirst();
        }
        // Example: lastSend 10 000 and now 10 300 gives a 200 ms wait, shown as 1 second because
        // (200 + 999) / 1000 = 1. A busy backoff that runs later wins through the outer max.
        long wait = Math.max(0L, Math.max(backoffUntil - now, lastSend + 500L - now));
        // With two sends already in the window, the next must wait until the older one leaves it.
        // A first send at 9 600 and now 10 300 gives 300 ms.
        if (sentTimes.size() >= 2) {
            wait = Math.max(wait, sentTimes.peekFirst() + 1_000L - now);
        }
        if (SEARCH.contains(op)) {
            wait = Math.max(wait, lastSearch + 1_000L - now);
        }
        if (op.equals("rewind_status")) {
            wait = Math.max(wait, lastRewindStatus + 2_000L - now);
        }
        if (wait > 0L) {
            return rejected("Rate limit: wait " + Math.max(1L, (wait + 999L) / 1000L) + " second(s), then retry.", validation.utf16Length(), wait);
        }
        // The id equals the one validate() gave, because sequence is raised only after it is read.
        String id = nextId();
        sequence += 1L;
        Request request = new Request(id, op, fields, now, generation);
        // snapshot and the row are certain to exist here, because the session and row checks above
        // have passed for every teleport action.
        if (op.startsWith("teleport")) {
            Map<String, Object> selected = snapshot.records().get(((Number) fields.get("row")).intValue()).fields();
            request.teleportEvent = Map.of("event_id", selected.get("event_id"), "dimension", selected.get("dimension"), "x", selected.get("x"), "y", selected.get("y"), "z", selected.get("z"));
        }
        // A new preview replaces any earlier preview and its pending request, so only the latest
        // reply can set a token.
        if (op.equals("teleport_preview")) {
            clearTeleportPreview();
            requests.values().removeIf(r -> r.op.equals("teleport_preview"));
            teleportResult(request, "pending", "Requesting a safe nearby landing to review. Nobody has been moved.", Map.of());
        }
        // The token is used up before the send. A failed send or an unclear reply cannot reuse it,
        // and another teleport needs a new preview.
        if (op.equals("teleport")) {
            request.teleportDestination = teleportPreview;
            teleportToken = "";
            teleportExpiresAt = 0L;
            Map<String, Object> used = new LinkedHashMap<>(teleportPreview);
            used.put("state", "consumed");
            used.put("expiresAtMillis", 0L);
            teleportPreview = Models.immutableMap(used);
            teleportResult(request, "pending", "Teleport requested once for the reviewed landing. Waiting for the server's live checks.", Map.of());
        }
        if (ASYNC.contains(op)) {
            replaceAsync(op);
        }
        // cancel drops the loaded snapshot and session as well as the async work, so
        // session-scoped actions are refused until a new search publishes a page.
        if (op.equals("cancel")) {
            replaceAsync(op);
            clearTeleportPreview();
            requests.values().removeIf(r -> r.op.equals("teleport_preview"));
            snapshot = null;
            detail = null;
            currentSession = "";
            summary = Map.of();
            oldRows = false;
        }
        if (REWIND_JOB.contains(op)) invalidateRewindRequests();
        // A selection change makes any reviewed plan meaningless, so review state and rewind
        // requests are dropped before the send.
        if (Set.of("selection", "selection_clear").contains(op)) {
            invalidateRewindRequests();
            clearReview();
        }
        if (op.equals("rewind_cancel")) {
            invalidateRewindRequests();
            clearReview();
        }
        // Pause and resume replace pending rewind control requests such as status, but leave the
        // running job's request in place.
        if (op.equals("rewind_pause") || op.equals("rewind_resume")) {
            requests.values().removeIf(r -> r.op.startsWith("rewind_") && !REWIND_JOB.contains(r.op));
        }
        // A new preview clears the earlier review at once and shows scanning with no plan, so
        // apply stays disabled until a new ready plan is reviewed.
        if (op.equals("rewind_preview")) {
            clearReview();
            rewindQuery = Models.string(fields, "query");
            Map<String, Object> next = new LinkedHashMap<>(rewind);
            next.put("phase", "scanning");
            next.put("plan", "");
            next.put("query", rewindQuery);
            next.put("message", "Preview requested. No blocks have been changed.");
            rewind = Models.immutableMap(next);
        }
        // submittedPlan marks this token as sent. canApply then refuses to apply it again, and
        // handleRewind takes apply progress only for this plan.
        if (op.equals("rewind_apply")) {
            submittedPlan = Models.string(fields, "plan");
            reviewedPlan = "";
            planExpiresAtMillis = 0L;
            rewindMessage = "";
            Map<String, Object> next = new LinkedHashMap<>(rewind);
            next.put("phase", "persisting");
            next.put("processed", 0L);
            next.put("message", "Apply sent. If the reply is lost, request status; do not send apply again.");
            rewind = Models.immutableMap(next);
        }
        if (op.equals("hello")) {
            availability = Models.Availability.NEGOTIATING;
            features = Set.of();
            message = "Checking server support and authorization…";
        }
        // The page counts as incomplete from this moment, so apply stays blocked until finishPage
        // receives every one of its rows.
        if (op.equals("rewind_page")) {
            int page = ((Number) fields.get("page")).intValue();
            request.rewind = new RewindAssembly(Models.string(fields, "plan"), page);
            incompleteRewindPages.add(page);
            rewindMessage = "Loading historical preview page " + page + ". Apply is disabled until the requested page is complete.";
        }
        requests.put(id, request);
        if (ASYNC.contains(op)) {
            activeAsync = id;
            pending = true;
        }
        if (REWIND_JOB.contains(op)) activeRewind = id;
        if (ASYNC.contains(op) && !SEARCH.contains(op)) {
            operationMessage = "";
            operationState = "pending";
        }
        if (SEARCH.contains(op) || op.equals("page") || op.equals("cancel")) investigationTransportMessage = "";
        if (SEARCH.contains(op) || op.equals("detail") || op.equals("cancel")) detailTransportMessage = "";
        if (SEARCH.contains(op)) {
            clearTeleportPreview();
            requests.values().removeIf(r -> r.op.equals("teleport_preview"));
            lastSearch = now;
            oldRows = snapshot != null;
            incomplete = false;
            investigationState = "loading";
            message = "Search requested. Previous rows remain marked old until replacement arrives.";
            investigationMessage = message;
        }
        if (op.equals("rewind_status")) lastRewindStatus = now;
        sentTimes.add(now);
        lastSend = now;
        dirty = true;
        // On a send failure the request is unregistered, but earlier steps are not undone:
        // replaced async work stays cancelled and a used teleport token stays used.
        try {
            transport.sendCommand("logbook companion " + validation.json());
            return new Models.Submission(true, id, "Request sent.", validation.utf16Length(), 0L);
        } catch (RuntimeException error) {
            requests.remove(id);
            if (id.equals(activeAsync)) pending = false;
            message = "Unable to send. Check the connection. No automatic retry was queued.";
            if (op.equals("hello")) availability = Models.Availability.UNAVAILABLE;
            if (op.equals("rewind_preview")) {
                Map<String, Object> failed = new LinkedHashMap<>(rewind);
                failed.put("phase", "failed");
                failed.put("message", message);
                rewind = Models.immutableMap(failed);
            }
            if (op.equals("teleport")) teleportResult(request, "unknown", "Teleport outcome is unknown. Check your current location; no automatic retry was queued.", Map.of());
            if (op.equals("rewind_page")) rewindMessage = message + " Retry this preview page before apply.";
            if (op.equals("rewind_apply")) message = message + " Reconcile with rewind status before doing anything else.";
            dirty = true;
            return new Models.Submission(false, id, message, validation.utf16Length(), 0L);
        }
    }

    /**
     * The empty id marks a request that was never sent; retry is the wait in milliseconds, or
     * zero.
     */
    private Models.Submission rejected(String why, int length, long retry) {
        message = why;
        dirty = true;
        return new Models.Submission(false, "", why, length, retry);
    }

    /**
     * For search, the source term of the query, with "local" as default, picks the single feature
     * that must be advertised; other operations need a feature with their own name.
     */
    private boolean featureForRequest(String op, Map<String, ?> fields) {
        if (availability != Models.Availability.READY) {
            return false;
        }
        if (op.equals("search")) {
            return features.contains(QueryValidator.terms(Models.string(fields, "query")).getOrDefault("source", "local") + "_search");
        }
        return features.contains(op);
    }

    /**
     * Every async request is dropped, whatever its type. The cancellation is announced only when
     * work was pending and the new operation is not itself a search.
     */
    private void replaceAsync(String newOp) {
        boolean wasPending = pending;
        requests.values().removeIf(r -> ASYNC.contains(r.op));
        activeAsync = "";
        pending = false;
        if (wasPending && !SEARCH.contains(newOp)) {
            message = "Previous investigation work, including pending central work, was cancelled by " + newOp + ". Loaded evidence remains available.";
            investigationMessage = message;
        }
    }

    /**
     * Covers every rewind operation, jobs included, together with selection requests, so no late
     * reply can change the rewind state after this.
     */
    private void invalidateRewindRequests() {
        requests.values().removeIf(r -> r.op.startsWith("rewind_") || r.op.equals("selection") || r.op.equals("selection_clear"));
        activeRewind = "";
    }

    /**
     * Returns true for any text with the marker, even when the line is dropped, so the caller can
     * hold back protocol lines; false means the text is not protocol text.
     */
    public boolean receiveSystemText(long receivedGeneration, String flattenedText) {
        if (flattenedText == null || !flattenedText.startsWith(PREFIX)) {
            return false;
        }
        if (receivedGeneration != generation || closed) return true;
        // A UTF-8 encoding is never shorter than the UTF-16 length of the same text, so a string
        // already longer than the limit is dropped before it is encoded.
        if (flattenedText.length() > MAX_FRAME_BYTES) {
            overloaded.set(true);
            return true;
        }
        int bytes = flattenedText.getBytes(StandardCharsets.UTF_8).length;
        if (bytes > MAX_FRAME_BYTES) {
            overloaded.set(true);
            return true;
        }
        // The generation is checked again under the lock because a reset may have happened since
        // the unlocked check above.
        synchronized (decodeLock) {
            if (receivedGeneration != generation) {
                return true;
            }
            // Example: with 1 048 000 bytes reserved, a 1 000-byte line would make 1 049 000, over
            // the 1 048 576 limit, so it is dropped and marked as an overload.
            if (reservedFrames >= MAX_QUEUED_FRAMES || reservedBytes + bytes > MAX_QUEUED_BYTES) {
                overloaded.set(true);
                return true;
            }
            reservedFrames += 1;
            reservedBytes += bytes;
            rawQueue.add(new Raw(receivedGeneration, flattenedText.substring(PREFIX.length()), bytes));
            decodeLock.notifyAll();
            return true;
        }
    }

    /**
     * Has effect only while this generation's hello is unanswered. It is read as the server
     * lacking the command or refusing the player.
     */
    public void unknownCommand(long receivedGeneration) {
        if (receivedGeneration == generation && availability == Models.Availability.NEGOTIATING) {
            requests.values().removeIf(r -> r.op.equals("hello"));
            availability = Models.Availability.UNAVAILABLE;
            message = "Logbook is unavailable or this player is unauthorized. Ordinary play is unchanged.";
            dirty = true;
        }
    }

    /**
     * Decoding runs outside the lock so the receive thread is not blocked. A frame decoded after a
     * reset is dropped before it reaches decodedQueue.
     */
    private void decodeLoop() {
        while (!closed) {
            Raw raw;
            synchronized (decodeLock) {
                // An interrupt ends the wait only when closing; otherwise the loop goes back to
                // waiting.
                while (rawQueue.isEmpty() && !closed) try {
                    decodeLock.wait();
                } catch (InterruptedException ignored) {
                    if (closed) return;
                }
                if (closed) return;
                raw = rawQueue.removeFirst();
            }
            FrameDecoder.Frame frame = FrameDecoder.decode(raw.generation, raw.text, raw.bytes);
            synchronized (decodeLock) {
                if (raw.generation == generation) decodedQueue.add(frame);
            }
        }
    }

    /**
     * Handles at most 8 frames and stops once 0.5 ms of wall time has passed, leaving the rest for
     * later ticks. It then runs the timeouts and token expiry against the same clock reading.
     */
    public void tick() {
        long start = System.nanoTime();
        long now = clock.getAsLong();
        // An overload from any dropped line invalidates every assembly in progress before new
        // frames are applied, since the lost line could belong to any of them.
        if (overloaded.getAndSet(false)) {
            invalidateAssemblies("Protocol receive budget exceeded. The affected page is incomplete; retry explicitly.");
        }
        for (int i = 0; i < 8 && System.nanoTime() - start < 500_000L; i++) {
            FrameDecoder.Frame frame;
            synchronized (decodeLock) {
                frame = decodedQueue.poll();
                // Only frames of the current generation give back their reservation, because a
                // reset already zeroed the counters for older ones.
                if (frame != null && frame.generation() == generation) {
                    reservedFrames -= 1;
                    reservedBytes -= frame.bytes();
                }
            }
            if (frame == null) break;
            if (frame.generation() == generation) handle(frame, now);
        }
        // Ids are collected and removed after the loop, because removing from requests while
        // iterating its values would fail.
        ArrayList<String> timeout = new ArrayList<>();
        for (Request r : requests.values()) {
            // A search that already timed out, or is no longer the pending one, with no page in
            // progress is skipped, so it neither warns again nor expires.
            if (SEARCH.contains(r.op) && !pending && r.page == null) continue;
            // After 5 s with no frame, one warning is written to the field that belongs to the
            // kind of request. Only hello is removed at this point, and availability drops to
            // UNAVAILABLE.
            if (!r.warned && now - r.lastFrame >= 5_000L) {
                r.warned = true;
                dirty = true;
                if (r.op.equals("hello")) {
                    availability = Models.Availability.UNAVAILABLE;
                    message = "Logbook is unavailable or unauthorized. Retry only when you choose to check again.";
                    timeout.add(r.id);
                } else if (r.rewind != null) rewindMessage = "Historical preview page is incomplete: waiting for missing rows or its end marker. Apply remains disabled.";
                else if (r.op.equals("detail")) detailTransportFailure("Detail reply is missing. Loaded evidence remains available; retry explicitly if it does not arrive.");
                else if (r.page != null) investigationTransportFailure("Page is incomplete: waiting for missing rows or its end marker. Loaded evidence remains available.");
                else if (r.summary != null) operationMessage = "Summary is incomplete: waiting for missing rows or its end marker. Loaded evidence remains available.";
                else if (r.op.equals("rewind_preview")) message = "History scan is still pending. Use Status to check progress or Cancel to stop; no blocks have been changed.";
                else if (REWIND_JOB.contains(r.op)) message = "Rewind progress has not arrived. Use Status to reconcile; already applied changes may remain.";
                else if (r.op.equals("teleport")) teleportResult(r, "pending", "Teleport reply is missing. Check your current location; no automatic retry is queued.", Map.of());
                else if (r.op.equals("teleport_preview")) teleportResult(r, "pending", "Destination preview reply is missing. No teleport was requested.", Map.of());
                else message = "Still waiting for the server. Central queries can take 25 seconds or longer; cancel remains available.";
            }
            // After 25 s with no frame, the request's assembly is dropped. Control requests and
            // non-search async requests are removed, with non-search async outcomes marked
            // unknown, while searches stay for a late reply.
            if (now - r.lastFrame >= 25_000L && !REWIND_JOB.contains(r.op)) {
                if (r.rewind != null) {
                    rewindMessage = "Incomplete historical preview page: an end marker or rows did not arrive. Retry this page explicitly before apply.";
                    r.rewind = null;
                    dirty = true;
                }
                if (r.op.equals("detail")) detailTransportFailure("Detail reply did not arrive. Retry this detail explicitly.");
                if (r.op.equals("teleport")) teleportResult(r, "unknown", "Teleport outcome is unknown because the reply did not arrive. Check your current location before another explicit action.", Map.of());
                if (r.op.equals("teleport_preview")) teleportResult(r, "failed", "Destination preview did not arrive. Request a new preview explicitly; nobody was moved.", Map.of());
                if (r.page != null) {
                    investigationTransportFailure("Incomplete transport page: an end marker or rows did not arrive. Retry the page explicitly.");
                    r.page = null;
                }
                if (r.summary != null) {
                    operationMessage = "Incomplete summary transport page: an end marker or rows did not arrive. Retry explicitly.";
                    operationState = "incomplete";
                    r.summary = null;
                    dirty = true;
                }
                if (!ASYNC.contains(r.op)) {
                    timeout.add(r.id);
                } else if (!SEARCH.contains(r.op)) {
                    pending = false;
                    timeout.add(r.id);
                    message = "Operation outcome is unknown because the reply did not arrive. Reconcile before repeating side effects.";
                    operationState = "unknown";
                    operationMessage = message;
                    dirty = true;
                } else if (!r.timedOut) {
                    r.timedOut = true;
                    pending = false;
                    message = "Central wait exceeded 25 seconds. Loaded rows remain available; you may retry. This request can still receive a replacement.";
                    investigationMessage = message;
                    dirty = true;
                }
            }
        }
        timeout.forEach(requests::remove);
        // Clearing the token here blocks the teleport send. The preview stays visible, marked
        // expired, so the user sees why.
        if (teleportExpiresAt > 0L && now >= teleportExpiresAt) {
            teleportToken = "";
            teleportExpiresAt = 0L;
            Map<String, Object> expired = new LinkedHashMap<>(teleportPreview);
            expired.put("state", "expired");
            expired.put("expiresAtMillis", 0L);
            expired.put("message", "Destination preview expired. Review a new preview explicitly; teleport was not sent.");
            teleportPreview = Models.immutableMap(expired);
            dirty = true;
        }
        // Expiry clears only reviewedPlan, so canApply turns false while readyPlan stays. Its
        // pages may still load, but reviewing one does not restart the review window.
        if (planExpiresAtMillis > 0L && now >= planExpiresAtMillis && !readyPlan.isEmpty()) {
            reviewedPlan = "";
            rewindMessage = "Preview review period expired. Request a fresh preview; apply was not sent.";
            message = "Preview review period expired. Request a fresh preview; apply was not sent.";
            planExpiresAtMillis = 0L;
            dirty = true;
        }
    }

    /**
     * Frames are handled in this order: decode errors, unaddressed busy, unknown ids,
     * incompatibility, teleport, hello, stale, busy, rewind phase and then the page, detail,
     * summary and generic states.
     */
    private void handle(FrameDecoder.Frame frame, long now) {
        // A malformed teleport reply ends that request with unknown for a teleport or failed for a
        // preview. Any other error frame that has no id or belongs to a known request invalidates
        // every assembly.
        if (!frame.error().isEmpty()) {
            Request affected = requests.get(frame.id());
            if (affected != null && affected.op.startsWith("teleport")) {
                teleportResult(affected, affected.op.equals("teleport") ? "unknown" : "failed", "Destination reply was malformed. Check your current location; no automatic retry was queued.", Map.of());
                requests.remove(affected.id);
            } else if (frame.id().isEmpty() || affected != null) invalidateAssemblies(frame.error());
            return;
        }
        // A busy reply under the shared invalid id cannot be tied to any request, so it only
        // pushes the backoff 1 500 ms ahead.
        if (frame.id().equals("invalid") && frame.state().equals("failed") && Models.string(frame.payload(), "code").equals("busy")) {
            backoffUntil = Math.max(backoffUntil, now + 1_500L);
            message = "Server rate limit reached. Wait before retrying; this response does not identify a request.";
            dirty = true;
            return;
        }
        Request request = requests.get(frame.id());
        // Replies for ids no longer registered, such as replaced, timed-out or cancelled requests,
        // are dropped without changing any state.
        if (request == null || request.generation != generation) {
            return;
        }
        Map<String, Object> p = frame.payload();
        String state = frame.state();
        // Any frame counts as progress: the timeout clock restarts and the 5 s warning may fire
        // again later.
        request.lastFrame = now;
        request.warned = false;
        dirty = true;
        if ((SEARCH.contains(request.op) || request.op.equals("page") || request.op.equals("cancel")) && Set.of("pending", "ready", "partial", "failed", "stale", "cancelled").contains(state)) investigationState = state;
        if ((SEARCH.contains(request.op) || request.op.equals("page") || request.op.equals("cancel")) && p.containsKey("message")) investigationMessage = Models.string(p, "message");
        if (ASYNC.contains(request.op) && !SEARCH.contains(request.op) && Set.of("pending", "ready", "partial", "failed", "stale").contains(state)) {
            operationState = state;
            if (p.containsKey("message")) operationMessage = Models.string(p, "message");
        }
        // An incompatible reply disables the whole companion and drops every outstanding request.
        // Only a new connect or hello can bring it back.
        if (state.equals("incompatible")) {
            availability = Models.Availability.INCOMPATIBLE;
            features = Set.of();
            requests.clear();
            clearReview();
            clearTeleportPreview();
            snapshot = null;
            detail = null;
            teleport = Map.of();
            message = "Server protocol is incompatible. Companion controls are disabled.";
            pending = false;
            return;
        }
        if (request.op.startsWith("teleport")) {
            handleTeleport(request, p, state, now);
            return;
        }
        if (request.op.equals("hello")) {
            // The server is accepted only with protocol 1, event schema 2, the expected transport
            // and a features list; anything in the list that is not a string is ignored.
            // max_request_chars of 500 becomes 220, and 0 becomes 1.
            if (state.equals("ready") && Models.number(p, "protocol") == 1L && Models.number(p, "event_schema") == 2L && Models.string(p, "transport").equals("vanilla-command-chat") && p.get("features") instanceof List<?> list) {
                LinkedHashSet<String> accepted = new LinkedHashSet<>();
                for (Object item : list) {
                    if (item instanceof String f) accepted.add(f);
                }
                features = Set.copyOf(accepted);
                requestLimit = (int) Math.min(220L, Math.max(1L, Models.number(p, "max_request_chars")));
                availability = Models.Availability.READY;
                message = "Connected · protocol 1 · optional moderator companion.";
            } else {
                // A ready reply with the wrong protocol values means INCOMPATIBLE; any other state
                // means UNAVAILABLE.
                availability = state.equals("ready") ? Models.Availability.INCOMPATIBLE : Models.Availability.UNAVAILABLE;
                features = Set.of();
                message = "Server unavailable, unauthorized or incompatible with this companion.";
            }
            requests.remove(request.id);
            return;
        }
        // A stale reply ends the request. If it concerns the current session, that session is
        // dropped, so loaded rows are marked old and session actions are refused until a new
        // search.
        if (state.equals("stale")) {
            requests.remove(request.id);
            if (!request.session.isEmpty() && request.session.equals(currentSession)) {
                currentSession = "";
                detail = null;
                oldRows = snapshot != null;
                summary = Map.of();
            }
            message = Models.string(p, "message");
            if (request.op.startsWith("rewind_")) {
                rewindMessage = message;
                reviewedPlan = "";
            } else if (request.op.equals("detail")) detailTransportFailure(message);
            else if (SEARCH.contains(request.op) || request.op.equals("page")) investigationTransportFailure(message);
            if (request.id.equals(activeAsync)) pending = false;
            return;
        }
        // A busy reply for a known request also pushes the backoff 1 500 ms ahead, so the next
        // request() reports a wait instead of sending.
        if (state.equals("failed") && Models.string(p, "code").equals("busy")) {
            backoffUntil = Math.max(backoffUntil, now + 1_500L);
            requests.remove(request.id);
            message = Models.string(p, "message");
            if (request.op.startsWith("rewind_")) rewindMessage = message;
            if (request.id.equals(activeAsync)) pending = false;
            return;
        }
        // Any payload with a phase is rewind progress. Rewind jobs and rewind_page stay registered
        // so their later frames are still matched; anything else is done after one frame.
        if (p.containsKey("phase")) {
            handleRewind(request, p, state, now);
            if (!REWIND_JOB.contains(request.op) && !request.op.equals("rewind_page")) requests.remove(request.id);
            return;
        }
        // A page header for a search or page request starts a new assembly. failed is accepted
        // here so a failed snapshot can still be shown.
        if ((state.equals("ready") || state.equals("partial") || state.equals("failed")) && p.containsKey("session") && p.containsKey("total")) {
            startPage(request, p, state);
            return;
        }
        if (state.equals("event")) {
            acceptEvent(request, frame);
            return;
        }
        // A detail is kept only if it comes for the current session and its event id equals the
        // stored row's; the request ends either way.
        if (state.equals("detail")) {
            if (request.op.equals("detail") && request.session.equals(currentSession) && Models.string(p, "session").equals(currentSession) && snapshot != null) {
                Models.EvidenceEvent selected = snapshot.records().get(((Number) request.fields.get("row")).intValue());
                if (selected != null && selected.eventId().equals(frame.event().eventId())) {
                    detail = frame.event();
                    detailTransportMessage = "";
                } else detailTransportFailure("Detail did not match the selected stored event. Retry this detail explicitly.");
            }
            requests.remove(request.id);
            return;
        }
        if (state.equals("rewind_step")) {
            acceptStep(request, p);
            return;
        }
        // Summary headers start an assembly only for servers or aggregate requests. For other
        // operations they are ignored and the request stays open.
        if ((state.equals("ready") || state.equals("partial")) && p.containsKey("kind") && p.containsKey("pages")) {
            if (request.op.equals("servers") || request.op.equals("aggregate")) request.summary = new SummaryAssembly(p, request.session, state);
            return;
        }
        if (state.equals("summary_row")) {
            acceptSummary(request, p);
            return;
        }
        if (state.equals("end")) {
            finishPage(request, p);
            return;
        }
        if (state.equals("pending")) {
            if (request.id.equals(activeAsync)) pending = true;
            message = p.containsKey("message") ? Models.string(p, "message") : "Server accepted " + request.op + "; waiting for its result.";
            return;
        }
        // A selection reply replaces the rewind map and clears any review, since the earlier plan
        // was built for another selection.
        if (p.containsKey("dimension") && Set.of("selection", "selection_clear", "rewind_status").contains(request.op)) {
            clearReview();
            Map<String, Object> confirmed = new LinkedHashMap<>(withSelection(p));
            if (state.equals("ready")) confirmed.put("selectionRequestId", request.id);
            rewind = Models.immutableMap(confirmed);
            requests.remove(request.id);
            message = Models.string(p, "message");
            return;
        }
        if (request.op.equals("coverage") && state.equals("ready")) coverage = p;
        if (request.op.equals("status") && state.equals("ready")) status = Models.string(p, "message");
        if (request.op.equals("wand") && p.containsKey("wand")) {
            Map<String, Object> next = new LinkedHashMap<>(rewind);
            next.put("wand", p.get("wand"));
            rewind = Models.immutableMap(next);
        }
        // The remaining replies end the request. A failure is sent to the field for its kind, and
        // a failed rewind job also drops the reviewed plan and its expiry.
        message = p.containsKey("message") ? Models.string(p, "message") : (state.equals("cancelled") ? "Investigation cancelled." : request.op + ": " + state);
        if (state.equals("failed")) {
            if (request.op.startsWith("rewind_")) rewindMessage = message;
            else if (request.op.equals("detail")) detailTransportFailure(message);
            else if (SEARCH.contains(request.op) || request.op.equals("page")) investigationTransportFailure(message);
            if (REWIND_JOB.contains(request.op)) {
                reviewedPlan = "";
                planExpiresAtMillis = 0L;
                Map<String, Object> failed = new LinkedHashMap<>(rewind);
                failed.put("phase", "failed");
                failed.put("message", message);
                rewind = Models.immutableMap(failed);
            }
        }
        if (request.id.equals(activeAsync)) pending = false;
        requests.remove(request.id);
    }

    /**
     * The selection counts as confirmed when no client dimension is known or it equals the reply's
     * dimension. On a mismatch both corners are removed, so a selection from another world is not
     * shown.
     */
    private Map<String, Object> withSelection(Map<String, Object> p) {
        Map<String, Object> result = new LinkedHashMap<>(p);
        result.put("selectionConfirmed", currentDimension.isEmpty() || currentDimension.equals(Models.string(p, "dimension")));
        if (!currentDimension.isEmpty() && !currentDimension.equals(Models.string(p, "dimension"))) {
            result.remove("first");
            result.remove("second");
        }
        result.putIfAbsent("phase", "selecting");
        return Models.immutableMap(result);
    }

    private void clearTeleportPreview() {
        teleportPreview = Map.of();
        teleportSession = "";
        teleportToken = "";
        teleportRow = 0;
        teleportExpiresAt = 0L;
        dirty = true;
    }

    /**
     * The reply payload goes first, then id, state and message overwrite keys of the same name.
     * Preview results go to teleportPreview, and teleport results go to teleport.
     */
    private void teleportResult(Request request, String state, String text, Map<String, Object> payload) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>(payload);
        result.put("id", request.id);
        result.put("state", state);
        result.put("message", text);
        if (request.op.equals("teleport_preview")) teleportPreview = Models.immutableMap(result);
        else teleport = Models.immutableMap(result);
        dirty = true;
    }

    /**
     * Handles every reply to teleport_preview and teleport. It ends the request on any state
     * except pending.
     */
    private void handleTeleport(Request request, Map<String, Object> p, String state, long now) {
        if (state.equals("pending")) {
            teleportResult(request, "pending", Models.string(p, "message"), Map.of());
            return;
        }
        if (state.equals("failed") || state.equals("stale")) {
            if (Models.string(p, "code").equals("busy")) backoffUntil = Math.max(backoffUntil, now + 1_500L);
            teleportResult(request, "failed", Models.string(p, "message"), p);
            requests.remove(request.id);
            return;
        }
        if (request.op.equals("teleport_preview")) {
            if (!request.session.equals(currentSession)) {
                requests.remove(request.id);
                return;
            }
            Map<String, Object> expected = request.teleportEvent;
            // A preview is accepted only with a token in the expected format, a lifetime of 1 to
            // 30 seconds, the same event and dimension, and coordinates within 2.0 of the stored
            // row on each axis.
            boolean valid = state.equals("ready")
                    && Models.string(p, "kind").equals("teleport_preview")
                    && Models.string(p, "token").matches(RequestCodec.TOKEN)
                    && Models.number(p, "expires_seconds") > 0L && Models.number(p, "expires_seconds") <= 30L
                    && Models.string(expected, "event_id").equals(Models.string(p, "event_id"))
                    && Models.string(expected, "dimension").equals(Models.string(p, "dimension"));
            for (String key : List.of("x", "y", "z")) {
                valid &= expected.get(key) instanceof Number a && p.get(key) instanceof Number b && Math.abs(a.doubleValue() - b.doubleValue()) <= 2.0;
            }
            if (valid) {
                // Example: a 30 s grant can be used for 25 000 ms. A grant of 5 s or less gives a
                // window of zero, so the token is already expired and teleport is refused.
                teleportToken = Models.string(p, "token");
                teleportSession = request.session;
                teleportRow = ((Number) request.fields.get("row")).intValue();
                // Expire the token locally five seconds before the server does.
                teleportExpiresAt = now + Math.max(0L, Models.number(p, "expires_seconds") * 1000L - 5_000L);
                Map<String, Object> proposal = new LinkedHashMap<>(p);
                proposal.put("expiresAtMillis", teleportExpiresAt);
                teleportResult(request, "ready", Models.string(p, "message"), proposal);
            } else {
                clearTeleportPreview();
                teleportResult(request, "failed", "Destination preview did not match the selected stored activity. Nobody was moved.", Map.of());
            }
            requests.remove(request.id);
            return;
        }
        Map<String, Object> expected = request.teleportDestination;
        // Unlike the preview, the teleport reply must match the reviewed destination exactly. Any
        // mismatch is reported as unknown, not failed, since the player may have moved.
        boolean matches = state.equals("ready") && !expected.isEmpty()
                && Models.string(expected, "event_id").equals(Models.string(p, "event_id"))
                && Models.string(expected, "dimension").equals(Models.string(p, "dimension"));
        for (String key : List.of("x", "y", "z")) {
            matches &= expected.get(key) instanceof Number a && p.get(key) instanceof Number b
                    && Double.compare(a.doubleValue(), b.doubleValue()) == 0;
        }
        teleportResult(request, matches ? "ready" : "unknown",
                matches ? Models.string(p, "message") : "Teleport reply did not match the reviewed stored destination. Check your current location; no automatic retry was queued.",
                matches ? p : Map.of());
        requests.remove(request.id);
    }

    /**
     * Header order: a page request must be for the current session and the page it asked for, and
     * a search header counts only for the active async request. A new session id resets
     * session-bound state.
     */
    private void startPage(Request request, Map<String, Object> p, String state) {
        if (!SEARCH.contains(request.op) && !request.op.equals("page")) return;
        String session = Models.string(p, "session");
        if (request.op.equals("page") && (!request.session.equals(currentSession) || !session.equals(currentSession))) return;
        // A header for the wrong page ends the page request, so a later retry is not blocked by
        // PAGE's single-flight rule.
        if (request.op.equals("page") && Models.number(p, "page") != ((Number) request.fields.get("page")).intValue()) {
            investigationTransportFailure("Received the wrong page header; retry this page.");
            requests.remove(request.id);
            return;
        }
        if (SEARCH.contains(request.op) && !request.id.equals(activeAsync)) return;
        if (!session.equals(currentSession)) {
            clearTeleportPreview();
            requests.values().removeIf(r -> r.op.equals("teleport_preview"));
            currentSession = session;
            detail = null;
            summary = Map.of();
            oldRows = snapshot != null;
            // Page, detail and aggregate requests for the previous session are dropped, so their
            // replies cannot mix into the new session.
            requests.values().removeIf(r -> r != request && (r.op.equals("page") || r.op.equals("detail") || r.op.equals("aggregate")));
        }
        if (SEARCH.contains(request.op)) request.publications += 1;
        request.page = new PageAssembly(p, state);
        message = Models.string(p, "message");
        investigationMessage = message;
        investigationTransportMessage = "";
        incomplete = false;
    }

    /**
     * Rows outside this page's global range abort the whole assembly. Example: page 3 with page
     * size 10 and total 25 accepts rows 21 to 25 only.
     */
    private void acceptEvent(Request request, FrameDecoder.Frame frame) {
        PageAssembly a = request.page;
        Map<String, Object> p = frame.payload();
        if (a == null || !a.session.equals(currentSession) || !a.session.equals(Models.string(p, "session"))) return;
        int row = (int) Models.number(p, "row");
        Models.EvidenceEvent event = frame.event();
        int pageSize = pageSize(a.header);
        int page = (int) Models.number(a.header, "page");
        if (row < (page - 1) * pageSize + 1 || row > Math.min(page * pageSize, (int) Models.number(a.header, "total"))) {
            request.page = null;
            if (request.id.equals(activeAsync)) pending = false;
            if (request.op.equals("page")) requests.remove(request.id);
            investigationTransportFailure("Received a row outside this page's global row range. Retry the page.");
            return;
        }
        // A repeated row number or event id is ignored without error, so a row sent twice is
        // stored once.
        if (!a.rows.containsKey(row) && !a.ids.contains(event.eventId())) {
            if (row > (int) Models.number(a.header, "total") || a.rows.size() >= 50 || a.bytes + event.retainedBytes() > MAX_PREVIEW_BYTES) {
                request.page = null;
                if (request.id.equals(activeAsync)) pending = false;
                if (request.op.equals("page")) requests.remove(request.id);
                investigationTransportFailure("Snapshot page exceeded its declared bounds. Retry with narrower filters.");
                return;
            }
            a.rows.put(row, event);
            a.ids.add(event.eventId());
            a.bytes += event.retainedBytes();
        }
    }

    /**
     * Summary rows that do not match the header's kind are ignored. A session change or any
     * failure while reading a row drops the assembly and marks the operation incomplete.
     */
    private void acceptSummary(Request request, Map<String, Object> p) {
        SummaryAssembly a = request.summary;
        if (a == null || !Models.string(a.header, "kind").equals(Models.string(p, "kind"))) return;
        if (!a.session.isEmpty() && !a.session.equals(currentSession)) {
            request.summary = null;
            return;
        }
        try {
            // Anything thrown while reading the row, along with the size-cap signal below, ends in
            // the same incomplete-summary state.
            Map<String, Object> row = Models.immutableMap(FrameDecoder.object(p.get("row")));
            int bytes = FrameDecoder.estimate(row);
            if (a.rows.size() >= 50 || a.bytes + bytes > MAX_PREVIEW_BYTES) throw new IllegalArgumentException();
            a.rows.add(row);
            a.bytes += bytes;
        } catch (Exception e) {
            request.summary = null;
            operationState = "incomplete";
            operationMessage = "Summary exceeded transport bounds. Retry a narrower scope.";
        }
    }

    /**
     * Steps are taken only for the current readyPlan. Example: page 2 accepts rows 51 to 100,
     * capped at the plan's block count, and a repeated row is ignored.
     */
    private void acceptStep(Request request, Map<String, Object> p) {
        RewindAssembly a = request.rewind;
        if (a == null || !a.plan.equals(readyPlan) || !a.plan.equals(Models.string(p, "plan"))) return;
        int row = (int) Models.number(p, "row");
        int minimum = (a.page - 1) * 50 + 1;
        int maximum = Math.min(a.page * 50, (int) Models.number(rewind, "blocks"));
        if (row < minimum || row > maximum || a.rows.containsKey(row)) return;
        int bytes = FrameDecoder.estimate(p);
        if (a.rows.size() >= 50 || a.bytes + bytes > MAX_PREVIEW_BYTES) {
            request.rewind = null;
            rewindMessage = "Preview page exceeded its budget. Retry the page before apply.";
            requests.remove(request.id);
            return;
        }
        a.rows.put(row, p);
        a.bytes += bytes;
    }

    /**
     * The end marker's keys choose the assembly it closes: session for an event page, plan for a
     * rewind page, kind for a summary. A marker that matches none of them does nothing.
     */
    private void finishPage(Request request, Map<String, Object> p) {
        if (p.containsKey("session")) {
            PageAssembly a = request.page;
            if (a == null || !a.session.equals(currentSession) || !a.session.equals(Models.string(p, "session"))) return;
            // Example: total 25 and page size 10 expect 5 rows on page 3 and none on page 4,
            // because max(0, 25 - 30) is 0.
            int expected = Math.min(pageSize(a.header), Math.max(0, (int) Models.number(a.header, "total") - ((int) Models.number(a.header, "page") - 1) * pageSize(a.header)));
            if (a.rows.size() != Models.number(p, "rows") || a.rows.size() != expected) {
                investigationTransportFailure("Incomplete event page: received " + a.rows.size() + " of " + expected + " declared snapshot rows. Retry this page.");
                request.page = null;
                if (request.id.equals(activeAsync)) pending = false;
                if (request.op.equals("page")) requests.remove(request.id);
                return;
            }
            // Pages of the same session are merged into a new snapshot. A different session starts
            // empty, and the old snapshot stays until this merge succeeds.
            TreeMap<Integer, Models.EvidenceEvent> rows = new TreeMap<>();
            Set<Integer> pages = new HashSet<>();
            if (snapshot != null && snapshot.session().equals(a.session)) {
                rows.putAll(snapshot.records());
                pages.addAll(snapshot.receivedPages());
            }
            Set<String> ids = new HashSet<>();
            rows.values().forEach(e -> ids.add(e.eventId()));
            for (Map.Entry<Integer, Models.EvidenceEvent> entry : a.rows.entrySet()) {
                Models.EvidenceEvent prior = rows.get(entry.getKey());
                if (prior != null && !prior.eventId().equals(entry.getValue().eventId())) {
                    investigationTransportFailure("Conflicting snapshot row. Retry the search.");
                    request.page = null;
                    if (request.id.equals(activeAsync)) pending = false;
                    if (request.op.equals("page")) requests.remove(request.id);
                    return;
                }
                // A new row whose event id already sits at another row number is dropped without
                // error, so each event shows up once.
                if (prior != null || ids.add(entry.getValue().eventId())) {
                    rows.put(entry.getKey(), entry.getValue());
                }
            }
            int bytes = rows.values().stream().mapToInt(Models.EvidenceEvent::retainedBytes).sum();
            if (rows.size() > 200 || bytes > MAX_SNAPSHOT_BYTES) {
                investigationTransportFailure("Snapshot memory budget reached. Refine the query.");
                request.page = null;
                if (request.id.equals(activeAsync)) pending = false;
                if (request.op.equals("page")) requests.remove(request.id);
                return;
            }
            pages.add((int) Models.number(a.header, "page"));
            snapshot = new Models.Snapshot(a.header, rows, pages, a.responseState.equals("partial"), a.responseState.equals("failed"));
            oldRows = false;
            incomplete = false;
            investigationTransportMessage = "";
            message = Models.string(a.header, "message");
            // A partial first publication of a combined search keeps pending, and the request
            // stays registered so its replacement can arrive. Any other page ends the request.
            if (request.id.equals(activeAsync)) pending = Models.string(a.header, "source").equals("combined") && a.responseState.equals("partial") && request.publications == 1;
            request.page = null;
            if (request.op.equals("page") || !Models.string(a.header, "source").equals("combined") || request.publications > 1) requests.remove(request.id);
        } else if (p.containsKey("plan")) {
            RewindAssembly a = request.rewind;
            if (a == null || !a.plan.equals(readyPlan) || !a.plan.equals(Models.string(p, "plan")) || a.page != Models.number(p, "page")) return;
            // Example: a plan of 120 blocks expects 50 rows on pages 1 and 2 and 20 on page 3.
            int expected = Math.min(50, Math.max(0, (int) Models.number(rewind, "blocks") - (a.page - 1) * 50));
            if (a.rows.size() != expected) {
                rewindMessage = "Incomplete historical preview page. Retry this page; apply stays disabled until it is complete.";
                request.rewind = null;
                requests.remove(request.id);
                return;
            }
            // Starts from the retained total plus this page's bytes, then subtracts the estimate
            // of each step being replaced, so reloading a page does not count its rows twice.
            int bytes = stepBytes + a.bytes;
            int additional = 0;
            for (Map.Entry<Integer, Map<String, Object>> entry : a.rows.entrySet()) {
                Map<String, Object> prior = steps.get(entry.getKey());
                if (prior != null) bytes -= FrameDecoder.estimate(prior);
                else additional += 1;
            }
            if (steps.size() + additional > 2048 || bytes > MAX_PREVIEW_BYTES) {
                rewindMessage = "Historical preview memory budget reached. Use a smaller selection.";
                request.rewind = null;
                requests.remove(request.id);
                return;
            }
            steps.putAll(a.rows);
            stepView = List.copyOf(steps.values());
            stepBytes = bytes;
            reviewedPages.add(a.page);
            incompleteRewindPages.remove(a.page);
            // One complete page is enough to mark the plan reviewed. Apply still waits until every
            // requested page is complete.
            reviewedPlan = readyPlan;
            rewindMessage = incompleteRewindPages.isEmpty()
                    ? ""
                    : "Some requested historical preview pages are incomplete. Retry those pages before apply.";
            request.rewind = null;
            requests.remove(request.id);
        } else if (p.containsKey("kind")) {
            SummaryAssembly a = request.summary;
            if (a == null || !Models.string(a.header, "kind").equals(Models.string(p, "kind"))) return;
            if (!a.session.isEmpty() && !a.session.equals(currentSession)) {
                requests.remove(request.id);
                return;
            }
            // On a count mismatch the old summary is kept and the operation is marked incomplete;
            // the request ends either way.
            if (a.rows.size() != Models.number(p, "rows")) {
                operationState = "incomplete";
                operationMessage = "Incomplete summary page. Retry explicitly.";
            } else {
                Map<String, Object> next = new LinkedHashMap<>(a.header);
                next.put("rows", List.copyOf(a.rows));
                next.put("session", a.session);
                next.put("partial", a.state.equals("partial"));
                summary = Models.immutableMap(next);
                message = Models.string(a.header, "message");
                operationMessage = message;
                operationState = a.state;
            }
            pending = false;
            requests.remove(request.id);
        }
    }

    /**
     * Progress is taken only for the current plan and active job: a page reply must match
     * readyPlan, a job reply must belong to activeRewind, and an apply reply must carry the
     * submitted plan.
     */
    private void handleRewind(Request request, Map<String, Object> p, String envelope, long now) {
        String plan = Models.string(p, "plan");
        String phase = Models.string(p, "phase");
        if (request.op.equals("rewind_page") && (!request.plan.equals(plan) || !plan.equals(readyPlan))) return;
        if (REWIND_JOB.contains(request.op) && !request.id.equals(activeRewind)) return;
        if (request.op.equals("rewind_apply") && !plan.equals(submittedPlan)) return;
        Map<String, Object> next = new LinkedHashMap<>(withSelection(p));
        next.put("query", rewindQuery);
        rewind = Models.immutableMap(next);
        message = Models.string(p, "message");
        if (phase.equals("cancelled")) message += " Already applied changes remain.";
        // A ready plan is taken unless it was already submitted or invalidated. Getting the same
        // readyPlan again does not reset review or expiry, but a new plan clears review and starts
        // a 105 000 ms window.
        if (phase.equals("ready") && envelope.equals("ready") && !plan.isEmpty() && !plan.equals(submittedPlan) && !plan.equals(invalidatedPlan)
                && (request.op.equals("rewind_preview") || plan.equals(readyPlan))) {
            if (!plan.equals(readyPlan)) {
                clearReview();
                readyPlan = plan;
                planExpiresAtMillis = now + PLAN_REVIEW_MILLIS;
            }
        } else if (TERMINAL_PHASES.contains(phase)) {
            reviewedPlan = "";
            planExpiresAtMillis = 0L;
            rewindMessage = "";
            requests.values().removeIf(r -> REWIND_JOB.contains(r.op));
            activeRewind = "";
        } else if (!phase.equals("ready")) {
            reviewedPlan = "";
        }
        // A plan with zero blocks has nothing to load, so it counts as reviewed at once and page 1
        // is marked as seen.
        if (phase.equals("ready") && Models.number(p, "blocks") == 0L) {
            reviewedPlan = readyPlan;
            reviewedPages.add(1);
        }
    }

    /**
     * Reads the limit term from the header's filters. A value outside 1 to 50, or none, falls back
     * to 10.
     */
    private static int pageSize(Map<String, Object> header) {
        String limit = QueryValidator.terms(Models.string(header, "filters")).getOrDefault("limit", "10");
        return QueryValidator.integerIn(limit, 1, 50) ? Integer.parseInt(limit) : 10;
    }

    /**
     * Apply needs all of these: READY with the feature, a ready phase, no incomplete pages, a
     * reviewed plan equal to the ready one and not yet submitted, an unexpired window, and a
     * matching dimension if one is known.
     */
    private boolean canApply(long now) {
        return availability == Models.Availability.READY
                && features.contains("rewind_apply")
                && Models.string(rewind, "phase").equals("ready")
                && incompleteRewindPages.isEmpty()
                && !reviewedPlan.isEmpty()
                && reviewedPlan.equals(readyPlan)
                && !readyPlan.equals(submittedPlan)
                && planExpiresAtMillis > now
                && (currentDimension.isEmpty() || currentDimension.equals(Models.string(rewind, "dimension")));
    }

    private void investigationTransportFailure(String reason) {
        incomplete = true;
        investigationTransportMessage = reason;
        message = reason;
        dirty = true;
    }

    private void detailTransportFailure(String reason) {
        detailTransportMessage = reason;
        message = reason;
        dirty = true;
    }

    /**
     * Drops every partial page, summary and rewind assembly, and removes all page and detail
     * requests. The reason goes to each area that was affected, or to the investigation area when
     * none was.
     */
    private void invalidateAssemblies(String reason) {
        boolean rewindAffected = false;
        boolean investigationAffected = false;
        boolean summaryAffected = false;
        boolean detailAffected = false;
        for (Request r : requests.values()) {
            if (r.rewind != null) rewindAffected = true;
            if (r.summary != null) summaryAffected = true;
            if (r.op.equals("detail")) detailAffected = true;
            if (r.page != null || SEARCH.contains(r.op)) investigationAffected = true;
            r.page = null;
            r.summary = null;
            r.rewind = null;
        }
        requests.values().removeIf(candidate -> PAGE.contains(candidate.op));
        if (rewindAffected) rewindMessage = reason + " Retry the historical preview page before apply.";
        if (summaryAffected) {
            operationState = "incomplete";
            operationMessage = reason;
        }
        if (detailAffected) detailTransportFailure(reason);
        if (investigationAffected || !(rewindAffected || summaryAffected || detailAffected)) investigationTransportFailure(reason);
        message = reason;
        dirty = true;
    }

    /**
     * Returns the same cached object until something changes, so callers can compare by identity.
     */
    public Models.ViewState state() {
        refresh();
        return cachedState;
    }

    public boolean requestPending(String id) {
        return requests.containsKey(id);
    }

    public Map<String, Object> uiState() {
        refresh();
        return cachedUi;
    }

    /**
     * Rebuilds both views when the dirty flag is set. The event rows are copied only when the
     * snapshot object itself has changed.
     */
    private void refresh() {
        if (!dirty && cachedState != null) return;
        dirty = false;
        cachedState = new Models.ViewState(generation, identity, availability, features, message, pending, oldRows, incomplete || !detailTransportMessage.isEmpty(), snapshot, detail, rewind, stepView, summary, coverage, status, planExpiresAtMillis, canApply(clock.getAsLong()), reviewedPlan);
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("generation", generation);
        map.put("connectionIdentity", identity);
        map.put("availability", availability.name());
        map.put("features", features);
        map.put("message", message);
        map.put("pending", pending);
        map.put("oldRows", oldRows);
        map.put("incomplete", cachedState.incomplete());
        map.put("status", status);
        if (viewSnapshot != snapshot) {
            viewSnapshot = snapshot;
            List<Map<String, Object>> events = new ArrayList<>();
            snapshotView = Map.of();
            if (snapshot != null) {
                Map<String, Object> h = new LinkedHashMap<>(snapshot.header());
                h.put("receivedPages", snapshot.receivedPages());
                h.put("partial", snapshot.partial());
                h.put("failed", snapshot.failed());
                h.put("loaded", snapshot.records().size());
                snapshotView = Collections.unmodifiableMap(h);
                for (Map.Entry<Integer, Models.EvidenceEvent> entry : snapshot.records().entrySet()) {
                    Map<String, Object> row = new LinkedHashMap<>(entry.getValue().fields());
                    row.put("row", entry.getKey());
                    row.put("evidence_quality", entry.getValue().quality());
                    events.add(Collections.unmodifiableMap(row));
                }
            }
            eventView = List.copyOf(events);
        }
        map.put("snapshot", snapshotView);
        map.put("events", eventView);
        map.put("detail", detail == null ? Map.of() : detail.fields());
        map.put("teleport", teleport);
        map.put("rewind", rewind);
        map.put("rewindSteps", stepView);
        map.put("summary", summary);
        map.put("coverage", coverage);
        map.put("planExpiresAtMillis", planExpiresAtMillis);
        map.put("canApply", cachedState.canApply());
        map.put("reviewedPlan", reviewedPlan);
        map.put("reviewedPages", Set.copyOf(reviewedPages));
        map.put("lastState", investigationState);
        map.put("responseState", investigationState);
        map.put("teleportPreview", teleportPreview);
        // Summed again on each rebuild from the snapshot's rows, rather than kept as a running
        // counter.
        map.put("snapshotRetainedBytes", snapshot == null ? 0 : snapshot.records().values().stream().mapToInt(Models.EvidenceEvent::retainedBytes).sum());
        map.put("previewRetainedBytes", stepBytes);
        map.put("rewindIncomplete", !incompleteRewindPages.isEmpty());
        map.put("rewindPending", requests.values().stream().anyMatch(r -> r.op.equals("rewind_page")));
        map.put("rewindMessage", rewindMessage);
        map.put("incompleteRewindPages", Set.copyOf(incompleteRewindPages));
        // A detail failure takes the place of the investigation message, so the more specific
        // cause is shown.
        map.put("investigationTransportMessage", detailTransportMessage.isEmpty() ? investigationTransportMessage : detailTransportMessage);
        map.put("outstandingRequests", requests.size());
        map.put("investigationMessage", investigationMessage);
        map.put("operationMessage", operationMessage);
        map.put("operationState", operationState);
        // Names the active async operation only while pending is true and its request is still
        // registered.
        Request active = requests.get(activeAsync);
        map.put("pendingOperation", pending && active != null ? active.op : "");
        cachedUi = Collections.unmodifiableMap(map);
    }

    /**
     * Only the queue counters are protected by the lock; the other values are read as the owner
     * thread last left them.
     */
    public Map<String, Object> diagnostics() {
        synchronized (decodeLock) {
            return Map.of(
                    "generation", generation,
                    "availability", availability.name(),
                    "outstandingRequests", requests.size(),
                    "queuedFrames", reservedFrames,
                    "queuedBytes", reservedBytes,
                    "receivedEvents", snapshot == null ? 0 : snapshot.records().size(),
                    "previewSteps", steps.size());
        }
    }

    /**
     * closed is set first so the decoder and receive paths stop. The queues are cleared and the
     * decoder woken before disconnect() raises the generation and clears all other state.
     */
    @Override
    public void close() {
        closed = true;
        synchronized (decodeLock) {
            decodeLock.notifyAll();
            rawQueue.clear();
            decodedQueue.clear();
        }
        decoder.interrupt();
        disconnect();
    }
}
