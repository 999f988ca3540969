/*
 * Stand-in for Sable's plot (dev.ryanhcode.sable.sublevel.plot.LevelPlot): not the product. A square of 4 by 4 chunks
 * far out in the world that holds one ship's blocks; it keeps which of its positions hold a block.
 */
package dev.ryanhcode.sable.sublevel.plot;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class LevelPlot {
	public static final int CHUNKS = 4;

	private final class_1937 level;
	private final int minX, minZ;
	private final Map<class_1923, class_1923> chunks = new LinkedHashMap<>();
	private final Set<class_2338> blocks = new HashSet<>();
	private final SubLevel subLevel;

	/** The plot whose first chunk is chunkX, chunkZ, with a new unturned ship whose anchor block is centred on position. */
	public LevelPlot(class_1937 level, int chunkX, int chunkZ, Vector3dc position) {
		this.level = level;
		this.minX = chunkX * 16;
		this.minZ = chunkZ * 16;
		for (int x = 0; x < CHUNKS; x++) for (int z = 0; z < CHUNKS; z++) {
			chunks.put(new class_1923(new class_2338(minX + x * 16, 0, minZ + z * 16)), new class_1923(new class_2338(x * 16, 0, z * 16)));
		}
		class_243 anchor = class_243.method_24953(center());
		this.subLevel = new ServerSubLevel(level, this, new Pose3d(new Vector3d(position), new Quaterniond(), new Vector3d(1, 1, 1),
			new Vector3d(anchor.field_1352, anchor.field_1351, anchor.field_1350)));
	}

	public SubLevel getSubLevel() {
		return subLevel;
	}

	/** The plot position that a ship's anchor block takes. */
	public class_2338 center() {
		return new class_2338(minX + CHUNKS * 8, 128, minZ + CHUNKS * 8);
	}

	public boolean contains(double x, double z) {
		return x >= minX && x < minX + CHUNKS * 16 && z >= minZ && z < minZ + CHUNKS * 16;
	}

	/** A world chunk of this plot to its chunk within the plot; null outside. */
	public class_1923 toLocal(class_1923 chunk) {
		return chunks.get(chunk);
	}

	/** The world chunk at a chunk within the plot; null outside. */
	public class_1923 getChunk(class_1923 local) {
		for (Map.Entry<class_1923, class_1923> entry : chunks.entrySet()) if (entry.getValue().equals(local)) return entry.getKey();
		return null;
	}

	public Set<class_2338> blocks() {
		return blocks;
	}

	/** The block entities on the ship. */
	public Iterable<class_2586> getBlockEntityActors() {
		return blocks.stream().map(level::getBlockEntity).filter(Objects::nonNull).toList();
	}

	/** Sets a block in the plot through the world and tells the plot. */
	public boolean setBlockState(class_2338 pos, class_2680 state) {
		if (!contains(pos.method_10263(), pos.method_10260()) || !level.method_30092(pos, state, 3, 512)) return false;
		onBlockChange(pos, state);
		return true;
	}

	/** Keeps the plot's blocks and the ship's box up to date after a block in the plot changed. */
	public void onBlockChange(class_2338 pos, class_2680 state) {
		if (state.method_26215()) blocks.remove(pos);
		else blocks.add(pos);
		subLevel.updateBoundingBox();
	}

	/** Empties the plot without telling it, as when its ship is removed. */
	public void clear() {
		class_2680 air = class_7923.field_41175.method_10223(class_2960.method_12829("minecraft:air")).method_9564();
		for (class_2338 pos : List.copyOf(blocks)) level.method_30092(pos, air, 3, 512);
		blocks.clear();
	}
}
