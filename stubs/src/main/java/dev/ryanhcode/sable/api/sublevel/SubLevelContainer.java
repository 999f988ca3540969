/*
 * Stand-in for Sable's per-world sub-level container (dev.ryanhcode.sable.api.sublevel.SubLevelContainer): not the
 * product. Holds a world's ships and their plots, a row of 4 by 4 chunk squares from block 1,000,000, 1,000,000 along
 * x, and tells its observers when a ship is added or removed.
 */
package dev.ryanhcode.sable.api.sublevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.class_1937;

import org.joml.Vector3dc;

public class SubLevelContainer {
	private static final int PLOT_CHUNK = 1_000_000 >> 4;
	private static final Map<class_1937, SubLevelContainer> CONTAINERS = new WeakHashMap<>();

	private final class_1937 level;
	private final List<SubLevel> subLevels = new ArrayList<>();
	private final List<SubLevelObserver> observers = new ArrayList<>();
	private final Map<Integer, LevelPlot> plots = new HashMap<>();

	private SubLevelContainer(class_1937 level) {
		this.level = level;
	}

	public static SubLevelContainer getContainer(class_1937 level) {
		return CONTAINERS.computeIfAbsent(level, SubLevelContainer::new);
	}

	public List<SubLevel> getAllSubLevels() {
		return List.copyOf(subLevels);
	}

	public SubLevel getSubLevel(UUID id) {
		for (SubLevel subLevel : subLevels) if (subLevel.getUniqueId().equals(id)) return subLevel;
		return null;
	}

	public void addObserver(SubLevelObserver observer) {
		observers.add(observer);
	}

	/** Whether the chunk lies in the plot area, held by a ship or not. */
	public boolean inBounds(int chunkX, int chunkZ) {
		return chunkX >= PLOT_CHUNK && chunkZ >= PLOT_CHUNK && chunkZ < PLOT_CHUNK + LevelPlot.CHUNKS;
	}

	public LevelPlot getPlot(int chunkX, int chunkZ) {
		return inBounds(chunkX, chunkZ) ? plots.get((chunkX - PLOT_CHUNK) / LevelPlot.CHUNKS) : null;
	}

	/** A new ship in the first free plot with its anchor at position; the container lists it once it is added. */
	public ServerSubLevel allocate(Vector3dc position) {
		int index = 0;
		while (plots.containsKey(index)) index++;
		LevelPlot plot = new LevelPlot(level, PLOT_CHUNK + index * LevelPlot.CHUNKS, PLOT_CHUNK, position);
		plots.put(index, plot);
		return (ServerSubLevel) plot.getSubLevel();
	}

	public void add(SubLevel subLevel) {
		subLevels.add(subLevel);
		for (SubLevelObserver observer : List.copyOf(observers)) observer.onSubLevelAdded(subLevel);
	}

	/** Removes the ship, frees and empties its plot and tells the observers. */
	public void remove(SubLevel subLevel, SubLevelObserver.RemovalReason reason) {
		if (!subLevels.remove(subLevel)) return;
		plots.values().remove(subLevel.getPlot());
		subLevel.getPlot().clear();
		subLevel.markRemoved();
		for (SubLevelObserver observer : List.copyOf(observers)) observer.onSubLevelRemoved(subLevel, reason);
	}
}
