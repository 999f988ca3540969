/*
 * Interns block state keys in a memory-mapped file and hands out each key's byte offset in that
 * file as its index. The file starts with a 16-byte header whose first long is the append pointer
 * for new strings, then a hash table of size eight-byte slots, then the key strings. getIndex
 * finds or appends a key, getBlockStateKey and getBlockState turn an index back into its key or a
 * parsed state, and uniqueKey builds the key text.
 */
package telvarel.logbook;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_2248;
import net.minecraft.class_2259;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_7225;
import net.minecraft.class_7923;

public class BlockRegistry {

    /**
     * Memo of keys per state, static so it is shared by every instance and never cleared.
     */
    private static final Map<class_2680, String> UNIQUE_KEYS = new HashMap<>();

    private static final int HEADER = Long.BYTES * 2;

    private final MemoryMappedFile file;

    private final int size;
    private final int mask;

    private final Map<Integer, class_2680> cache;

    public BlockRegistry(Path path, int magnitude) throws IOException {
        this.file = new MemoryMappedFile(path, 64 * 256, 512);

        this.size = 1 << magnitude;
        this.mask = this.size - 1;

        this.cache = new HashMap<>();

        // A zero append pointer marks an uninitialised file: every slot is set to -1 (empty) and
        // the pointer moved past the table, with magnitude 16 to 16 + 65536 * 8 = 524304.
        if (this.file.getLong(0L) == 0L) {
            for (long i = 0L; i < this.size; i += 1L) {
                this.file.putLong(HEADER + i * Long.BYTES, -1L);
            }

            this.file.putLong(0L, HEADER + (long) this.size * Long.BYTES);
        }
    }

    private static int mix(int x) {
        x ^= x >>> 16;
        x *= 0x7FEB352D;
        x ^= x >>> 15;
        x *= 0x846CA68B;
        x ^= x >>> 16;
        return x;
    }

    public int getIndex(class_2680 block) {
        String uniqueKey = uniqueKey(block);
        // Shifting right by one makes the hash non-negative, so it can never equal -1, the high
        // half of an empty slot.
        int hash = (mix(uniqueKey.hashCode()) >>> 1);
        int offset = hash & this.mask;

        // Open addressing with linear probing; each slot packs the key hash (high) and the string offset (low).
        for (int i = 0; i <= this.size; i++) {
            long entry = this.file.getLong(HEADER + (long) offset * Long.BYTES);

            int otherHash = (int) (entry >>> 32);
            int otherIndex = (int) entry;

            if (hash == otherHash) {
                // Equal hashes can still be different keys, so the stored string is compared and
                // probing continues on a mismatch.
                String otherUniqueKey = this.file.getString(otherIndex, 2);
                if (uniqueKey.equals(otherUniqueKey)) return otherIndex;
            } else if (otherHash == -1) {
                int index = (int) this.file.getLong(0L);
                byte[] raw = uniqueKey.getBytes(StandardCharsets.UTF_8);

                // The pointer advances by the two-byte prefix plus the UTF-8 length; a 15-byte key
                // written at 524304 moves it to 524321.
                this.file.putLong(0L, index + Short.BYTES + raw.length);
                this.file.putLong(HEADER + (long) offset * Long.BYTES, ((long) hash << Integer.SIZE) | index);

                this.file.putString(index, uniqueKey, 2);
                return index;
            }

            offset = (offset + 1) & this.mask;
        }

        // Reached only when no probed slot held this key and none was empty.
        throw new RuntimeException("What??");
    }

    public String getBlockStateKey(int index) {
        return this.file.getString(index, 2);
    }

    public Optional<class_2680> getBlockState(class_7225<class_2248> registry, int index) {
        // Only successful parses are cached, so a key that fails to parse is parsed again on every
        // call.
        if (this.cache.containsKey(index)) return Optional.of(this.cache.get(index));
        String uniqueKey = this.file.getString(index, 2);

        try {
            class_2680 state = class_2259.method_41957(registry, uniqueKey, false).comp_622();
            this.cache.put(index, state);
            return Optional.of(state);
        } catch (CommandSyntaxException e) {
            return Optional.empty();
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static String uniqueKey(class_2680 state) {
        if (UNIQUE_KEYS.containsKey(state)) return UNIQUE_KEYS.get(state);
        StringBuilder builder = new StringBuilder();
        builder.append(class_7923.field_41175.method_10221(state.method_26204()));
        if (!state.method_28501().isEmpty()) {
            builder.append('[');
            List<class_2769<?>> properties = new ArrayList<>(state.method_28501());
            // Sorting by method_11899 makes the key independent of the order the properties come
            // in.
            properties.sort(Comparator.comparing(class_2769::method_11899));
            for (class_2769<?> property : properties)
                builder.append(property.method_11899()).append('=').append(((class_2769) property).method_11901(state.method_11654(property))).append(',');
            // Drops the trailing comma the loop leaves after the last pair.
            builder.setLength(builder.length() - 1);
            builder.append(']');
        }
        UNIQUE_KEYS.put(state, builder.toString());
        return builder.toString();
    }

}
