/*
 * Stores fixed-size Record values back to back in a memory-mapped file, with record i at byte i
 * times the type's capacity. putRecord appends at the current end. The read paths create a blank
 * record through the type and let it read itself. Every path checks that the record used exactly
 * the capacity.
 */
package telvarel.logbook;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Optional;

public class Ledger<T extends Record> {
	private final Record.Type<T> type;
	private final MemoryMappedFile file;

	public Ledger(Record.Type<T> type, Path path) throws IOException {
		this.type = type;
		// Segments are 16 MiB, with an overlap of one record's capacity.
		this.file = new MemoryMappedFile(path, 16 * 1024 * 1024, this.type.getCapacity());
	}

	public Record.Type<T> getType() {
		return this.type;
	}

	public MemoryMappedFile getFile() {
		return this.file;
	}

	public long getCount() {
		// Trailing bytes short of a full record are not counted, e.g. 100 bytes with capacity 12
		// gives 8.
		return this.file.getSize() / this.type.getCapacity();
	}

	public Iterable<T> getRecords() {
		final long[] index = new long[]{0};

		return () -> new Iterator<>() {
			@Override
			public boolean hasNext() {
				// The count is re-read on each call, so records appended during iteration are also
				// visited.
				return index[0] < Ledger.this.getCount();
			}

			@Override
			public T next() {
				return Ledger.this.getRecord(index[0]++);
			}
		};
	}

	public T getRecord(long index) {
		T record = this.type.create();
		long start = index * this.type.getCapacity();
		long end = record.read(this, start);

		if (end - start != this.type.getCapacity()) {
			throw new AssertionError("Fix the read offsets, dumbass");
		}

		return record;
	}

	public Optional<T> getLastRecord() {
		T record = this.type.create();
		// With zero records this is -capacity, which the check below turns into an empty result.
		long start = (this.getCount() - 1) * this.type.getCapacity();

		if (start < 0) {
			return Optional.empty();
		}

		long end = record.read(this, start);

		if (end - start != this.type.getCapacity()) {
			throw new AssertionError("Fix the read offsets, dumbass");
		}

		return Optional.of(record);
	}

	public void putRecord(T record) {
		long start = this.file.getSize();
		long end = record.write(this, start);

		if (end - start != this.type.getCapacity()) {
			throw new AssertionError("Fix the write offsets, dumbass");
		}
	}
}
