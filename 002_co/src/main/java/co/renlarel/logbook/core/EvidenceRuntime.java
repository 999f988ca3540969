/*
 * Keeps a local evidence journal and, when a central URL is configured, syncs it to a central
 * service. Any thread can identify a capture and offer it to a bounded queue. One writer thread
 * drains the queue in batches, adds a pending gap record, appends both to an ".open" segment and
 * its index, forces them to disk, and seals the segment as ".seg" once it grows large or the
 * runtime closes. Searches, operations and rewind scans run on two small bounded pools; their
 * results reach the server thread through serverTasks, which deliver() empties each tick. An
 * uploader thread posts sealed segments and checkpoints its progress. close() must come last:
 * after it, posts are dropped and unwritten captures are counted lost.
 */
package co.renlarel.logbook.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The server's evidence runtime: it identifies captures and a writer thread appends them to the
 * open journal segment and its index; searches and operations run on bounded workers and hand
 * their results to the server thread through deliver(). With a central URL set, an upload thread
 * sends sealed segments to the central evidence service, which answers central searches, server
 * inventory, protects and aggregates.
 */
public final class EvidenceRuntime {
    /**
     * Total ordering: timestamp, then producer, sequence and event id, as RewindPlan.Accumulator
     * orders.
     */
    public static final Comparator<Evidence> ORDER = Comparator.comparingLong(Evidence::timestamp)
            .thenComparing(Evidence::producer_id).thenComparingLong(Evidence::sequence)
            .thenComparing(Evidence::event_id);

    /**
     * Capacity of the capture queue; once it is full, capture() counts the capture lost instead of
     * blocking the caller.
     */
    private static final int QUEUE = 16_384;
    /**
     * Cap on chat messages queued by message(); job callbacks queued through post() are not
     * counted against it.
     */
    private static final int MESSAGES = 4_096;
    /**
     * append() seals the open segment once its size reaches 16 MiB after a batch, so a segment can
     * run past this by up to one batch.
     */
    private static final long SEGMENT_BYTES = 16L * 1024 * 1024;
    /**
     * Below 64 MiB of usable space the writer sets lowSpace, which makes writable() false and
     * blocks persist(), but appends still go on.
     */
    private static final long MIN_FREE_BYTES = 64L * 1024 * 1024;
    /**
     * One second between progress reports in local() and scan().
     */
    private static final long PROGRESS_NANOS = 1_000_000_000L;
    /**
     * Rows per page in servers() and aggregate().
     */
    private static final int SUMMARY_PAGE = 50;

    /** A search or scan was interrupted or cancelled; unchecked and not an IOException. */
    public static final class BudgetReached extends RuntimeException {
        public BudgetReached() {
            // Suppression and the stack trace are turned off, so throwing this as a cancellation
            // signal costs little.
            super("Cancelled or budget reached", null, false, false);
        }
    }

    /** encoded() holds each event as Journal.JSON text, index-aligned with events(). */
    public record SearchResult(List<Evidence> events, boolean incomplete, String state, long examined,
                               List<String> encoded) {
        public SearchResult(List<Evidence> events, boolean incomplete, String state, long examined) {
            // Each event is encoded once, here, so callers can reuse the text; List.copyOf makes
            // the event list immutable and rejects null events.
            this(List.copyOf(events), incomplete, state, examined,
                    events.stream().map(Journal.JSON::toJson).toList());
        }
    }

    /** rows() are JSON object texts; page is 1-based. */
    public record SummaryResult(List<String> rows, int page, int pages, boolean incomplete, String message) {}

    /**
     * Directory for segments, their sidecars, quarantine, the central outbox, cases, exports,
     * rewinds and saved searches.
     */
    private final Path root;
    /**
     * Used only to build a LocalSearch.
     */
    private final Path legacy;
    private final Consumer<String> warn;
    /**
     * Loaded once; if loading fails, blank settings take its place, which disables central sync
     * and telemetry.
     */
    private final Settings settings;
    private final String serverId;
    private final String worldId;
    /** Fresh per run, so producer:sequence event ids never repeat across restarts. */
    private final String producer = UUID.randomUUID().toString();
    /**
     * Per-run counter; capture() and the writer's gap records both draw from it, so each event id
     * in a run is distinct. A number is taken before the queue offer, so a full queue leaves a
     * skipped number.
     */
    private final AtomicLong sequence = new AtomicLong();
    private final BlockingQueue<Evidence> queue = new ArrayBlockingQueue<>(QUEUE);
    /**
     * Captures accepted into the queue; durable counts those forced to disk, and lost counts
     * refusals, failed writes and captures left in the queue at close.
     */
    private final AtomicLong captured = new AtomicLong();
    private final AtomicLong durable = new AtomicLong();
    private final AtomicLong lost = new AtomicLong();
    /**
     * Messages turned away by message() because MESSAGES were already pending.
     */
    private final AtomicLong repliesDropped = new AtomicLong();
    /**
     * Messages queued but not yet run; each one is reserved in message() and released when it
     * runs.
     */
    private final AtomicInteger pendingMessages = new AtomicInteger();
    /**
     * Searches running right now, reported by status().
     */
    private final AtomicInteger queries = new AtomicInteger();
    /**
     * Hand-off from worker threads to the server thread; only deliver() runs these tasks, and
     * close() clears them.
     */
    private final ConcurrentLinkedQueue<Runnable> serverTasks = new ConcurrentLinkedQueue<>();
    /**
     * Two threads and 32 queued tasks; past that, submit throws RejectedExecutionException to
     * whoever called search() or operation().
     */
    private final ThreadPoolExecutor workers = pool(2, 32, "Logbook worker");
    /**
     * One thread and eight queued scans, kept apart from the search workers.
     */
    private final ThreadPoolExecutor rewinds = pool(1, 8, "Logbook rewind scan");
    private final Thread writer = new Thread(this::write, "Logbook evidence writer");
    private final Thread uploader = new Thread(this::upload, "Logbook central upload");
    /**
     * Null when no central URL is set; every central feature checks this first.
     */
    private final HttpClient http;
    /**
     * Lock for read-modify-write of the case files and saved-searches.json.
     */
    private final Object files = new Object();
    /**
     * Set once if storage could not be prepared; the writer and uploader then never start, and
     * every capture is refused.
     */
    private final String startFailure;
    /**
     * Class name of the last failed append; the next successful append clears it.
     */
    private volatile String writeFailure;
    private volatile boolean lowSpace;
    /**
     * Read by the writer, the uploader and post() without locking, so it is volatile.
     */
    private volatile boolean closed;
    /** Sealed segments the service holds (-1 before it answered), of sealedSegments; last failure. */
    private volatile int uploaded = -1, sealedSegments;
    private volatile String syncFailure;
    /** Pending gap span and count, written by the writer as one logbook.gap record. */
    private long gapSince = Long.MAX_VALUE, gapUntil, gapCount;
    // Writer thread only.
    private FileChannel channel;
    private Path open;
    private SegmentIndex index;
    /**
     * Largest segment number seen; new names are kept above it even if the clock runs back.
     */
    private long lastSegment;

    public EvidenceRuntime(Path root, Path worldSave, Path legacy, Consumer<String> warn, Consumer<String> info) {
        this.root = root;
        this.legacy = legacy;
        this.warn = warn;
        Settings loaded;
        try {
            // Settings live in config/logbook.properties, a sibling of the evidence root.
            loaded = Settings.load(root.resolveSibling("config").resolve("logbook.properties"));
        } catch (IOException | RuntimeException e) {
            warn.accept("Logbook settings unreadable (" + e + "); central sync and telemetry disabled");
            // Blank URL and tokens, telemetry off, zero retention.
            loaded = new Settings("", "", "", false, 0L);
        }
        settings = loaded;
        // TelemetryRetention.window is assigned through the class name, so this setting is shared
        // by every instance.
        TelemetryRetention.window = settings.telemetryRetentionMillis();
        String server = null, world = null, failure = null;
        try {
            Files.createDirectories(root);
            // Both ids persist: the server id under root, and the world id inside the world save
            // so it travels with the world.
            server = identity(root.resolve("server-id"));
            world = identity(Files.createDirectories(worldSave).resolve("logbook-world-id"));
            // Walks every segment, including ".open" ones. It raises lastSegment to the newest
            // name and seals each segment a previous run left open, all before the writer starts.
            for (Path segment : Journal.segments(root, true)) {
                lastSegment = Math.max(lastSegment, number(segment));
                if (segment.getFileName().toString().endsWith(".open")) recover(segment);
            }
        } catch (IOException | RuntimeException e) {
            // Any failure here marks storage unavailable for this run; ids still get fallback
            // values below.
            failure = e.getClass().getSimpleName() + ": " + e.getMessage();
            warn.accept("Local evidence storage unavailable; captures are refused and counted lost: " + failure);
        }
        // Without storage the ids are not stable; nothing is written under them anyway.
        serverId = server == null ? UUID.randomUUID().toString() : server;
        worldId = world == null ? UUID.randomUUID().toString() : world;
        startFailure = failure;
        writer.setDaemon(true);
        // The writer runs only with working storage; without it capture() refuses everything
        // because startFailure is set.
        if (failure == null) writer.start();
        http = settings.centralUrl().isEmpty() ? null
                : HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
        uploader.setDaemon(true);
        // The uploader needs both working storage and a configured URL.
        if (failure == null && http != null) uploader.start();
        info.accept("Logbook evidence runtime started: server=" + serverId + " world=" + worldId + "; "
                + CentralDiagnostics.configuration(settings));
    }

    /**
     * Core and maximum sizes are equal, so the pool grows to the thread count;
     * allowCoreThreadTimeOut lets idle threads exit after 30 seconds.
     */
    private static ThreadPoolExecutor pool(int threads, int queued, String name) {
        // The default abort policy throws RejectedExecutionException when the queue is full.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(queued), task -> {
                    Thread thread = new Thread(task, name);
                    // Daemon threads do not keep the JVM alive when the server stops.
                    thread.setDaemon(true);
                    return thread;
                });
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    /** A lowercase UUID kept in file; created on first use. */
    private static String identity(Path file) throws IOException {
        if (Files.isRegularFile(file)) {
            String id = Files.readString(file).strip();
            // Content that does not match, such as uppercase hex or extra text, is replaced by a
            // new id, which changes the identity.
            if (id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) return id;
        }
        String id = UUID.randomUUID().toString();
        Journal.atomicText(file, id + "\n");
        return id;
    }

    /** Segment names are their creation time in millis, zero-padded so name order is write order. */
    private static long number(Path segment) {
        try {
            return Long.parseLong(base(segment));
        } catch (NumberFormatException foreign) {
            return 0L;
        }
    }

    private static String base(Path segment) {
        // Only the last extension is stripped, so "X.index" and "X.open" both give "X"; a name
        // without a dot is returned as it is.
        String name = segment.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * Seals a segment left open by a crash: the bytes after the last good frame go to quarantine,
     * and a recovery note spans from its newest event to now, since queued captures died with it.
     */
    private void recover(Path segment) throws IOException {
        SegmentIndex recovered = new SegmentIndex();
        // Starts at the segment's creation time, so a segment with no readable events still gets a
        // span beginning at its name.
        long[] newest = {number(segment)};
        // Reads every good frame with no limit and rebuilds the index from the events it sees.
        Journal.Read read = Journal.read(segment, event -> {
            recovered.add(event);
            newest[0] = Math.max(newest[0], event.timestamp());
        }, Long.MAX_VALUE);
        try (FileChannel file = FileChannel.open(segment, StandardOpenOption.READ, StandardOpenOption.WRITE)) {
            // read.bytes() is the offset just past the last good frame; anything beyond it is a
            // torn or corrupt tail.
            if (read.bytes() < file.size()) {
                Path tail = Files.createDirectories(root.resolve("quarantine")).resolve(base(segment) + ".tail");
                try (FileChannel out = FileChannel.open(tail, StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                    // The tail is copied to quarantine/<base>.tail and forced to disk before the
                    // segment is cut, so those bytes are kept before the truncation.
                    file.transferTo(read.bytes(), file.size() - read.bytes(), out);
                    out.force(true);
                }
                file.truncate(read.bytes());
                file.force(true);
            }
        }
        String reason = read.warning() == null ? "unclean shutdown; queued captures may be missing" : read.warning();
        // The note spans from the newest recovered event to now; recoveryIntersects() reads this
        // span back.
        Journal.atomicText(sidecar(segment, ".recovery"), Journal.JSON.toJson(Map.of(
                "after", newest[0], "before", System.currentTimeMillis(), "reason", reason)));
        // The index is saved under the open name before the move; sidecars are keyed by base name,
        // so they still match after the rename to ".seg".
        recovered.save(segment);
        Files.move(segment, sealed(segment), StandardCopyOption.ATOMIC_MOVE);
        warn.accept("Recovered evidence segment " + segment.getFileName() + " (" + read.records() + " events; " + reason + ")");
    }

    public String serverId() {
        return serverId;
    }

    public String worldId() {
        return worldId;
    }

    public boolean acceptingCaptures() {
        return !closed && startFailure == null;
    }

    public boolean telemetryEnabled() {
        return settings.telemetry();
    }

    /** Thread-safe. Telemetry is skipped, not lost, while disabled; any other refusal is a loss. */
    public boolean capture(Evidence.Capture capture, boolean telemetry) {
        // The telemetry check comes first, so a disabled telemetry capture is neither queued nor
        // counted lost.
        if (telemetry && !settings.telemetry()) return false;
        // offer() never blocks; a full queue is handled like a closed runtime.
        if (!acceptingCaptures()
                || !queue.offer(capture.identify(serverId, worldId, producer, sequence.getAndIncrement()))) {
            captureRejected(capture.timestamp());
            return false;
        }
        captured.incrementAndGet();
        return true;
    }

    public void captureRejected(long at) {
        // A single instant, so the gap spans [at, at] with a count of one.
        captureRejected(at, at, 1L);
    }

    /** Counts the loss and leaves a logbook.gap record over [since, now] for searches to warn on. */
    public void captureRejected(long since, long now, long count) {
        // The loss counts at once; the gap record itself waits for the writer's next pass.
        lost.addAndGet(count);
        synchronized (queue) {
            // Pending spans widen. For example, pending [100, 200] with count 3, then a rejection
            // over [50, 60] with count 2, gives [50, 200] with count 5.
            gapSince = Math.min(gapSince, since);
            gapUntil = Math.max(gapUntil, now);
            gapCount += count;
        }
    }

    public long lost() {
        return lost.get();
    }

    public boolean writable() {
        // Also false while the queue is full at this moment, so a caller can see it flip back
        // soon.
        return startFailure == null && writeFailure == null && !closed && !lowSpace
                && queue.remainingCapacity() > 0;
    }

    /** Queues chat output for the server thread; past the bound it is dropped and counted. */
    public void message(Runnable message) {
        // Increment-then-check reserves a slot without a lock; the overshoot is undone when the
        // bound is passed.
        if (pendingMessages.incrementAndGet() > MESSAGES) {
            pendingMessages.decrementAndGet();
            repliesDropped.incrementAndGet();
            return;
        }
        serverTasks.add(() -> {
            // Released before the message runs, so a message that throws still frees its slot.
            pendingMessages.decrementAndGet();
            message.run();
        });
    }

    private void post(Runnable callback) {
        // After close, callbacks are dropped silently and nothing counts them.
        if (!closed) serverTasks.add(callback);
    }

    /** Server thread, last in every tick: runs queued messages and job callbacks. */
    public void deliver() {
        // Work queued while delivering waits for the next tick.
        for (int count = serverTasks.size(); count > 0; count--) {
            Runnable next = serverTasks.poll();
            // poll can come back empty only if another thread drained the queue as well.
            if (next == null) return;
            try {
                next.run();
            } catch (RuntimeException | LinkageError e) {
                warn.accept("Logbook delivery failed: " + e);
            }
        }
    }

    public Future<?> search(Query query, Function<String, String> names, Consumer<String> progress,
            Consumer<SearchResult> completed) {
        // Any source other than "central" scans locally; only "combined" also asks the service
        // afterwards.
        String source = query.filters().getOrDefault("source", "local");
        // The returned Future can be cancelled; interruption makes local() or central() return
        // null, so no result is posted.
        return workers.submit(() -> {
            queries.incrementAndGet();
            try {
                SearchResult result = source.equals("central") ? central(query) : local(query, names, progress);
                // Null means cancelled, so no result is delivered.
                if (result == null) return;
                if (source.equals("combined")) {
                    // Local results first; the merged result follows in a later tick, after the
                    // service answered, so the local page is shown before it is replaced.
                    SearchResult first = new SearchResult(result.events(), true,
                            result.state() + "; central pending; merged results follow", result.examined());
                    // The latch keeps the worker from posting the merged result until the server
                    // thread has shown the local page, so the two always reach completed in that
                    // order.
                    CountDownLatch shown = new CountDownLatch(1);
                    post(() -> {
                        try {
                            completed.accept(first);
                        } finally {
                            shown.countDown();
                        }
                    });
                    // The central request runs while the local page waits for the server thread.
                    SearchResult central = central(query);
                    if (central == null) return;
                    try {
                        shown.await();
                    } catch (InterruptedException cancelled) {
                        // Interruption here means the job was cancelled, so no merged result is
                        // posted.
                        return;
                    }
                    result = merge(result, central);
                }
                SearchResult done = result;
                post(() -> completed.accept(done));
            } finally {
                queries.decrementAndGet();
            }
        });
    }

    /** Null when cancelled. Combined scope asks for this server's evidence unless servers= names others. */
    private SearchResult central(Query query) {
        // Without a client, the result is an empty partial one whose state describes the
        // configuration.
        if (http == null) return new SearchResult(List.of(), true, "central unavailable: " + syncStatus(), 0L);
        try {
            List<Evidence> events = new ArrayList<>();
            JsonObject reply = central("/v1/search", settings.centralQueryToken(), request(query));
            // Each reply event is decoded with the journal's Gson into an Evidence.
            for (JsonElement event : reply.getAsJsonArray("events")) events.add(Journal.JSON.fromJson(event, Evidence.class));
            // Sorted newest first, matching local results.
            events.sort(ORDER.reversed());
            // A total above the returned count means the service truncated the list. examined
            // counts only returned events, not all matches.
            long matches = reply.get("matches").getAsLong();
            return new SearchResult(events, matches > events.size(), "Search complete"
                    + (matches > events.size() ? "; showing newest " + events.size() + " matching events" : "")
                    + "; central evidence service", events.size());
        } catch (InterruptedException cancelled) {
            return null;
        } catch (IOException | RuntimeException e) {
            // Every failure state starts with "central unavailable:", the prefix merge() tests
            // for.
            return new SearchResult(List.of(), true, "central unavailable: " + CentralDiagnostics.failure(e), 0L);
        }
    }

    private Map<String, Object> request(Query query) {
        // A copy, so putIfAbsent never changes the query's own filters.
        Map<String, String> filters = new HashMap<>(query.filters());
        // Combined scope defaults servers to this server's id; an explicit servers filter is left
        // as it is.
        if ("combined".equals(filters.get("source"))) filters.putIfAbsent("servers", serverId);
        // Map.of rejects null values, so filters, after and before must be present; the HashMap
        // copy leaves room for box and group.
        Map<String, Object> body = new HashMap<>(Map.of("filters", filters, "after", query.after(), "before", query.before()));
        if (query.box() != null) body.put("box", query.box());
        return body;
    }

    /** Local and central events by event id, newest 200; a central failure leaves the local result partial. */
    private static SearchResult merge(SearchResult local, SearchResult central) {
        // A failed central half keeps the local events and marks the result incomplete.
        if (central.state().startsWith("central unavailable:")) {
            return new SearchResult(local.events(), true, local.state() + "; " + central.state(), local.examined());
        }
        Map<String, Evidence> events = new LinkedHashMap<>();
        // Local events go in first with put, central ones with putIfAbsent, so the local copy wins
        // on a shared event id.
        for (Evidence event : local.events()) events.put(event.event_id(), event);
        for (Evidence event : central.events()) events.putIfAbsent(event.event_id(), event);
        // For example, 150 local and 120 central events with 30 shared give 240 distinct events;
        // the newest 200 are kept and the result is marked incomplete.
        List<Evidence> merged = events.values().stream().sorted(ORDER.reversed()).limit(200).toList();
        // The scope marker changes only if the local state text contains "; local only;".
        return new SearchResult(merged, local.incomplete() || central.incomplete() || events.size() > 200,
                local.state().replace("; local only;", "; local and central;"), local.examined() + central.examined());
    }

    /** A GET without body, else a JSON POST; any status but 2xx is an HttpFailure. */
    private JsonObject central(String path, String token, Object body) throws IOException, InterruptedException {
        // One trailing slash is dropped from the URL so the path joins without a doubled slash.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(settings.centralUrl().replaceAll("/$", "") + path))
                .timeout(Duration.ofSeconds(10)).header("Authorization", "Bearer " + token);
        // With no body the builder keeps its default GET.
        if (body != null) request.header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(Journal.JSON.toJson(body)));
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // Integer division keeps only the status class: 204 gives 2 and passes, 301 gives 3 and
        // throws.
        if (response.statusCode() / 100 != 2) throw new CentralDiagnostics.HttpFailure(response.statusCode());
        // The body must be a JSON object; anything else throws at runtime.
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /**
     * Upload thread: sends sealed segments in name order, one request each, and checkpoints the
     * count per URL and service generation, so a restart resumes and a new URL or generation
     * starts over.
     */
    private void upload() {
        Path outbox = root.resolve("central-outbox");
        while (!closed) {
            try {
                // Sealed segments only, listed in name order, which is write order.
                List<Path> sealed = Journal.segments(root, false);
                sealedSegments = sealed.size();
                // uploaded starts at -1, so the first pass always contacts the service; later
                // passes skip the network until a new sealed segment appears.
                if (uploaded < sealed.size()) {
                    // The checkpoint key combines the URL and the service's current generation, so
                    // a changed service reads a different count and starts over.
                    String target = OutboxState.target(settings.centralUrl(), central("/v1/generation",
                            settings.centralToken(), null).get("generation").getAsString());
                    int done = OutboxState.checkpoint(outbox, target);
                    // The loop stops between segments when the runtime closes.
                    for (; done < sealed.size() && !closed; done++) {
                        List<Evidence> events = new ArrayList<>();
                        // The whole segment is read into memory and posted as one request.
                        Journal.read(sealed.get(done), events::add, Long.MAX_VALUE);
                        central("/v1/events", settings.centralToken(), Map.of("events", events));
                        // The checkpoint is written after each accepted post, so after a crash at
                        // most one segment is sent again.
                        OutboxState.write(outbox, target, done + 1);
                    }
                    uploaded = done;
                }
                // A pass without errors, even one that sends nothing, clears the last failure.
                syncFailure = null;
            } catch (InterruptedException stop) {
                return;
            } catch (IOException | RuntimeException e) {
                syncFailure = CentralDiagnostics.failure(e);
            }
            // Polls each second, or every five seconds after a failure; close() unparks the thread
            // early.
            LockSupport.parkNanos(syncFailure == null ? 1_000_000_000L : 5_000_000_000L);
        }
    }

    /** Null when cancelled. */
    private SearchResult local(Query query, Function<String, String> names, Consumer<String> progress) {
        LocalSearch search = new LocalSearch(root, legacy, serverId, query, names);
        try {
            long report = System.nanoTime() + PROGRESS_NANOS;
            // step() returns true when the search is done; each call does a bounded slice, so
            // progress is checked between slices.
            while (!search.step()) {
                if (System.nanoTime() >= report) {
                    // The text is taken on the worker so the posted callback does not touch the
                    // search from the server thread.
                    String text = search.progress();
                    post(() -> progress.accept(text));
                    report = System.nanoTime() + PROGRESS_NANOS;
                }
            }
            // The current loss count goes into the result so it can warn about lost captures.
            return search.result(lost(), null);
        } catch (BudgetReached cancelled) {
            return null;
        } catch (IOException e) {
            // Events found before the I/O error are still returned, marked incomplete.
            SearchResult partial = search.result(lost(), "local source unreadable (" + e.getClass().getSimpleName() + ")");
            return new SearchResult(partial.events(), true, "local storage unavailable: " + partial.state(), partial.examined());
        } catch (RuntimeException e) {
            // A runtime failure after interruption is treated as cancellation, not as an error.
            if (Thread.currentThread().isInterrupted()) return null;
            SearchResult partial = search.result(lost(), "search failed (" + e.getClass().getSimpleName() + ")");
            return new SearchResult(partial.events(), true, "failed: " + partial.state(), partial.examined());
        } finally {
            try {
                // Errors while closing the search are ignored; the result is already built.
                search.close();
            } catch (IOException ignored) {
            }
        }
    }

    public Future<?> operation(Callable<String> task, Consumer<String> result) {
        return operation(task, result, false);
    }

    /** remote marks work that talks to the central service; its failures are reported secret-free. */
    public Future<?> operation(Callable<String> task, Consumer<String> result, boolean remote) {
        return run(workers, task, result, remote);
    }

    /** Long rewind scans get their own worker so they do not hold up searches. */
    public Future<?> rewindOperation(Callable<String> task, Consumer<String> result) {
        return run(rewinds, task, result, false);
    }

    private Future<?> run(ExecutorService pool, Callable<String> task, Consumer<String> result, boolean remote) {
        // Every outcome except cancellation posts exactly one string to result on the server
        // thread.
        return pool.submit(() -> {
            String text;
            try {
                text = task.call();
            } catch (BudgetReached | InterruptedException cancelled) {
                return;
            } catch (Exception | LinkageError e) {
                if (Thread.currentThread().isInterrupted()) return;
                // Remote IOExceptions are described by CentralDiagnostics.failure; other errors
                // use their message, or their class name when the message is null.
                text = "Failed: " + (remote && e instanceof IOException ? CentralDiagnostics.failure(e)
                        : e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            }
            String value = text;
            post(() -> result.accept(value));
        });
    }

    /** Writes the snapshot as JSON lines to a new file under exports/. */
    public String export(List<Evidence> events) throws IOException {
        // The name combines millis with eight characters of a random UUID, so two exports in the
        // same millisecond do not clash.
        Path file = Files.createDirectories(root.resolve("exports")).resolve("export-" + System.currentTimeMillis()
                + "-" + UUID.randomUUID().toString().substring(0, 8) + ".jsonl");
        StringBuilder text = new StringBuilder();
        for (Evidence event : events) text.append(Journal.JSON.toJson(event)).append('\n');
        Journal.atomicText(file, text.toString());
        return "Exported " + events.size() + " events to " + file;
    }

    /** Keeps a copy of the event under its case, one file per case. */
    public String protect(Evidence event, String caseId, String scope) throws IOException, InterruptedException {
        // The file name comes from LegacyReader.digest of the case id, giving one file per case.
        Path file = Files.createDirectories(root.resolve("cases"))
                .resolve(LegacyReader.digest(caseId, new byte[0]) + ".json");
        // The lock serialises read-modify-write with other case and saved-search updates in this
        // runtime.
        synchronized (files) {
            JsonObject record = object(file);
            record.addProperty("case", caseId);
            JsonObject events = record.has("events") ? record.getAsJsonObject("events") : new JsonObject();
            // Keyed by event id, so protecting the same event again replaces its stored copy.
            events.add(event.event_id(), Journal.JSON.toJsonTree(event));
            record.add("events", events);
            Journal.atomicText(file, record.toString());
        }
        // Central protection is asked for only when scope is not "local". It runs after the local
        // file is written and outside the lock, so a central failure propagates while leaving the
        // local copy in place.
        return "Protected " + event.event_id() + " under case " + caseId + " in local storage"
                + (scope.equals("local") ? ""
                : http == null ? "; central protection unavailable: " + syncStatus()
                : "; central holds " + central("/v1/protect", settings.centralQueryToken(),
                        Map.of("event_id", event.event_id(), "case", caseId)).get("events") + " events under this case");
    }

    public String saveSearch(String owner, String name, String query) throws IOException {
        Path file = root.resolve("saved-searches.json");
        synchronized (files) {
            JsonObject all = object(file);
            JsonObject mine = all.has(owner) ? all.getAsJsonObject(owner) : new JsonObject();
            // A search saved under an existing name overwrites the earlier query.
            mine.addProperty(name, query);
            all.add(owner, mine);
            Journal.atomicText(file, all.toString());
        }
        return "Saved search " + name + "; run it with /logbook run " + name;
    }

    public String loadSearch(String owner, String name) throws IOException {
        synchronized (files) {
            // getAsJsonObject returns null for an owner who has saved nothing.
            JsonObject mine = object(root.resolve("saved-searches.json")).getAsJsonObject(owner);
            // A missing search comes back as failure text, not an exception.
            return mine != null && mine.has(name) ? mine.get(name).getAsString()
                    : "Failed: No saved search named " + name;
        }
    }

    private static JsonObject object(Path file) throws IOException {
        // A missing file reads as an empty object; malformed content throws from the parser.
        return Files.exists(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : new JsonObject();
    }

    /** The servers the central service holds evidence of, one JSON row each. */
    public SummaryResult servers(int page) throws IOException, InterruptedException {
        // run() turns this exception's message into the "Failed:" reply.
        if (http == null) throw new IllegalStateException("Central server inventory unavailable: " + syncStatus());
        List<String> rows = new ArrayList<>();
        for (JsonElement server : central("/v1/servers", settings.centralQueryToken(), null).getAsJsonArray("servers")) {
            rows.add(server.toString());
        }
        // Ceiling division with at least one page: 0 rows give 1 page, 101 rows give 3.
        int pages = Math.max(1, (rows.size() + SUMMARY_PAGE - 1) / SUMMARY_PAGE);
        if (page < 1 || page > pages) throw new IllegalArgumentException("Page must be 1.." + pages);
        // A view of rows for the requested page; the last page may be shorter.
        return new SummaryResult(rows.subList((page - 1) * SUMMARY_PAGE, Math.min(rows.size(), page * SUMMARY_PAGE)),
                page, pages, false, "The central evidence service holds evidence of " + rows.size() + " servers");
    }

    /**
     * Counts the snapshot by group, most frequent first; time groups by UTC hour in time order.
     * A central query is counted by the service over all it holds.
     */
    public SummaryResult aggregate(Query query, List<Evidence> snapshot, boolean partial, String group, int page)
            throws IOException, InterruptedException {
        boolean central = query.filters().getOrDefault("source", "local").equals("central");
        if (central && http == null) {
            throw new IllegalStateException("Central aggregation unavailable: " + syncStatus());
        }
        Map<String, Long> counts = new HashMap<>();
        // For a central query the service does the counting; the local snapshot is dropped and the
        // counts are treated as complete.
        if (central) {
            Map<String, Object> request = request(query);
            request.put("group", group);
            JsonObject reply = central("/v1/search", settings.centralQueryToken(), request);
            for (var count : reply.getAsJsonObject("counts").entrySet()) counts.put(count.getKey(), count.getValue().getAsLong());
            snapshot = List.of();
            partial = false;
        }
        for (Evidence e : snapshot) {
            String value = switch (group) {
                case "action" -> e.action();
                case "actor_id" -> e.actor_id();
                case "server_id" -> e.server_id();
                // The text before the first colon, or empty when there is none: "a:b" gives "a".
                case "namespace" -> e.object_id().contains(":") ? e.object_id().substring(0, e.object_id().indexOf(':')) : "";
                case "object_id" -> e.object_id();
                case "outcome" -> e.outcome();
                case "dimension" -> e.dimension();
                // Rounds down to the UTC hour in millis; floorDiv also rounds negative times
                // downward. For example, 7,200,001 gives 7,200,000.
                case "time" -> Long.toString(Math.floorDiv(e.timestamp(), 3_600_000L) * 3_600_000L);
                default -> throw new IllegalArgumentException("Unsupported aggregation group");
            };
            counts.merge(value, 1L, Long::sum);
        }
        // Time groups sort by the numeric hour; other groups sort by count, highest first, with
        // ties broken by ascending key.
        Comparator<Map.Entry<String, Long>> order = group.equals("time")
                ? Comparator.comparingLong(entry -> Long.parseLong(entry.getKey()))
                : Map.Entry.<String, Long>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey());
        var rows = counts.entrySet().stream().sorted(order).toList();
        int pages = Math.max(1, (rows.size() + SUMMARY_PAGE - 1) / SUMMARY_PAGE);
        if (page < 1 || page > pages) throw new IllegalArgumentException("Page must be 1.." + pages);
        List<String> encoded = new ArrayList<>();
        for (var row : rows.subList((page - 1) * SUMMARY_PAGE, Math.min(rows.size(), page * SUMMARY_PAGE))) {
            JsonObject value = new JsonObject();
            value.addProperty("value", row.getKey());
            value.addProperty("event_count", row.getValue());
            encoded.add(value.toString());
        }
        // The central message sums the service's counts; the local one counts the snapshot.
        return new SummaryResult(encoded, page, pages, partial, central
                ? "Counted " + counts.values().stream().mapToLong(Long::longValue).sum()
                        + " central events matching the search by " + group
                : "Counted " + snapshot.size() + " events of this snapshot by " + group
                + (partial ? "; the snapshot is partial, so counts are lower bounds" : ""));
    }

    /** Every v2 event of this server, world and dimension that the query matches; its limit is not applied. */
    public RewindPlan prepareRewind(Query query, String dimension, Consumer<String> progress) throws IOException {
        // The accumulator receives every matching event without limit and builds the plan in
        // finish().
        var plan = new RewindPlan.Accumulator(serverId, worldId, dimension);
        scan(query, dimension, plan::add, progress);
        return plan.finish();
    }

    public List<Evidence> prepareRewindEvidence(Query query, String dimension) throws IOException {
        List<Evidence> events = new ArrayList<>();
        scan(query, dimension, events::add, null);
        // Sorted oldest first, unlike search results.
        events.sort(ORDER);
        return events;
    }

    private void scan(Query query, String dimension, Consumer<Evidence> consumer, Consumer<String> progress)
            throws IOException {
        List<Path> segments = Journal.segments(root, true);
        long records = 0, report = System.nanoTime() + PROGRESS_NANOS;
        int done = 0;
        for (Path segment : segments) {
            done++;
            // A sealed segment is skipped when its index rules out the query; open segments have
            // no saved index and are always read.
            if (segment.getFileName().toString().endsWith(".seg") && !SegmentIndex.mightMatchRewind(segment, query)) continue;
            try (Journal.Cursor cursor = cursor(segment)) {
                // Each step is bounded by the search slice limits for time, bytes and records, and
                // returns true at the segment's end. Only events of this server, world and
                // dimension that the query matches reach the consumer.
                while (!cursor.step(event -> {
                    if (event.server_id().equals(serverId) && event.world_id().equals(worldId)
                            && event.dimension().equals(dimension) && query.matches(event)) consumer.accept(event);
                }, System.nanoTime() + LocalSearch.SLICE_NANOS, LocalSearch.SLICE_BYTES, LocalSearch.SLICE_RECORDS)) {
                    if (progress != null && System.nanoTime() >= report) {
                        // done - 1 counts the files already finished; records adds the current
                        // cursor's progress.
                        String text = "Read " + (done - 1) + "/" + segments.size() + " files, "
                                + (records + cursor.records()) + " records";
                        post(() -> progress.accept(text));
                        report = System.nanoTime() + PROGRESS_NANOS;
                    }
                }
                records += cursor.records();
            }
        }
    }

    /** An open segment may be sealed between listing and opening. */
    private static Journal.Cursor cursor(Path segment) throws IOException {
        try {
            return new Journal.Cursor(segment);
        } catch (NoSuchFileException sealedMeanwhile) {
            // If the ".open" name vanished, the writer has sealed it, so the ".seg" name is tried.
            return new Journal.Cursor(sealed(segment));
        }
    }

    public String persistRewind(RewindPlan plan) throws IOException {
        return persist(plan.id(), plan.id(), plan);
    }

    public String persistShipRewind(ShipRewindPlan plan) throws IOException {
        // The "ship-" prefix keeps ship plans from sharing a file name with a plain plan of the
        // same id.
        return persist("ship-" + plan.id(), plan.id(), plan);
    }

    /** Saved atomically under rewinds/ before any world change; returns exactly the plan id. */
    private String persist(String name, String id, Object plan) throws IOException {
        // Refuses whenever writable() is false, which includes low space and a momentarily full
        // queue.
        if (!writable()) throw new IOException("Local evidence storage is not writable");
        Journal.atomicText(Files.createDirectories(root.resolve("rewinds")).resolve(name + ".json"),
                Journal.JSON.toJson(plan));
        return id;
    }

    /** Central sync state: the configuration while disabled, else endpoint, uploaded sealed segments and last failure. */
    private String syncStatus() {
        // Without a client, the configuration explains why central sync is off.
        if (http == null) return CentralDiagnostics.configuration(settings);
        String failure = syncFailure;
        return CentralDiagnostics.endpoint(settings.centralUrl())
                + (uploaded < 0 ? " not yet verified" : " uploaded=" + uploaded + "/" + sealedSegments)
                + (failure == null ? "" : "; failed: " + failure);
    }

    public String status() {
        // Precedence: start failure, then closed, then write failure, then low space.
        String local = startFailure != null ? "unavailable: " + startFailure
                : closed ? "closed"
                : writeFailure != null ? "degraded: " + writeFailure
                : lowSpace ? "degraded: less than 64 MiB free" : "writable " + root;
        long segments = 0, quarantined = 0;
        try {
            segments = Journal.segments(root, true).size();
            Path quarantine = root.resolve("quarantine");
            // Counts every entry in quarantine, one per recovered torn tail.
            if (Files.isDirectory(quarantine)) try (var list = Files.list(quarantine)) {
                quarantined = list.count();
            }
        } catch (IOException e) {
            // Counting problems are noted, but the status is still returned.
            local += " (inventory unreadable)";
        }
        return "Local=" + local + " captured=" + captured + " durable=" + durable + " queued=" + queue.size()
                + " lost=" + lost + " segments=" + segments + " quarantined=" + quarantined
                + " sync=" + syncStatus() + " queries=" + queries + " replies_dropped=" + repliesDropped;
    }

    /** Last in the server's stop hook: cancels jobs, drains the queue and seals the open segment. */
    public void close() {
        // A second call returns at once.
        if (closed) return;
        // Set first so new captures and posts are refused and the writer makes its final draining
        // pass.
        closed = true;
        // shutdownNow interrupts running jobs; they end through InterruptedException or
        // BudgetReached and post nothing.
        workers.shutdownNow();
        rewinds.shutdownNow();
        try {
            // Waits up to 30 seconds for the writer to drain the queue and seal the open segment.
            writer.join(30_000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Whatever the writer did not take is counted lost.
        long left = queue.size();
        queue.clear();
        lost.addAndGet(left);
        // Pending messages and callbacks are discarded without running.
        serverTasks.clear();
        // Wakes the uploader from its sleep so it sees closed.
        LockSupport.unpark(uploader);
        if (http != null) {
            try {
                uploader.join(10_000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            http.shutdownNow();
        }
    }

    private void write() {
        List<Evidence> batch = new ArrayList<>();
        long spaceChecked = 0;
        while (true) {
            // Read before polling, so the pass that sees closed drains the whole queue, writes it
            // and then exits.
            boolean stopping = closed;
            try {
                // Waits at most 250 ms, so closing and pending gaps are noticed even when no
                // captures arrive.
                Evidence first = queue.poll(250, TimeUnit.MILLISECONDS);
                if (first != null) batch.add(first);
            } catch (InterruptedException ignored) {
            }
            // Outside shutdown a batch holds at most 1,024 captures: the polled one plus 1,023
            // more.
            queue.drainTo(batch, stopping ? Integer.MAX_VALUE : 1_023);
            // Only the captures count as durable or lost; the gap record added below does not.
            int events = batch.size();
            synchronized (queue) {
                if (gapCount > 0) {
                    // The gap record takes gapSince as its timestamp and carries the span as text
                    // in gap_start and gap_end, which gapIntersects() parses.
                    batch.add(new Evidence.Capture(gapSince, "", "", "unknown", "logbook.gap", "observed",
                            "logbook:unknown", 0, 0, 0, "logbook:capture_gap", gapCount, "logbook:runtime", Map.of(
                            "gap_start", Long.toString(gapSince), "gap_end", Long.toString(gapUntil),
                            "location_kind", "placeholder; a capture gap has no location",
                            "meaning", "Captures in this span were refused or lost; absence of evidence proves nothing"))
                            .identify(serverId, worldId, producer, sequence.getAndIncrement()));
                    gapSince = Long.MAX_VALUE;
                    gapUntil = 0;
                    gapCount = 0;
                }
            }
            // Empty passes skip append(), so no segment is opened while idle.
            if (!batch.isEmpty()) append(batch, events);
            // Free space is checked at most every five seconds; a failed check leaves the previous
            // value.
            if (System.nanoTime() - spaceChecked > 5_000_000_000L) {
                spaceChecked = System.nanoTime();
                try {
                    lowSpace = Files.getFileStore(root).getUsableSpace() < MIN_FREE_BYTES;
                } catch (IOException ignored) {
                }
            }
            if (stopping) break;
        }
        try {
            // Seal failure leaves the ".open" file, which the next start recovers.
            seal();
        } catch (IOException e) {
            warn.accept("Evidence segment left open; it is recovered at next start: " + e);
        }
    }

    /** The first events entries are captures; anything after is the gap record. */
    private void append(List<Evidence> batch, int events) {
        try {
            if (channel == null) {
                // Names rise strictly: if the last segment was 1000 and the clock reads 990, the
                // new one is 1001.
                lastSegment = Math.max(System.currentTimeMillis(), lastSegment + 1);
                // Zero-padded to 16 digits so name order matches numeric order.
                open = root.resolve(String.format("%016d.open", lastSegment));
                // CREATE_NEW fails rather than reuse an existing file.
                channel = FileChannel.open(open, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                index = new SegmentIndex();
            }
            for (Evidence event : batch) {
                Journal.append(channel, event);
                index.add(event);
            }
            // Data is forced once per batch before the captures count as durable.
            channel.force(false);
            durable.addAndGet(events);
            if (writeFailure != null) warn.accept("Local evidence storage writes again");
            writeFailure = null;
            if (channel.size() >= SEGMENT_BYTES) seal();
        } catch (IOException | RuntimeException e) {
            if (writeFailure == null) warn.accept("Evidence write failed; captures are counted lost: " + e);
            writeFailure = e.getClass().getSimpleName();
            // The loss span runs from the oldest failed capture to now; the gap record itself is
            // left out.
            long since = Long.MAX_VALUE;
            for (Evidence event : batch.subList(0, events)) since = Math.min(since, event.timestamp());
            if (events > 0) captureRejected(since, System.currentTimeMillis(), events);
            try {
                channel.close();
            } catch (IOException | RuntimeException ignored) {
            }
            // The failed segment stays open and is recovered at the next start.
            channel = null;
        }
        // The batch is cleared on success and on failure alike, so failed events are not retried.
        batch.clear();
    }

    private void seal() throws IOException {
        if (channel == null) return;
        // Forced with metadata and its index saved before the rename, so a ".seg" name appears
        // only once its data and index are written.
        channel.force(true);
        channel.close();
        channel = null;
        index.save(open);
        Files.move(open, sealed(open), StandardCopyOption.ATOMIC_MOVE);
    }

    /** X.open and X.seg share their sidecars: X.index, X.recovery. */
    static Path sidecar(Path segment, String suffix) {
        // Only the last extension is swapped, so any segment name maps to its sidecar.
        return segment.resolveSibling(base(segment) + suffix);
    }

    static Path sealed(Path open) {
        // Used both for sealing and for finding a segment that was sealed meanwhile.
        return open.resolveSibling(base(open) + ".seg");
    }

    /** True when the segment was recovered after a crash and its missing span overlaps the query. */
    static boolean recoveryIntersects(Path segment, Query query) throws IOException {
        Path note = sidecar(segment, ".recovery");
        if (!Files.exists(note)) return false;
        try {
            JsonObject span = JsonParser.parseString(Files.readString(note)).getAsJsonObject();
            // Overlap test: a note spanning 100 to 200 against a query over [150, 300) gives 100 <
            // 300 and 200 >= 150, so it is true.
            return span.get("after").getAsLong() < query.before() && span.get("before").getAsLong() >= query.after();
        } catch (RuntimeException unreadable) {
            // An unreadable note counts as overlapping, so the search still warns.
            return true;
        }
    }

    /** True when the event is a capture gap whose span [gap_start, gap_end] overlaps [after, before). */
    static boolean gapIntersects(Evidence event, Query query) {
        // Only gap records can match; every other action gives false.
        if (!event.action().equals("logbook.gap")) return false;
        try {
            // The same overlap test as recoveryIntersects(), applied to the gap's metadata.
            return Long.parseLong(event.metadata().get("gap_start")) < query.before()
                    && Long.parseLong(event.metadata().get("gap_end")) >= query.after();
        } catch (NumberFormatException unreadable) {
            // Unparseable bounds count as overlapping, so the gap is still reported.
            return true;
        }
    }
}
