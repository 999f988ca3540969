/*
 * Stores evidence as an append-only run of frames, each a 12-byte big-endian header (magic, body
 * length, CRC32 of the body) followed by the event's UTF-8 JSON. append writes one frame. Cursor
 * reads frames back in resumable slices bounded by time, bytes and records, while read makes a
 * single bounded pass. Both readers stop at the first bad or truncated frame and report the reason
 * as a warning string rather than throwing. segments lists segment files in name order, and
 * atomicText replaces a text file through a temporary sibling.
 */
package co.renlarel.logbook.core;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.zip.CRC32;

public final class Journal {
    /**
     * Gson instances are thread-safe, so one serializer is shared by the writer and both readers.
     */
    public static final Gson JSON = new Gson();
    public static final int MAGIC = 0x4C425632;
    /**
     * Largest body length accepted by append and both readers; Evidence.Capture sizes events
     * against it.
     */
    public static final int MAX_FRAME = 8_192;

    public static void append(FileChannel channel, Evidence event) throws IOException {
        byte[] body = JSON.toJson(event).getBytes(StandardCharsets.UTF_8);
        // Rejected before anything is written to the channel.
        if (body.length > MAX_FRAME) throw new IOException("Event exceeds 8 KiB");
        CRC32 crc = new CRC32();
        crc.update(body);
        ByteBuffer frame = ByteBuffer.allocate(12 + body.length)
                .putInt(MAGIC).putInt(body.length).putInt((int) crc.getValue()).put(body);
        // flip makes the assembled frame readable; the loop after it repeats write because one
        // call may write only part of the frame.
        frame.flip();
        while (frame.hasRemaining()) channel.write(frame);
    }

    /**
     * Incremental reader that keeps its position, buffers and counters between step calls. Once
     * finish has run, the channel is closed and the cursor is done.
     */
    public static final class Cursor implements AutoCloseable {
        private final FileChannel channel;
        /**
         * File length captured at open; frames appended afterwards lie outside this cursor's scan.
         */
        private final long size;
        private final ByteBuffer header = ByteBuffer.allocate(12);
        private final ByteBuffer body = ByteBuffer.allocate(MAX_FRAME);
        /**
         * Read-ahead buffer kept between fill calls and between slices; it starts empty because
         * the constructor sets its limit to 0.
         */
        private final ByteBuffer input = ByteBuffer.allocate(64 * 1024);
        private long offset;
        private long records;
        /**
         * Byte budget of the current slice and the bytesRead value at its start, used by fill to
         * size each read-ahead.
         */
        private long sliceBytes;
        private long sliceStartBytes;
        private long bytesRead;
        private boolean done;
        /**
         * First problem recorded by finish; stays null after a clean end.
         */
        private String warning;

        /**
         * If reading the size fails, the channel is closed before rethrowing, so the constructor
         * never leaves it open.
         */
        public Cursor(Path path) throws IOException {
            this.channel = FileChannel.open(
                    path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS);
            try {
                size = channel.size();
                input.limit(0);
            } catch (IOException | RuntimeException error) {
                channel.close();
                throw error;
            }
        }

        public long size() {
            return size;
        }

        public long offset() {
            return offset;
        }

        public long records() {
            return records;
        }

        public long bytesRead() {
            return bytesRead;
        }

        public boolean done() {
            return done;
        }

        public String warning() {
            return warning;
        }

        /**
         * Reads frames until the captured end, a stopping problem, or a spent budget. Returns true
         * when finished and false when the slice ran out, so callers loop until true. Budgets are
         * checked only between frames, so a started frame is always completed. After finishing,
         * further calls return true without reading.
         */
        public boolean step(Consumer<Evidence> consumer, long deadline,
                long maxBytes, long maxRecords) throws IOException {
            Objects.requireNonNull(consumer, "consumer");
            if (maxBytes < 1 || maxRecords < 1) {
                throw new IllegalArgumentException("Query slice budgets must be positive");
            }
            if (done) {
                return true;
            }
            long bytesAtSliceStart = bytesRead;
            long recordsAtSliceStart = records;
            sliceStartBytes = bytesAtSliceStart;
            sliceBytes = maxBytes;
            try {
                // Drop buffered bytes beyond the file's current end
                long unread = channel.size() - (channel.position() - input.remaining());
                // unread counts from the first buffered byte to the file's current end. Example:
                // size 800, position 1000 and 300 bytes buffered give 100, so the limit is trimmed
                // to keep only 100.
                if (unread < input.remaining()) {
                    input.limit(input.position() + (int) Math.max(0, unread));
                }
                while (offset < size) {
                    cancelled();
                    if (System.nanoTime() >= deadline
                            || bytesRead - bytesAtSliceStart >= maxBytes
                            || records - recordsAtSliceStart >= maxRecords) {
                        return false;
                    }
                    header.clear();
                    // Fewer than 12 bytes before the captured end means a truncated header.
                    if (size - offset < 12 || !fill(header)) {
                        return finish("partial trailing header");
                    }
                    header.flip();
                    int magic = header.getInt();
                    int length = header.getInt();
                    int checksum = header.getInt();
                    // A body under 2 bytes cannot hold even "{}".
                    if (magic != MAGIC || length < 2 || length > MAX_FRAME) {
                        return finish("invalid frame header");
                    }
                    if (size - offset - 12 < length) {
                        return finish("partial trailing body");
                    }
                    // The shared body buffer is limited to this frame's length, and only that
                    // prefix is checksummed and parsed below.
                    body.clear().limit(length);
                    if (!fill(body)) {
                        return finish("partial trailing body");
                    }
                    CRC32 crc = new CRC32();
                    crc.update(body.array(), 0, length);
                    if ((int) crc.getValue() != checksum) {
                        return finish("checksum mismatch");
                    }
                    Evidence event;
                    try {
                        event = JSON.fromJson(
                                new String(body.array(), 0, length, StandardCharsets.UTF_8), Evidence.class);
                    } catch (RuntimeException parseFailure) {
                        return finish("invalid JSON evidence");
                    }
                    // Only schema-2 events with an event_id and metadata reach the consumer;
                    // anything else ends the scan.
                    if (event == null || event.schema() != 2 || event.event_id() == null
                            || event.metadata() == null) {
                        return finish("unknown schema");
                    }
                    // Checked again so no event is delivered once the thread is interrupted.
                    cancelled();
                    consumer.accept(event);
                    // offset advances only after the consumer returns, so it always sits on a
                    // frame boundary.
                    offset += 12L + length;
                    ++records;
                }
                cancelled();
                return finish(null);
            } catch (IOException failure) {
                // An interrupt during channel I/O arrives as an IOException. It is recorded as
                // cancellation and rethrown as BudgetReached; any other I/O error is rethrown
                // after the channel is closed.
                boolean cancellation = Thread.currentThread().isInterrupted();
                abort(cancellation ? "cancelled" : "I/O error", failure);
                if (cancellation) {
                    throw new EvidenceRuntime.BudgetReached();
                }
                throw failure;
            } catch (RuntimeException | Error failure) {
                // Consumer exceptions and BudgetReached from cancelled() land here. finish keeps
                // any warning already set, so an earlier "cancelled" is not overwritten.
                boolean cancellation = Thread.currentThread().isInterrupted();
                abort(cancellation ? "cancelled" : "consumer failed", failure);
                throw failure;
            }
        }

        /**
         * Copies from the read-ahead buffer into target until it is full, refilling from the
         * channel as needed. Returns false if the captured end arrives first.
         */
        private boolean fill(ByteBuffer target) throws IOException {
            while (target.hasRemaining()) {
                cancelled();
                if (!input.hasRemaining()) {
                    // Measured from the channel position rather than offset, because read-ahead
                    // runs ahead of offset.
                    long available = size - channel.position();
                    if (available <= 0) return false;
                    // Each refill takes at least what target still needs and otherwise what is
                    // left of the slice byte budget, capped by the 64 KiB buffer and the bytes
                    // before the captured end. Example: a 512 KiB budget with 500 KiB read and 100
                    // bytes needed gives max(100, 12 KiB) = 12 KiB.
                    long allowance = Math.max(
                            target.remaining(), sliceBytes - (bytesRead - sliceStartBytes));
                    input.clear().limit((int) Math.min(input.capacity(),
                            Math.min(available, allowance)));
                    int count = channel.read(input);
                    input.flip();
                    if (count < 0) return false;
                    bytesRead += count;
                }
                int count = Math.min(target.remaining(), input.remaining());
                // The limit is narrowed to count for the put and then restored, because put throws
                // BufferOverflowException when input holds more than target has room for.
                int wholeInput = input.limit();
                input.limit(input.position() + count);
                target.put(input);
                input.limit(wholeInput);
            }
            return true;
        }

        private void cancelled() throws IOException {
            if (Thread.currentThread().isInterrupted()) {
                finish("cancelled");
                throw new EvidenceRuntime.BudgetReached();
            }
        }

        /**
         * Marks the cursor done, keeps only the first problem and closes the channel. Returns true
         * so callers can return it directly as step's result.
         */
        private boolean finish(String problem) throws IOException {
            done = true;
            if (warning == null) {
                warning = problem;
            }
            channel.close();
            return true;
        }

        /**
         * A failure while closing is attached to the original exception instead of replacing it.
         */
        private void abort(String problem, Throwable failure) {
            try {
                finish(problem);
            } catch (IOException closeFailure) {
                failure.addSuppressed(closeFailure);
            }
        }

        @Override
        public void close() throws IOException {
            if (!done) {
                finish("cancelled");
            } else {
                channel.close();
            }
        }
    }

    /**
     * bytes is the offset just past the last accepted frame; warning is null after a clean end.
     */
    public record Read(long bytes, int records, String warning) {}

    /**
     * Single-pass reader over at most limitBytes of the file, using the same frame checks as
     * Cursor. Problems and interruption are returned in Read rather than thrown.
     */
    public static Read read(Path path, Consumer<Evidence> consumer,
                            long limitBytes) throws IOException {
        try (FileChannel ch = FileChannel.open(path, StandardOpenOption.READ)) {
            // Only frames that end within min(file size, limitBytes) are read; for example, a
            // 10,000-byte file with limitBytes 4,096 stops at or before byte 4,096.
            long limit = Math.min(ch.size(), limitBytes);
            long pos = 0;
            int count = 0;
            ByteBuffer head = ByteBuffer.allocate(12);
            while (pos < limit) {
                if (Thread.currentThread().isInterrupted())
                    return new Read(pos, count, "cancelled");
                head.clear();
                if (limit - pos < 12 || !fill(ch, head))
                    return new Read(pos, count, "partial trailing header");
                head.flip();
                int magic = head.getInt();
                int len = head.getInt();
                int crc = head.getInt();
                if (magic != MAGIC || len < 2 || len > MAX_FRAME)
                    return new Read(pos, count, "invalid frame header");
                if (limit - pos - 12 < len)
                    return new Read(pos, count, "partial trailing body");
                ByteBuffer body = ByteBuffer.allocate(len);
                if (!fill(ch, body))
                    return new Read(pos, count, "partial trailing body");
                CRC32 check = new CRC32();
                check.update(body.array());
                if ((int) check.getValue() != crc)
                    return new Read(pos, count, "checksum mismatch");
                Evidence event;
                try {
                    event = JSON.fromJson(
                            new String(body.array(), StandardCharsets.UTF_8), Evidence.class);
                } catch (RuntimeException e) {
                    return new Read(pos, count, "invalid JSON evidence");
                }
                if (event == null || event.schema() != 2 || event.event_id() == null
                        || event.metadata() == null) {
                    return new Read(pos, count, "unknown schema");
                }
                consumer.accept(event);
                pos += 12 + len;
                count++;
            }
            return new Read(pos, count, null);
        }
    }

    /**
     * Reads until b is full; returns false if the channel reaches end of file first.
     */
    private static boolean fill(FileChannel ch, ByteBuffer b) throws IOException {
        while (b.hasRemaining()) if (ch.read(b) < 0) return false;
        return true;
    }

    /**
     * Returns .seg files, plus .open files when includeOpen is set, sorted by file name. Listing
     * stops at the 50,001st match, so a result of that size means the directory holds more than
     * 50,000.
     */
    public static List<Path> segments(Path root, boolean includeOpen) throws IOException {
        List<Path> files = new ArrayList<>();
        try (var stream = Files.newDirectoryStream(root)) {
            for (Path path : stream) {
                String name = path.getFileName().toString();
                boolean segment = name.endsWith(".seg") || (includeOpen && name.endsWith(".open"));
                if (segment) {
                    files.add(path);
                    if (files.size() == 50_001) {
                        break;
                    }
                }
            }
        }
        // Sorted after collection because a directory stream gives no defined order.
        files.sort(Comparator.comparing(path -> path.getFileName().toString()));
        return files;
    }

    /**
     * Writes text to a ".tmp" sibling (for example "state.json" becomes "state.json.tmp"), forces
     * it to storage, then renames it over the target in one move, so readers see either the old
     * content or the new. ATOMIC_MOVE throws if the file system cannot rename atomically.
     */
    public static void atomicText(Path file, String text) throws IOException {
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        try (FileChannel ch = FileChannel.open(temp, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            ByteBuffer b = StandardCharsets.UTF_8.encode(text);
            while (b.hasRemaining()) {
                ch.write(b);
            }
            ch.force(true);
        }
        Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
    }
}
