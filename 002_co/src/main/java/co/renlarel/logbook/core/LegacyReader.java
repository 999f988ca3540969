/*
 * Reads fixed-size binary records from dated book directories under a root and turns each record
 * that passes the query into an Evidence handed to a consumer, either in one bounded call to scan
 * or in resumable slices through a Cursor. Both paths list book directories newest first, collect
 * record files under each book's ledger/dimension tree and decode each file through an Input that
 * pages the data region after a 16-byte header whose first long is the published end. Registry and
 * tick-marker Inputs are opened lazily per book through BookInputs and shared by that book's
 * record files, together with a per-book cache of player filter results. One Budget counts bytes,
 * examined and emitted records and warnings, and recoverable read failures add a warning instead
 * of stopping the scan.
 */
package co.renlarel.logbook.core;

import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class LegacyReader {
	/**
	 * Record size in bytes for each recognised file name; a file's data length divided by it gives
	 * the record count, and only these names are ever read as record files.
	 */
	private static final Map<String, Integer> SIZES = Map.of("block_destroyed.bin", 20, "block_placed.bin", 20, "item_dropped.bin", 25, "item_picked_up.bin", 25, "inventory_changed.bin", 26, "player_state.bin", 32);
	/**
	 * Action reported for each record file and tested against the query's action filter; keyed by
	 * the same names as SIZES.
	 */
	private static final Map<String, String> ACTIONS = Map.of("block_destroyed.bin", "block.break", "block_placed.bin", "block.place", "item_dropped.bin", "item.drop", "item_picked_up.bin", "item.pickup", "inventory_changed.bin", "inventory.slot_snapshot", "player_state.bin", "player.state");
	/**
	 * Book directory names must have this shape before DATE parses them; a matching name that DATE
	 * rejects still becomes a book, dated LocalDate.MIN.
	 */
	private static final Pattern BOOK = Pattern.compile("[0-9]{2}-[0-9]{2}-[0-9]{2}");
	/**
	 * A dimension filter must look like namespace:path before it is mapped to a directory name.
	 */
	private static final Pattern DIMENSION = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yy");
	/**
	 * Page size; each page buffer holds WINDOW plus OVERLAP bytes, so any read of up to OVERLAP
	 * bytes that starts inside a window fits in one page.
	 */
	private static final int WINDOW = 65536;
	/**
	 * Smaller tick-marker window used by cooperative cursors, so each page miss during a slice
	 * reads fewer bytes.
	 */
	private static final int MARKER_WINDOW = 4096;
	private static final int OVERLAP = 512;
	private static final Function<String, String> NO_NAMES = id -> "";

	/**
	 * examined counts records visited whether or not they passed the filters; bytesRead counts
	 * bytes actually read from files.
	 */
	public record Report(long records, int warnings, long examined, long bytesRead) {
		/**
		 * Short form sets examined equal to records and bytesRead to zero.
		 */
		public Report(long records, int warnings) {
			this(records, warnings, records, 0L);
		}
	}

	/** Enforces the operation-wide resource policy, including partial read lengths. */
	private static final class Budget {
		/**
		 * deadline is compared with System.nanoTime; negative limits are clamped to zero, so the
		 * first read or decoded record then fails at once.
		 */
		final long deadline, maxBytes, maxRecords;
		/**
		 * A cooperative budget ignores the deadline; the Cursor uses one and enforces its own
		 * slice deadline in step.
		 */
		final boolean cooperative;
		long bytes, examined, records;
		int warnings;

		Budget(long deadline, long maxBytes, long maxRecords) {
			this(deadline, maxBytes, maxRecords, false);
		}

		Budget(long deadline, long maxBytes, long maxRecords, boolean cooperative) {
			this.deadline = deadline;
			this.maxBytes = Math.max(0L, maxBytes);
			this.maxRecords = Math.max(0L, maxRecords);
			this.cooperative = cooperative;
		}

		void check() {
			// Parsed as (not cooperative and past the deadline) or interrupted, so interruption
			// stops even a cooperative budget. BudgetReached is unchecked, since check declares no
			// throws clause.
			if (!cooperative && System.nanoTime() > deadline || Thread.currentThread().isInterrupted()) throw new EvidenceRuntime.BudgetReached();
		}

		/**
		 * The whole requested length is rejected before any byte is read, so a read that would
		 * cross maxBytes reads nothing; the caller advances bytes as data arrives.
		 */
		void read(int length) {
			check();
			if (length > maxBytes - bytes) throw new EvidenceRuntime.BudgetReached();
		}

		/**
		 * Called once per record that passed every filter, just before it is emitted, so
		 * maxRecords caps emitted records, not examined ones.
		 */
		void decoded() {
			check();
			if (records >= maxRecords) throw new EvidenceRuntime.BudgetReached();
		}
	}

	/** Small bounded dictionary cache without invalidation; evicts its least recently used entry. */
	private static <K, V> Map<K, V> cache(final int capacity) {
		// The third constructor argument selects access order, so gets count as use;
		// removeEldestEntry runs after each insertion and keeps the map at capacity entries.
		return new LinkedHashMap<>(16, .75f, true) {
			protected boolean removeEldestEntry(Map.Entry<K, V> entry) {
				return size() > capacity;
			}
		};
	}

	/**
	 * start is the data-region offset of the page's first byte, a multiple of the owning Input's
	 * window.
	 */
	private static final class Page {
		final ByteBuffer data;
		long start;

		Page(int window) {
			data = ByteBuffer.allocate(window + OVERLAP).order(ByteOrder.LITTLE_ENDIAN);
		}
	}

	/**
	 * Random-access reader over one file's data region: offsets given to page and its helpers
	 * count from the end of the 16-byte header, and reads are bounded by the published tail, not
	 * the file size. Holds up to pageLimit pages, three lookup caches and a hint for the last tick
	 * found.
	 */
	private static final class Input implements AutoCloseable {
		final FileChannel ch;
		final long tail;
		final Budget budget;
		final int pageLimit, window;
		/**
		 * Access-ordered, so the first entry is the least recently used page and is the one
		 * recycled when the limit is reached.
		 */
		final LinkedHashMap<Long, Page> pages = new LinkedHashMap<>(16, .75f, true);
		final Map<Integer, String> keys = cache(2048), uuids = cache(2048);
		final Map<Integer, Long> times = cache(4096);

		/**
		 * hintIndex stays -1 until the first successful tick lookup; afterwards the three fields
		 * hold that marker's entry index, tick and time.
		 */
		long hintIndex = -1, hintTime;
		int hintTick;

		Input(Path file, Budget budget, int pageLimit) throws IOException {
			this(file, budget, pageLimit, WINDOW);
		}

		Input(Path file, Budget budget, int pageLimit, int window) throws IOException {
			this.budget = budget;
			this.pageLimit = pageLimit;
			this.window = window;
			budget.check();
			ch = FileChannel.open(file, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS);
			try {
				// The first little-endian long of the header is the tail, the file offset up to
				// which data is valid; bytes past it are ignored.
				if (ch.size() < 16L) throw new IOException("Missing 16-byte header");
				var header = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
				read(header, 0L);
				tail = header.getLong(0);
				// Example: a 216-byte file with tail 116 exposes 100 data bytes; a tail inside the
				// header or beyond the file size is rejected.
				if (tail < 16L || tail > ch.size()) throw new IOException("Invalid published tail");
			} catch (IOException | RuntimeException e) {
				// The caller gets no object to close when the constructor throws, so the channel
				// is closed here before rethrowing.
				ch.close();
				throw e;
			}
		}

		/**
		 * Fills the buffer completely with positional reads, charging the budget for the full
		 * length first and counting each chunk as it arrives; reaching end of file early throws
		 * EOFException.
		 */
		private void read(ByteBuffer data, long position) throws IOException {
			budget.read(data.remaining());
			while (data.hasRemaining()) {
				budget.check();
				int n = ch.read(data, position);
				if (n < 0) throw new EOFException();
				position += n;
				budget.bytes += n;
			}
		}

		Page page(long offset, int length) throws IOException {
			// Only reads of at most OVERLAP bytes that end at or before the data length tail-16
			// are accepted, which is what guarantees they fit in one page.
			if (offset < 0L || length < 0 || length > OVERLAP || offset > tail - 16L - length) throw new EOFException("Outside published tail");
			// Example with WINDOW 65536: offset 65530, length 20 maps to start 0, and bytes 65530
			// to 65549 lie inside that page's 66048-byte span.
			long start = offset / window * window;
			Page page = pages.get(start);
			if (page == null) {
				// At the limit the least recently used page's buffer is reused for the new window,
				// so a buffer obtained earlier from this Input may be overwritten by the next page
				// call.
				if (pages.size() >= pageLimit) {
					var e = pages.entrySet().iterator();
					page = e.next().getValue();
					e.remove();
				} else page = new Page(window);
				page.start = start;
				// The last page of a file is shorter: its limit stops at the data end, so nothing
				// at or past the tail is read.
				page.data.clear().limit((int) Math.min(window + OVERLAP, tail - 16L - start));
				read(page.data, 16L + start);
				// After flip the page holds its bytes from index 0; callers index it with offset
				// minus start.
				page.data.flip();
				pages.put(start, page);
			}
			return page;
		}

		int integer(long offset) throws IOException {
			Page page = page(offset, 4);
			return page.data.getInt((int) (offset - page.start));
		}

		long longValue(long offset) throws IOException {
			Page page = page(offset, 8);
			return page.data.getLong((int) (offset - page.start));
		}

		/**
		 * A registry key entry is an unsigned 16-bit length followed by that many UTF-8 bytes;
		 * results are cached by entry offset.
		 */
		String key(int offset) throws IOException {
			String cached = keys.get(offset);
			if (cached != null) return cached;
			Page page = page(offset, 2);
			int length = Short.toUnsignedInt(page.data.getShort((int) (offset - page.start)));
			if (length > OVERLAP) throw new IOException("Registry key exceeds limit");
			// This second page call may recycle the first page, which no longer matters once the
			// length has been read.
			page = page(offset + 2L, length);
			// A duplicate is decoded so the shared page buffer's position and limit are left
			// untouched.
			ByteBuffer data = page.data.duplicate();
			int p = (int) (offset + 2L - page.start);
			data.position(p).limit(p + length);
			// A fresh decoder reports malformed bytes as CharacterCodingException, an IOException,
			// instead of substituting characters.
			String result = StandardCharsets.UTF_8.newDecoder().decode(data).toString();
			keys.put(offset, result);
			return result;
		}

		/**
		 * Entry index i occupies 16 bytes at data offset i*16, low long first and high long
		 * second; an entry whose bits are all zero counts as absent.
		 */
		String uuid(int index) throws IOException {
			if (index < 0 || index >= 65536) throw new IOException("Invalid daily player index");
			String cached = uuids.get(index);
			if (cached != null) return cached;
			Page page = page(index * 16L, 16);
			int start = (int) (index * 16L - page.start);
			long low = page.data.getLong(start), high = page.data.getLong(start + 8);
			if (low == 0L && high == 0L) throw new IOException("Missing daily player entry");
			String result = new UUID(high, low).toString();
			uuids.put(index, result);
			return result;
		}

		/**
		 * Tick-marker entries are 12 bytes, an int tick then a long time, and the search assumes
		 * ascending ticks. A lookup tries the last hit, the cache, the last hit's neighbour, then
		 * a binary search; an unknown tick returns 0 and that miss is cached too.
		 */
		long time(int tick) throws IOException {
			if (hintIndex >= 0L && hintTick == tick) return hintTime;
			Long cached = times.get(tick);
			if (cached != null) return cached;
			// Example: tail 136 gives (136-16)/12 = 10 entries, indices 0 to 9; a trailing partial
			// entry is never searched.
			long count = (tail - 16L) / 12L, low = 0L, high = count - 1L;
			if (hintIndex >= 0L) {
				// Consecutive records tend to ask for adjacent ticks, so one step from the hint
				// toward the tick is tried first; on a miss the search is limited to the side of
				// the hint where the tick must lie.
				long next = hintIndex + (tick < hintTick ? -1 : 1);
				if (next >= 0L && next < count && integer(next * 12L) == tick) return rememberTime(tick, next);
				if (tick < hintTick) high = hintIndex - 1L;
				else low = hintIndex + 1L;
			}
			while (low <= high) {
				budget.check();
				// The unsigned shift halves the sum correctly even if low+high overflows.
				long mid = (low + high) >>> 1;
				int found = integer(mid * 12L);
				if (found == tick) return rememberTime(tick, mid);
				if (found < tick) low = mid + 1L; else high = mid - 1L;
			}
			times.put(tick, 0L);
			return 0L;
		}

		/**
		 * Reads the time stored after the tick and makes this entry the new hint.
		 */
		private long rememberTime(int tick, long index) throws IOException {
			long value = longValue(index * 12L + 4L);
			hintIndex = index;
			hintTick = tick;
			hintTime = value;
			times.put(tick, value);
			return value;
		}

		@Override
		public void close() throws IOException {
			ch.close();
		}
	}

	/**
	 * Opens a book's registry and marker files on first request and keeps them, including failed
	 * opens, until close.
	 */
	private static final class BookInputs implements AutoCloseable {
		final Path book;
		final Budget budget;
		final Map<String, Input> opened = new HashMap<>();

		BookInputs(Path book, Budget budget) {
			this.book = book;
			this.budget = budget;
		}

		Input get(String name) {
			// containsKey is used so a stored null from a failed open is returned without retrying
			// or counting another warning.
			if (opened.containsKey(name)) return opened.get(name);
			Input input = null;
			try {
				boolean markers = name.endsWith("tick_marker.bin");
				// Tick markers get 32 pages of MARKER_WINDOW in cooperative cursors and 8 full
				// windows otherwise; every other file gets 2 full windows.
				input = new Input(book.resolve(name), budget, markers ? (budget.cooperative ? 32 : 8) : 2, markers && budget.cooperative ? MARKER_WINDOW : WINDOW);
				// A marker data length that is not a multiple of 12 adds a warning; the leftover
				// bytes are ignored by time.
				if (name.endsWith("tick_marker.bin") && (input.tail - 16L) % 12L != 0L) budget.warnings++;
			} catch (IOException e) {
				budget.warnings++;
			}
			opened.put(name, input);
			return input;
		}

		@Override
		public void close() throws IOException {
			IOException failure = null;
			// Every input is closed even if one fails; only the last failure is rethrown.
			for (Input input : opened.values()) if (input != null) try { input.close(); } catch (IOException e) { failure = e; }
			if (failure != null) throw failure;
		}
	}

	/**
	 * A registry that failed to open surfaces as an IOException, so callers handle it like any
	 * other lookup failure.
	 */
	private static String key(Input input, int offset) throws IOException {
		if (input == null) throw new IOException("Missing registry");
		return input.key(offset);
	}

	private static String uuid(Input input, int index) throws IOException {
		if (input == null) throw new IOException("Missing player registry");
		return input.uuid(index);
	}

	/** Creates a bounded resumable scanner retaining one book and file iterator. */
	public static Cursor open(Path root, String server, Query query, Function<String, String> cachedNames) {
		return new Cursor(root, server, Objects.requireNonNull(query), Objects.requireNonNull(cachedNames));
	}

	/**
	 * Resumable form of scan that keeps its place between step calls: the book listing, the
	 * current book's inputs and file inventory, the next file index and the open RecordFile. Its
	 * budget is cooperative and unlimited, so only step's per-slice limits and thread interruption
	 * bound the work.
	 */
	public static final class Cursor implements AutoCloseable {
		public static final long MAX_RECORD_READ_BYTES = 549952L;

		private final Path root;
		private final String server;
		private final Query query;
		private final Function<String, String> cachedNames;
		private final Budget budget = new Budget(Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, true);
		private final List<Book> books = new ArrayList<>();
		/**
		 * booksVisited counts directory entries seen; bookIndex is the next book in sorted order.
		 */
		private int booksVisited, bookIndex;
		private DirectoryStream<Path> bookStream;
		private Iterator<Path> bookIterator;
		private boolean booksReady, complete, closed;
		private BookInputs inputs;
		private FileInventory inventory;
		private Path dimensions;
		private int fileIndex;
		private Map<Integer, Boolean> playerMatches;
		private RecordFile active;

		private Cursor(Path root, String server, Query query, Function<String, String> cachedNames) {
			this.root = Objects.requireNonNull(root);
			this.server = Objects.requireNonNull(server);
			this.query = query;
			this.cachedNames = cachedNames;
			var filters = query.filters();
			// A world filter other than legacy:unknown, an outcome filter other than unknown, or a
			// server list without this server ends the cursor before any I/O, the same test scan
			// makes.
			complete = filters.containsKey("world") && !filters.get("world").equals("legacy:unknown")
					|| filters.containsKey("outcome") && !filters.get("outcome").equals("unknown")
					|| filters.containsKey("servers") && !Arrays.asList(filters.get("servers").split(",")).contains(server);
		}

		public Report report() {
			return new Report(budget.records, budget.warnings, budget.examined, budget.bytes);
		}

		public boolean done() {
			return complete;
		}

		/**
		 * Advances by at most maxExamined units of work and roughly maxBytes read
		 * bytes before the deadline; returns true once the scan is complete.
		 */
		public boolean step(Consumer<Evidence> consumer, long deadline, long maxBytes, long maxExamined) throws IOException {
			Objects.requireNonNull(consumer);
			if (maxBytes < 1L || maxExamined < 1L) throw new IllegalArgumentException("Slice budgets must be positive");
			// complete is tested before closed, so a finished cursor keeps returning true after it
			// was closed.
			if (complete) return true;
			if (closed) throw new IllegalStateException("Legacy cursor is closed");
			long startBytes = budget.bytes;
			long units = 0L;
			try {
				budget.check();
				// Each pass performs one unit of work chosen by the state checks below; limits are
				// tested only before a unit, so the last unit can read past maxBytes.
				while (units < maxExamined && budget.bytes - startBytes < maxBytes && System.nanoTime() < deadline) {
					budget.check();
					units++;
					// States run in order: list books, open the next book, inventory its files,
					// open the next file, read one record, close the file.
					if (!booksReady) {
						inventoryBook();
					} else if (inputs == null) {
						if (bookIndex >= books.size()) {
							complete = true;
							close();
							return true;
						}
						Path book = books.get(bookIndex++).path;
						dimensions = book.resolve("ledger/dimension");
						// A book without a dimension directory is skipped but still uses a unit.
						if (!Files.isDirectory(dimensions, LinkOption.NOFOLLOW_LINKS)) continue;
						inputs = new BookInputs(book, budget);
						// Player indexes refer to one book's registry, so match results are cached
						// per book.
						playerMatches = cache(2048);
						fileIndex = 0;
						try {
							inventory = new FileInventory(dimensions, query, budget);
						} catch (IOException | UncheckedIOException e) {
							budget.warnings++;
							closeBook();
						}
					} else if (!inventory.done) {
						// A failing inventory step keeps the files found so far and ends the
						// inventory.
						try { inventory.next(); } catch (IOException | UncheckedIOException e) { budget.warnings++; inventory.finish(); }
					} else if (active == null) {
						if (fileIndex >= inventory.files.size()) closeBook();
						else {
							Path file = inventory.files.get(fileIndex++);
							try {
								// A file that cannot be opened adds a warning; the next unit moves
								// on to the next file.
								active = new RecordFile(root, server, file, dimensions, inputs, playerMatches, query, cachedNames, budget);
							} catch (IOException e) {
								budget.warnings++;
							}
						}
					} else if (active.hasNext()) {
						// A failing record closes its file, so the rest of that file is skipped.
						try { active.next(consumer); } catch (IOException e) { budget.warnings++; closeActive(); }
					} else closeActive();
				}
				return false;
			} catch (IOException | RuntimeException | Error e) {
				close();
				throw e;
			}
		}

		/**
		 * Handles one directory entry per call, the first call only opening the listing; listing
		 * stops after 10000 entries or 3660 books, with a warning if entries remain.
		 */
		private void inventoryBook() throws IOException {
			if (bookStream == null) {
				bookStream = Files.newDirectoryStream(root);
				bookIterator = bookStream.iterator();
			} else if (booksVisited >= 10000 || books.size() >= 3660) {
				if (bookIterator.hasNext()) budget.warnings++;
				finishBooks();
			} else if (!bookIterator.hasNext()) {
				finishBooks();
			} else {
				Path path = bookIterator.next();
				booksVisited++;
				if (BOOK.matcher(path.getFileName().toString()).matches() && Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
					books.add(new Book(path, bookDate(path)));
			}
		}

		private void finishBooks() throws IOException {
			bookStream.close();
			bookStream = null;
			bookIterator = null;
			booksReady = true;
			// Newest date first with ties ordered by path; undated books carry LocalDate.MIN and
			// so come last.
			books.sort(Comparator.comparing(Book::date).reversed().thenComparing(b -> b.path.toString()));
		}

		private void closeActive() {
			if (active == null) return;
			try { active.close(); } catch (IOException e) { budget.warnings++; }
			active = null;
		}

		private void closeBook() {
			closeActive();
			if (inventory != null) {
				inventory.close();
				inventory = null;
			}
			if (inputs != null) {
				try { inputs.close(); } catch (IOException e) { budget.warnings++; }
				inputs = null;
			}
			playerMatches = null;
		}

		@Override
		public void close() {
			// Safe to call repeatedly; it runs on completion, on failure and from the owner.
			if (closed) return;
			closed = true;
			closeBook();
			if (bookStream != null) {
				try { bookStream.close(); } catch (IOException e) { budget.warnings++; }
				bookStream = null;
				bookIterator = null;
			}
		}
	}

	/**
	 * Incremental counterpart of files(): each next call examines one candidate, either one known
	 * file name in the filtered dimension directory or one entry of an 8-level walk, and finish
	 * sorts the result by path string.
	 */
	private static final class FileInventory implements AutoCloseable {
		final List<Path> files = new ArrayList<>();
		final Query query;
		final Budget budget;
		Stream<Path> stream;
		Iterator<Path> iterator;
		Iterator<String> names;
		Path directory;
		int visited;
		boolean done;

		FileInventory(Path dimensions, Query query, Budget budget) throws IOException {
			this.query = query;
			this.budget = budget;
			String dimensionFilter = query.filters().get("dimension");
			if (dimensionFilter != null) {
				// An invalid or escaping filter leaves the inventory done and empty, so the book
				// contributes no files.
				if (!DIMENSION.matcher(dimensionFilter).matches()) { done = true; return; }
				directory = dimensions.resolve(dimensionFilter.replaceFirst(":", "__")).normalize();
				if (!directory.startsWith(dimensions) || !dimension(dimensions, directory).equals(dimensionFilter)) { done = true; return; }
				for (Path p = directory; !p.equals(dimensions); p = p.getParent()) {
					budget.check();
					if (!Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) { done = true; return; }
				}
				names = SIZES.keySet().iterator();
			} else {
				stream = Files.walk(dimensions, 8);
				iterator = stream.iterator();
			}
		}

		void next() throws IOException {
			budget.check();
			if (names != null) {
				if (!names.hasNext()) { finish(); return; }
				String name = names.next();
				if (query.includesAction(ACTIONS.get(name))) {
					Path path = directory.resolve(name);
					if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) files.add(path);
				}
			} else if (visited >= 8192 || files.size() >= 4096) {
				if (iterator.hasNext()) budget.warnings++;
				finish();
			} else if (!iterator.hasNext()) {
				finish();
			} else {
				Path path = iterator.next();
				visited++;
				String name = path.getFileName().toString();
				if (SIZES.containsKey(name) && query.includesAction(ACTIONS.get(name)) && Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) files.add(path);
			}
		}

		void finish() {
			done = true;
			close();
			files.sort(Comparator.comparing(Path::toString));
		}

		@Override
		public void close() {
			if (stream != null) {
				// Closing the walk stream can report an I/O error as UncheckedIOException, which
				// only adds a warning.
				try { stream.close(); } catch (UncheckedIOException e) { budget.warnings++; }
				stream = null;
				iterator = null;
			}
		}
	}

	/**
	 * Unfiltered scan: every record file, records in file order, no name lookup and no byte or
	 * record cap besides the deadline.
	 */
	public static Report scan(final Path root, final String server, final Consumer<Evidence> consumer, final long deadline) throws IOException {
		return scan(root, server, null, NO_NAMES, consumer, deadline, Long.MAX_VALUE, Long.MAX_VALUE);
	}

	public static Report scan(final Path root, final String server, final Query query, final Consumer<Evidence> consumer, final long deadline) throws IOException {
		return scan(root, server, query, NO_NAMES, consumer, deadline);
	}

	public static Report scan(final Path root, final String server, final Query query, final Function<String, String> cachedNames, final Consumer<Evidence> consumer, final long deadline) throws IOException {
		// Defaults to 64 MiB of reads and 100000 emitted records.
		return scan(root, server, query, cachedNames, consumer, deadline, 64L * 1024L * 1024L, 100_000L);
	}

	/**
	 * Lists and sorts books, then reads each book's record files in path order through one
	 * BookInputs and player cache; an I/O failure inside a book adds a warning and moves to the
	 * next book.
	 */
	public static Report scan(final Path root, final String server, final Query query, final Function<String, String> cachedNames, final Consumer<Evidence> consumer, final long deadline, final long maxBytes, final long maxRecords) throws IOException {
		Budget budget = new Budget(deadline, maxBytes, maxRecords);
		budget.check();
		var filters = query == null ? Map.<String, String>of() : query.filters();
		if (filters.containsKey("world") && !filters.get("world").equals("legacy:unknown") || filters.containsKey("outcome") && !filters.get("outcome").equals("unknown")
				|| filters.containsKey("servers") && !Arrays.asList(filters.get("servers").split(",")).contains(server)) return new Report(0, 0, 0, 0);
		List<Book> books = new ArrayList<>();
		int visited = 0;
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(root)) {
			for (Path path : stream) {
				budget.check();
				// Fires on the 10001st entry, or on any entry once 3660 books are held, so the
				// warning marks a cut-off listing.
				if (++visited > 10000 || books.size() >= 3660) { budget.warnings++; break; }
				if (BOOK.matcher(path.getFileName().toString()).matches() && Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) books.add(new Book(path, bookDate(path)));
			}
		}
		books.sort(Comparator.comparing(Book::date).reversed().thenComparing(b -> b.path.toString()));
		for (Book book : books) {
			budget.check();
			Path ledger = book.path.resolve("ledger/dimension");
			if (!Files.isDirectory(ledger, LinkOption.NOFOLLOW_LINKS)) continue;
			try (BookInputs inputs = new BookInputs(book.path, budget)) {
				List<Path> files = files(ledger, query, budget);
				// Without a query every registry and the marker file are opened up front, so a
				// missing one adds its warning even when no record needs it.
				if (query == null) {
					inputs.get("registry/player.bin");
					inputs.get("registry/block.bin");
					inputs.get("registry/item.bin");
					inputs.get("ledger/tick_marker.bin");
				}
				final Map<Integer, Boolean> playerMatches = cache(2048);
				for (Path file : files) readFile(root, server, file, ledger, inputs, playerMatches, query, cachedNames, consumer, budget);
			} catch (IOException | UncheckedIOException e) {
				budget.warnings++;
			}
		}
		return new Report(budget.records, budget.warnings, budget.examined, budget.bytes);
	}

	private record Book(Path path, LocalDate date) {}

	/**
	 * Returns record files of a ledger sorted by path string, limited to the query's dimension and
	 * actions when given.
	 */
	private static List<Path> files(Path ledger, Query query, Budget budget) throws IOException {
		List<Path> files = new ArrayList<>();
		String dimensionFilter = query == null ? null : query.filters().get("dimension");
		if (dimensionFilter != null) {
			if (!DIMENSION.matcher(dimensionFilter).matches()) return files;
			// Example: filter mod:cave resolves to the directory mod__cave under ledger.
			Path directory = ledger.resolve(dimensionFilter.replaceFirst(":", "__")).normalize();
			// Keep operator-selected traversal inside the book and real.
			if (!directory.startsWith(ledger) || !dimension(ledger, directory).equals(dimensionFilter)) return files;
			// Every level from the target up to ledger must be a real directory, not a symbolic
			// link.
			for (Path p = directory; !p.equals(ledger); p = p.getParent()) {
				budget.check();
				if (!Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) return files;
			}
			for (String name : SIZES.keySet()) {
				budget.check();
				if (query.includesAction(ACTIONS.get(name))) {
					Path path = directory.resolve(name);
					if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) files.add(path);
				}
			}
		} else {
			int visited = 0;
			try (Stream<Path> stream = Files.walk(ledger, 8)) {
				for (var iterator = stream.iterator(); iterator.hasNext();) {
					budget.check();
					Path path = iterator.next();
					// The warning marks a walk cut off after 8192 entries or 4096 files.
					if (++visited > 8192 || files.size() >= 4096) { budget.warnings++; break; }
					String name = path.getFileName().toString();
					if (SIZES.containsKey(name) && (query == null || query.includesAction(ACTIONS.get(name))) && Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) files.add(path);
				}
			}
		}
		files.sort(Comparator.comparing(Path::toString));
		return files;
	}

	/**
	 * Relative path with / separators and its first __ turned back into a colon, e.g.
	 * mod__cave/deep becomes mod:cave/deep.
	 */
	private static String dimension(Path ledger, Path directory) {
		return ledger.relativize(directory).toString().replace('\\', '/').replaceFirst("__", ":");
	}

	/**
	 * A file that fails to open or read adds one warning and its remaining records are skipped.
	 */
	private static void readFile(Path root, String server, Path file, Path ledger, BookInputs inputs, Map<Integer, Boolean> playerMatches, Query query, Function<String, String> cachedNames, Consumer<Evidence> consumer, Budget budget) {
		try (RecordFile records = new RecordFile(root, server, file, ledger, inputs, playerMatches, query, cachedNames, budget)) {
			while (records.hasNext()) records.next(consumer);
		} catch (IOException e) {
			budget.warnings++;
		}
	}

	/**
	 * Decodes one record file through a single-page Input, using the book's shared inputs for
	 * registry and marker lookups. With a query records are read last to first; without one, in
	 * file order.
	 */
	private static final class RecordFile implements AutoCloseable {
		final String server, name, action, dimension, relative, producer;
		final int size;
		final long count;
		final BookInputs inputs;
		final Map<Integer, Boolean> playerMatches;
		final Query query;
		final Function<String, String> cachedNames;
		final Budget budget;
		final Input input;
		final Map<String, String> filters;
		final double[] box;
		long ordinal;

		RecordFile(Path root, String server, Path file, Path ledger, BookInputs inputs, Map<Integer, Boolean> playerMatches, Query query, Function<String, String> cachedNames, Budget budget) throws IOException {
			this.server = server;
			this.inputs = inputs;
			this.playerMatches = playerMatches;
			this.query = query;
			this.cachedNames = cachedNames;
			this.budget = budget;
			name = file.getFileName().toString();
			action = ACTIONS.get(name);
			dimension = dimension(ledger, file.getParent());
			size = SIZES.get(name);
			relative = root.relativize(file).toString().replace('\\', '/');
			// producer identifies the file by server and relative path.
			producer = "legacy:" + LegacyReader.digest(server + "\n" + relative, new byte[0]);
			filters = query == null ? Map.of() : query.filters();
			box = query == null ? null : query.box();
			input = new Input(file, budget, 1);
			// A data length that is not a multiple of the record size adds a warning; the partial
			// record is never read.
			if ((input.tail - 16L) % size != 0L) budget.warnings++;
			count = (input.tail - 16L) / size;
		}

		boolean hasNext() { return ordinal < count; }

		void next(Consumer<Evidence> consumer) throws IOException {
			budget.check();
			budget.examined++;
			// Example: count 10, size 20, ordinal 0 with a query gives offset 180, the last
			// record.
			long offset = (query == null ? ordinal : (count - 1L - ordinal)) * size;
			read(offset, consumer);
			ordinal++;
		}

		private void read(long offset, Consumer<Evidence> consumer) throws IOException {
			// data stays valid through this method because later lookups use other Inputs; this
			// file's single page is refilled only by another page call on it.
			Page page = input.page(offset, size);
			ByteBuffer data = page.data;
			int p = (int) (offset - page.start);
			// Every record starts with an int tick and an int player index.
			int tick = data.getInt(p), playerIndex = data.getInt(p + 4);
			double x, y, z;
			if (name.startsWith("block_")) {
				// Packed coordinates: x is the top 26 bits, z the next 26 and y the low 12, each
				// sign-extended; 0x4000001005 decodes to x=1, y=5, z=1.
				long packed = data.getLong(p + 8);
				x = (int)(packed >> 38);
				y = (int)(packed << 52 >> 52);
				z = (int)(packed << 26 >> 38);
			} else {
				// Item records hold an object index at 8 and floats from 12; inventory and
				// player-state records hold floats from 8.
				int offsetCoordinate = name.startsWith("item_") ? 12 : 8;
				x = data.getFloat(p + offsetCoordinate);
				y = data.getFloat(p + offsetCoordinate + 4);
				z = data.getFloat(p + offsetCoordinate + 8);
			}
			// A non-finite coordinate adds a warning and drops the record.
			if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) { budget.warnings++; return; }
			// box holds minimum x, y, z then maximum x, y, z; bounds are inclusive.
			if (box != null && (x < box[0] || x > box[3] || y < box[1] || y > box[4] || z < box[2] || z > box[5])) return;
			String player = null;
			boolean missingPlayer = false;
			if (filters.containsKey("player")) {
				Boolean matches = playerMatches.get(playerIndex);
				// A player index whose registry entry cannot be read is matched as the empty
				// player, and that result is cached like any other.
				if (matches == null) {
					try {
						player = LegacyReader.uuid(inputs.get("registry/player.bin"), playerIndex);
					} catch (IOException e) {
						player = "";
						missingPlayer = true;
						budget.warnings++;
					}
					matches = query.matchesPlayer(player, "", cachedNames);
					playerMatches.put(playerIndex, matches);
				}
				if (!matches) return;
			}
			Input markers = inputs.get("ledger/tick_marker.bin");
			// A missing marker file or unknown tick yields time 0, which adds a warning and is
			// still compared with the query's range.
			long time = markers == null ? 0L : markers.time(tick);
			if (time == 0L) budget.warnings++;
			// The time range is half-open: after is included, before excluded.
			if (query != null && (time < query.after() || time >= query.before())) return;
			// Resolved here only when the player filter did not already do it.
			if (player == null) try {
				player = LegacyReader.uuid(inputs.get("registry/player.bin"), playerIndex);
			} catch (IOException e) {
				player = "";
				missingPlayer = true;
				budget.warnings++;
			}
			String object = "";
			long quantity = 0;
			if (!name.equals("player_state.bin")) {
				boolean block = name.startsWith("block_");
				// Object index sits at 16 in block records, 8 in item records and 20 in inventory
				// records.
				int objectIndex = data.getInt(p + (block ? 16 : name.startsWith("item_") ? 8 : 20));
				try {
					object = LegacyReader.key(inputs.get(block ? "registry/block.bin" : "registry/item.bin"), objectIndex);
				} catch (IOException e) {
					// An unresolvable object keeps a name built from its kind and index, so the
					// record can still be emitted.
					object = "legacy:unknown_" + (block ? "block_" : "item_") + objectIndex;
					budget.warnings++;
				}
				// Item and inventory records keep their quantity in their last byte, at 24 and 25
				// respectively.
				if (!block) quantity = Byte.toUnsignedInt(data.get(p + size - 1));
			}
			if (filters.containsKey("mod") && !object.startsWith(filters.get("mod") + ":")) return;
			String objectFilter = filters.get("object");
			// The object filter matches exactly or followed by a bracketed suffix.
			if (objectFilter != null && !object.equals(objectFilter) && !object.startsWith(objectFilter + "[")) return;
			// The record cap is enforced only after every filter, and reaching it throws before
			// this record is emitted.
			budget.decoded();
			Map<String, String> metadata = new LinkedHashMap<>();
			metadata.put("legacy_source", relative);
			// Reported as the file offset, including the 16-byte header.
			metadata.put("legacy_offset", Long.toString(offset + 16L));
			metadata.put("tick", Integer.toString(tick));
			metadata.put("evidence_limit", "Legacy pre-hooks do not establish completed actions; names, world reset and causal attribution were not captured");
			if (missingPlayer) metadata.put("missing_player_index", Integer.toString(playerIndex));
			if (time == 0L) metadata.put("time_unknown", "No exact tick marker");
			if (name.equals("inventory_changed.bin")) metadata.put("slot", Integer.toString(Byte.toUnsignedInt(data.get(p + 24))));
			if (name.equals("player_state.bin")) {
				metadata.put("rotation", data.getFloat(p + 20) + "," + data.getFloat(p + 24) + "," + data.getFloat(p + 28));
			} else if (!name.startsWith("block_")) {
				metadata.put("count_precision", "Stored modulo 256; values above 255 cannot be recovered");
			}
			// Pages are heap buffers, so array() works and page-relative p indexes it directly.
			byte[] raw = Arrays.copyOfRange(data.array(), p, p + size);
			// The id binds the record to server, file, offset and its exact bytes.
			String id = "legacy:" + LegacyReader.digest(server + "\n" + relative + "\n" + offset, raw);
			// offset / size is the record's index within its file.
			consumer.accept(new Evidence(2, id, server, "legacy:unknown", producer, offset / size,
					time, player, "", "unknown", action, "unknown", dimension,
					x, y, z, object, quantity,
					"logbook:legacy", metadata));
			// A record is counted only after the consumer returns normally.
			budget.records++;
		}

		@Override
		public void close() throws IOException {
			input.close();
		}
	}

	/**
	 * SHA-256 over the UTF-8 source followed by data, as 64 lowercase hex digits; every Java
	 * platform must provide SHA-256, so the catch is not expected to run.
	 */
	static String digest(String source, byte[] data) {
		try {
			var digest = java.security.MessageDigest.getInstance("SHA-256");
			digest.update(source.getBytes(StandardCharsets.UTF_8));
			digest.update(data);
			return java.util.HexFormat.of().formatHex(digest.digest());
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Names DATE cannot parse get LocalDate.MIN, which sorts them after every dated book.
	 */
	private static LocalDate bookDate(Path directory) {
		try {
			return LocalDate.parse(directory.getFileName().toString(), DATE);
		} catch (DateTimeException e) {
			return LocalDate.MIN;
		}
	}
}
