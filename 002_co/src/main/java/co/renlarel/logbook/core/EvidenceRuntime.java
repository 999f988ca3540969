package co.renlarel.logbook.core;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Function;

/** Local evidence runtime: the server's journal writer, search and job host. */
public final class EvidenceRuntime {
    /** Ascending: timestamp, then producer, sequence and event id, as RewindPlan orders. */
    public static final Comparator<Evidence> ORDER = Comparator.comparingLong(Evidence::timestamp)
            .thenComparing(Evidence::producer_id).thenComparingLong(Evidence::sequence)
            .thenComparing(Evidence::event_id);

    /** A search or scan was interrupted or cancelled; unchecked and not an IOException. */
    public static final class BudgetReached extends RuntimeException {
        public BudgetReached() {
            super("Cancelled or budget reached", null, false, false);
        }
    }

    /** encoded() holds each event as Journal.JSON text, index-aligned with events(). */
    public record SearchResult(List<Evidence> events, boolean incomplete, String state, long examined,
                               List<String> encoded) {
        public SearchResult(List<Evidence> events, boolean incomplete, String state, long examined) {
            this(List.copyOf(events), incomplete, state, examined,
                    events.stream().map(Journal.JSON::toJson).toList());
        }
    }

    /** rows() are JSON object texts. */
    public record SummaryResult(List<String> rows, int page, int pages, boolean incomplete, String message) {}

    public EvidenceRuntime(Path root, Path worldSave, Path legacy, Consumer<String> warn, Consumer<String> info) {
    }

    public String serverId() { return ""; }
    public String worldId() { return ""; }
    public boolean capture(Evidence.Capture capture, boolean telemetry) { return false; }
    public boolean acceptingCaptures() { return false; }
    public boolean telemetryEnabled() { return false; }
    public void captureRejected(long at) {}
    public void captureRejected(long since, long now, long count) {}
    public long lost() { return 0; }
    public boolean writable() { return false; }
    public void message(Runnable message) {}
    public void deliver() {}
    public Future<?> search(Query query, Function<String, String> names, Consumer<String> progress,
            Consumer<SearchResult> completed) { throw new UnsupportedOperationException(); }
    public Future<?> operation(Callable<String> task, Consumer<String> result) { return operation(task, result, false); }
    public Future<?> operation(Callable<String> task, Consumer<String> result, boolean remote) { throw new UnsupportedOperationException(); }
    public Future<?> rewindOperation(Callable<String> task, Consumer<String> result) { throw new UnsupportedOperationException(); }
    public String export(List<Evidence> events) throws IOException { throw new UnsupportedOperationException(); }
    public String protect(Evidence event, String caseId, String scope) throws IOException { throw new UnsupportedOperationException(); }
    public String saveSearch(String owner, String name, String query) throws IOException { throw new UnsupportedOperationException(); }
    public String loadSearch(String owner, String name) throws IOException { throw new UnsupportedOperationException(); }
    public SummaryResult servers(int page) throws IOException { throw new UnsupportedOperationException(); }
    public SummaryResult aggregate(Query query, List<Evidence> snapshot, boolean partial, String group, int page) throws IOException { throw new UnsupportedOperationException(); }
    public RewindPlan prepareRewind(Query query, String dimension, Consumer<String> progress) throws IOException { throw new UnsupportedOperationException(); }
    public List<Evidence> prepareRewindEvidence(Query query, String dimension) throws IOException { throw new UnsupportedOperationException(); }
    public String persistRewind(RewindPlan plan) throws IOException { throw new UnsupportedOperationException(); }
    public String persistShipRewind(ShipRewindPlan plan) throws IOException { throw new UnsupportedOperationException(); }
    public String status() { return ""; }
    public void close() {}

    static Path sidecar(Path segment, String suffix) { return segment; }
    static Path sealed(Path open) { return open; }
    static boolean recoveryIntersects(Path segment, Query query) throws IOException { return false; }
    static boolean gapIntersects(Evidence event, Query query) { return false; }
}
