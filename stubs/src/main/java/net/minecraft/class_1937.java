/*
 * Stand-in for Minecraft's World (intermediary class_1937): not the product. Flat ground (bedrock at the bottom,
 * stone, three dirt, grass at y 63) with the block states set since kept per position, block entities, entities,
 * a border and a clock.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

public abstract class class_1937 implements class_1922 {
	private final MinecraftServer server;
	private final class_5321<class_1937> key;
	private final Map<class_2338, class_2680> blocks = new HashMap<>();
	private final Map<class_2338, class_2586> blockEntities = new HashMap<>();
	private final List<class_1297> entities = new ArrayList<>();
	private final class_2784 border = new class_2784();
	private long time;

	protected class_1937(MinecraftServer server, class_5321<class_1937> key) {
		this.server = server;
		this.key = key;
	}

	@Override
	public class_2680 method_8320(class_2338 pos) {
		class_2680 state = blocks.get(pos);
		return state != null ? state : ground(pos.method_10264()).method_9564();
	}

	private class_2248 ground(int y) {
		String id = y < method_31607() || y >= method_31600() || y > 63 ? "air" : y == method_31607() ? "bedrock" : y < 60 ? "stone" : y < 63 ? "dirt" : "grass_block";
		return class_7923.field_41175.get("minecraft:" + id);
	}

	/** Sets the state when it differs and lies within the build height; adds, keeps or drops the block entity to match. */
	public boolean method_30092(class_2338 pos, class_2680 state, int flags, int maxUpdateDepth) {
		class_2680 before = method_8320(pos);
		if (pos.method_10264() < method_31607() || pos.method_10264() >= method_31600() || before == state) return false;
		// Flags and update depth change nothing in this stub.
		blocks.put(pos, state);
		class_2586 entity = blockEntities.get(pos);
		if (entity != null && before.method_26204() == state.method_26204()) entity.cachedState = state;
		else {
			blockEntities.remove(pos);
			class_2586 created = state.method_26204().createBlockEntity(pos, state);
			if (created != null) blockEntities.put(pos, created);
		}
		// Empty here; Minecraft notifies neighbours as the flags ask.
		updateNeighbors(pos);
		return true;
	}

	/** After a change at pos: a server world schedules its block and fluid ticks there. */
	void updateNeighbors(class_2338 pos) {
	}

	public class_2586 getBlockEntity(class_2338 pos) {
		return blockEntities.get(pos);
	}

	public MinecraftServer method_8503() {
		return server;
	}

	public class_5321<class_1937> method_27983() {
		return key;
	}

	public int method_31607() {
		return -64;
	}

	public int method_31600() {
		return 320;
	}

	public class_2784 method_8621() {
		return border;
	}

	public long method_8510() {
		return time;
	}

	public List<class_1297> method_8335(class_1297 except, class_238 box) {
		List<class_1297> found = new ArrayList<>();
		for (class_1297 entity : entities) if (entity != except && !entity.method_31481() && entity.getBoundingBox().method_994(box)) found.add(entity);
		return found;
	}

	/** True when no solid block overlaps the box. */
	public boolean method_8587(class_1297 entity, class_238 box) {
		// Judges by a solid top face, not collision shapes, and ignores entities, unlike
		// Minecraft.
		for (int x = (int) Math.floor(box.field_1323); x < box.field_1320; x++)
			for (int y = (int) Math.floor(box.field_1322); y < box.field_1325; y++)
				for (int z = (int) Math.floor(box.field_1321); z < box.field_1324; z++)
					if (method_8320(new class_2338(x, y, z)).method_26206(this, new class_2338(x, y, z), class_2350.field_11036)) return false;
		return true;
	}

	public List<class_1297> getEntities() {
		return List.copyOf(entities);
	}

	public void spawnEntity(class_1297 entity) {
		entities.add(entity);
	}

	void removeEntity(class_1297 entity) {
		entities.remove(entity);
	}

	/** Advances the clock and ticks every entity; removed entities leave the world. */
	public void tick() {
		time++;
		for (class_1297 entity : List.copyOf(entities)) if (!entity.method_31481()) entity.method_5773();
		entities.removeIf(class_1297::method_31481);
	}
}
