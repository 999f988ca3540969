/*
 * Assigns each class_1792 a stable int id by storing the string from uniqueKey once in a
 * memory-mapped file and using that string's offset as the id. The data area starts with an
 * open-addressing hash table of 8-byte slots. A growing run of length-prefixed strings follows the
 * table. getIndex probes the table and appends on a miss, while getItemKey and getItem turn an id
 * back into the key or the looked-up value. A static map caches key strings across all instances.
 */
package telvarel.logbook;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1792;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public class ItemRegistry {
	/**
	 * Shared by every instance and never pruned, so each distinct class_1792 is converted to a
	 * string at most once.
	 */
	private static final Map<class_1792, String> UNIQUE_KEYS = new HashMap<>();
	/**
	 * Data offsets 0..7 hold the offset where the next string goes; slot i starts at 16 + i*8.
	 */
	private static final int HEADER = 16;

	private final MemoryMappedFile file;
	private final int size;
	private final int mask;
	/**
	 * Filled only by successful lookups in getItem, so failed keys are retried on the next call.
	 */
	private final Map<Integer, class_1792> cache;

	public ItemRegistry(Path path, int magnitude) throws IOException {
		this.file = new MemoryMappedFile(path, 16 * 1024, 512);
		this.size = 1 << magnitude;
		this.mask = this.size - 1;
		this.cache = new HashMap<>();

		// Fresh file: mark every hash slot as empty and place the string area after the table
		if (this.file.getLong(0) == 0) {
			for (long i = 0; i < this.size; i++) {
				this.file.putLong(HEADER + i * 8, -1L);
			}

			// The first string goes right after the table, e.g. magnitude 4 gives 16 slots
			// covering 16..143, so strings start at 144.
			this.file.putLong(0, HEADER + this.size * 8L);
		}
	}

	private static int mix(int x) {
		x ^= x >>> 16;
		x *= 0x7feb352d;
		x ^= x >>> 15;
		x *= 0x846ca68b;
		x ^= x >>> 16;
		return x;
	}

	public int getIndex(class_1792 item) {
		String uniqueKey = uniqueKey(item);
		// Shifting right by one keeps the hash non-negative, so it can never equal the -1 held in
		// the upper half of an empty slot.
		int hash = mix(uniqueKey.hashCode()) >>> 1;
		int offset = hash & this.mask;

		// size+1 probes visit every slot once; only a full table with no match reaches the
		// exception.
		for (int i = 0; i <= this.size; i++) {
			long entry = this.file.getLong(HEADER + offset * 8L);

			int otherHash = (int) (entry >>> 32);
			int otherIndex = (int) entry;

			// Equal hashes only mark a candidate; the stored string is compared to rule out a
			// collision.
			if (hash == otherHash) {
				String otherUniqueKey = this.file.getString(otherIndex, 2);

				if (uniqueKey.equals(otherUniqueKey)) {
					return otherIndex;
				}
			} else if (otherHash == -1) {
				// Reserve a 2-byte length prefix plus the UTF-8 bytes by moving the free pointer
				// before the string is written.
				int index = (int) this.file.getLong(0L);
				byte[] raw = uniqueKey.getBytes(StandardCharsets.UTF_8);
				this.file.putLong(0L, index + 2 + raw.length);
				// A slot packs the hash in the upper 32 bits and the string offset in the lower
				// 32.
				this.file.putLong(HEADER + offset * 8L, ((long) hash << 32) | index);
				this.file.putString(index, uniqueKey, 2);
				return index;
			}

			offset = (offset + 1) & this.mask;
		}

		throw new RuntimeException("What??");
	}

	public String getItemKey(int index) {
		return this.file.getString(index, 2);
	}

	public Optional<class_1792> getItem(int index) {
		if (this.cache.containsKey(index)) {
			return Optional.of(this.cache.get(index));
		}

		String uniqueKey = this.file.getString(index, 2);

		try {
			class_1792 item = class_7923.field_41178.method_10223(class_2960.method_12829(uniqueKey));
			this.cache.put(index, item);
			return Optional.of(item);
		} catch (Exception ignored) {
			return Optional.empty();
		}
	}

	public static String uniqueKey(class_1792 item) {
		if (UNIQUE_KEYS.containsKey(item)) {
			return UNIQUE_KEYS.get(item);
		}

		String uniqueKey = class_7923.field_41178.method_10221(item).toString();
		UNIQUE_KEYS.put(item, uniqueKey);
		return uniqueKey;
	}
}
