/*
 * Runs one search over local evidence as a resumable state machine, each step call bounded by
 * about 5 ms. Phase 0 lists the root directory into a map keyed by segment base name. Phase 1
 * scans those segments from the greatest name down through Journal.Cursor, skipping sealed ones
 * whose index rules them out, and phase 2 scans the legacy directory through LegacyReader. step
 * returns true once phase 3 is reached. Every decoded event passes through collect, which keeps
 * the 200 highest under EvidenceRuntime.ORDER; result turns those and the collected warnings into
 * a SearchResult, and close releases whatever source is still open.
 */
package co.renlarel.logbook.core;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

final class LocalSearch implements AutoCloseable {
    /**
     * Per-step limits of 5 ms wall time, 512 KiB read and 4,096 records, passed on to each source
     * cursor.
     */
    static final long SLICE_NANOS = 5_000_000L;
    static final long SLICE_BYTES = 512 * 1024L;
    static final int SLICE_RECORDS = 4_096;

    private final Path root;
    private final Path legacy;
    private final String server;
    private final Query query;
    private final Function<String, String> names;
    /**
     * Maps a base name (file name without its extension) to the chosen path, sorted so the scan
     * can walk it in reverse name order.
     */
    private final TreeMap<String, Path> files = new TreeMap<>();
    /**
     * The head is the lowest event under ORDER; capacity 201 leaves room for one offer before
     * eviction.
     */
    private final PriorityQueue<Evidence> hits =
            new PriorityQueue<>(201, EvidenceRuntime.ORDER);
    /**
     * Insertion-ordered and free of duplicates, so a repeated warning appears only once in the
     * status.
     */
    private final Set<String> warnings = new LinkedHashSet<>();
    private DirectoryStream<Path> inventory;
    private Iterator<Path> entries;
    private Iterator<Path> segments;
    private Journal.Cursor journal;
    private LegacyReader.Cursor old;
    private long records;
    private long bytes;
    private long matches;
    /**
     * 0 listing, 1 journal segments, 2 legacy, 3 done.
     */
    private int phase;
    private int segmentCount;
    private int completedSegments;
    private int skippedSegments;
    private boolean closed;

    LocalSearch(Path root, Path legacy, String server, Query query,
                Function<String, String> names) {
        this.root = root;
        this.legacy = legacy;
        this.server = server;
        this.query = query;
        this.names = names;
    }

    /**
     * Does one bounded unit of work and returns true only when every phase is finished. An
     * interrupt before work starts throws BudgetReached.
     */
    boolean step() throws IOException {
        if (closed) {
            throw new IllegalStateException("Search cursor closed");
        }
        if (Thread.currentThread().isInterrupted()) {
            throw new EvidenceRuntime.BudgetReached();
        }
        long deadline = System.nanoTime() + SLICE_NANOS;
        if (phase == 0) {
            if (inventory == null) {
                inventory = Files.newDirectoryStream(root);
                entries = inventory.iterator();
            }
            // At most 128 directory entries per step, fewer if the deadline passes first.
            for (int visits = 0; visits++ < 128
                    && System.nanoTime() < deadline
                    && entries.hasNext(); ) {
                Path file = entries.next();
                String name = file.getFileName().toString();
                if (!name.endsWith(".seg") && !name.endsWith(".open")) {
                    continue;
                }
                // "a.open" and "a.seg" share the base "a".
                String base = name.substring(0, name.lastIndexOf('.'));
                // Only a new base beyond 50,000 trips the cap; the scan then proceeds with the
                // inventory gathered so far.
                if (files.size() >= 50_000
                        && !files.containsKey(base)) {
                    warnings.add("source inventory exceeds supported storage capacity");
                    finishInventory();
                    return false;
                }
                // A sealed segment replaces an open one with the same name
                if (name.endsWith(".seg") || !files.containsKey(base)) {
                    files.put(base, file);
                }
            }
            if (!entries.hasNext()) {
                finishInventory();
            }
            return false;
        }
        if (phase == 1) {
            // While a segment's cursor is open, each step only advances it. A read failure becomes
            // a warning, and the segment still counts as completed.
            if (journal != null) {
                try {
                    if (journal.step(this::collect, deadline, SLICE_BYTES, SLICE_RECORDS)) {
                        finishJournal();
                    }
                } catch (IOException sourceUnavailable) {
                    warnings.add("a local evidence source became unavailable");
                    finishJournal();
                }
                return false;
            }
            // Up to 32 segments per step may be skipped by the index or fail to open; the first
            // one that opens ends the step.
            for (int visits = 0; visits++ < 32
                    && System.nanoTime() < deadline
                    && segments.hasNext(); ) {
                Path file = segments.next();
                try {
                    // An .open file that vanished since listing is looked up under its sealed name
                    // instead.
                    if (!Files.exists(file) && file.toString().endsWith(".open")) {
                        file = EvidenceRuntime.sealed(file);
                    }
                    if (EvidenceRuntime.recoveryIntersects(file, query)) {
                        warnings.add("recovered source has missing/corrupt history");
                    }
                    if (file.toString().endsWith(".seg")) {
                        // Only sealed segments are checked against SegmentIndex; a skip counts as
                        // both skipped and completed.
                        if (!SegmentIndex.mightMatch(file, query, names)) {
                            ++skippedSegments;
                            ++completedSegments;
                            continue;
                        }
                    }
                    try {
                        journal = new Journal.Cursor(file);
                    } catch (IOException changed) {
                        if (!file.toString().endsWith(".open")) {
                            throw changed;
                        }
                        journal = new Journal.Cursor(EvidenceRuntime.sealed(file));
                    }
                    return false;
                } catch (IOException sourceUnavailable) {
                    ++completedSegments;
                    warnings.add("a local evidence source became unavailable");
                }
            }
            if (!segments.hasNext()) {
                // Releases the inventory once every segment has been handled.
                files.clear();
                phase = 2;
            }
            return false;
        }
        if (phase == 2) {
            if (old == null) {
                // A missing legacy directory ends the search right away.
                if (!Files.isDirectory(legacy)) {
                    phase = 3;
                    return true;
                }
                old = LegacyReader.open(legacy, server, query, names);
            }
            if (old.step(this::collect, deadline, SLICE_BYTES, SLICE_RECORDS)) {
                if (old.report().warnings() > 0) {
                    warnings.add("legacy source has " + old.report().warnings()
                            + " uncertainty/corruption warnings");
                }
                phase = 3;
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Switches to phase 1; descendingMap makes segments run from the greatest base name down.
     */
    private void finishInventory() throws IOException {
        inventory.close();
        inventory = null;
        entries = null;
        segmentCount = files.size();
        segments = files.descendingMap().values().iterator();
        phase = 1;
    }

    /**
     * Adds the finished cursor's counts to the totals before dropping it, so examined and
     * bytesRead never count it twice.
     */
    private void finishJournal() throws IOException {
        records += journal.records();
        bytes += journal.bytesRead();
        if (journal.warning() != null) {
            warnings.add("incomplete/corrupt segment: " + journal.warning());
        }
        journal.close();
        journal = null;
        ++completedSegments;
    }

    private void collect(Evidence event) {
        // Expired events are dropped before matching, so they never count as matches.
        if (TelemetryRetention.expired(event, System.currentTimeMillis())) {
            return;
        }
        if (Thread.currentThread().isInterrupted()) {
            throw new EvidenceRuntime.BudgetReached();
        }
        // The gap warning is checked for every event, whether or not it matches.
        if (EvidenceRuntime.gapIntersects(event, query)) {
            warnings.add("capture/recovery gap intersects this time range");
        }
        if (query.matches(event, names)) {
            ++matches;
            hits.offer(event);
            // Evicts the lowest event under ORDER so the heap keeps the 200 highest, while matches
            // keeps the full count. Example: 250 matches leave 200 in hits and matches = 250.
            if (hits.size() > 200) {
                hits.poll();
            }
        }
    }

    /**
     * Totals from finished segments plus the live journal or legacy cursor.
     */
    long examined() {
        return records + (journal == null ? 0 : journal.records())
                + (old == null ? 0 : old.report().examined());
    }

    long bytesRead() {
        return bytes + (journal == null ? 0 : journal.bytesRead())
                + (old == null ? 0 : old.report().bytesRead());
    }

    /**
     * Example output: "Local scan: 1200 records | 3 matches | 2 MiB read | 4/10 files, 1 skipped";
     * MiB is rounded down.
     */
    String progress() {
        String detail = phase == 0 ? "listing files"
                : phase == 1 ? completedSegments + "/" + segmentCount + " files, "
                + skippedSegments + " skipped"
                : "older-format logs";
        return (phase < 2 ? "Local" : "Legacy") + " scan: " + examined() + " records | "
                + matches + " matches | " + bytesRead() / (1024 * 1024) + " MiB read | "
                + detail;
    }

    /**
     * Sorts the kept hits by ORDER reversed, highest first. A non-null failure becomes a warning
     * and makes the status "incomplete". The result is flagged when matches exceed 200, any
     * warning exists or losses is positive.
     */
    EvidenceRuntime.SearchResult result(long losses, String failure) {
        if (failure != null) {
            warnings.add(failure);
        }
        List<Evidence> results = new ArrayList<>(hits);
        results.sort(EvidenceRuntime.ORDER.reversed());
        String status = failure == null ? "Search complete" : "Search incomplete";
        if (matches > 200) {
            status += "; showing newest 200 matching events";
        }
        if (!warnings.isEmpty()) {
            status += "; " + String.join("; ", warnings);
        }
        return new EvidenceRuntime.SearchResult(results,
                matches > 200 || !warnings.isEmpty() || losses > 0,
                status + "; local only; capture losses=" + losses, examined());
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        IOException failure = null;
        if (inventory != null) {
            try { inventory.close(); } catch (IOException e) { failure = e; }
        }
        if (journal != null) {
            try { journal.close(); } catch (IOException e) { failure = e; }
        }
        if (old != null) {
            old.close();
        }
        files.clear();
        if (failure != null) {
            throw failure;
        }
    }
}
