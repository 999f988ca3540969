/*
 * Maps each UUID to a stable small int: the number of the 16-byte slot it occupies in an
 * open-addressing table in a memory-mapped file. getUuid reads that slot back. Slot k holds the
 * least significant bits at k*16 and the most significant bits at k*16+8. A slot whose two longs
 * read zero counts as empty, as in a new file, so the table needs no setup.
 */
package telvarel.logbook;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

public class PlayerRegistry {
	private final MemoryMappedFile file;
	private final int size;
	private final int mask;

	public PlayerRegistry(Path path, int magnitude) throws IOException {
		this.file = new MemoryMappedFile(path, 16 * 1024, 512);
		this.size = 1 << magnitude;
		this.mask = this.size - 1;
	}

	private static int mix(int x) {
		x ^= x >>> 16;
		x *= 0x7feb352d;
		x ^= x >>> 15;
		x *= 0x846ca68b;
		x ^= x >>> 16;
		return x;
	}

	public int getIndex(UUID uuid) {
		long h = uuid.getMostSignificantBits() * 0x9E3779B97F4A7C15L ^ uuid.getLeastSignificantBits();
		int hash = mix(Long.hashCode(h));
		// The hash may be negative, but masking with size-1 clears the sign, e.g. magnitude 8
		// gives mask 255 and offsets 0..255.
		int offset = hash & this.mask;

		// size+1 probes cover every slot; only a full table without a match reaches the exception.
		for (int i = 0; i <= this.size; i++) {
			long lowerBits = this.file.getLong(offset * 16L);
			long upperBits = this.file.getLong(offset * 16L + 8L);

			if (uuid.getLeastSignificantBits() == lowerBits && uuid.getMostSignificantBits() == upperBits) {
				return offset;
			} else if (lowerBits == 0 && upperBits == 0) {
				this.file.putLong(offset * 16L, uuid.getLeastSignificantBits());
				this.file.putLong(offset * 16L + 8L, uuid.getMostSignificantBits());
				return offset;
			}

			offset = (offset + 1) & this.mask;
		}

		throw new RuntimeException("What??");
	}

	public UUID getUuid(int index) {
		long lowerBits = this.file.getLong(index * 16L);
		long upperBits = this.file.getLong(index * 16L + 8L);
		return new UUID(upperBits, lowerBits);
	}
}
