/*
 * Stand-in for Minecraft's ServerWorld (intermediary class_3218): not the product. Chunks within ten of the spawn
 * chunk or of a player in this world count as loaded. A change schedules a tick for the fluid or fire at and beside
 * it (fluids in 5 ticks, fire in 30); a torch left with no solid block under it breaks.
 */
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
	private final Map<class_2338, Long> ticks = new LinkedHashMap<>();

	public class_3218(MinecraftServer server, class_5321<class_1937> key) {
		super(server, key);
	}

	public boolean method_37116(long chunk) {
		int x = (int) chunk, z = (int) (chunk >> 32);
		if (Math.max(Math.abs(x), Math.abs(z)) <= 10) return true;
		for (class_1297 entity : getEntities()) {
			if (entity instanceof class_3222 player && Math.max(Math.abs(x - ((int) Math.floor(player.method_23317()) >> 4)),
					Math.abs(z - ((int) Math.floor(player.method_23321()) >> 4))) <= 10) return true;
		}
		return false;
	}

	@Override
	void updateNeighbors(class_2338 pos) {
		schedule(pos);
		for (class_2350 side : class_2350.values()) schedule(pos.method_10093(side));
		class_2338 above = pos.method_10069(0, 1, 0);
		if (method_8320(above).method_27852(class_7923.field_41175.get("minecraft:torch")) && !method_8320(pos).method_26206(this, pos, class_2350.field_11036)) {
			method_30092(above, class_7923.field_41175.get("minecraft:air").method_9564(), 3, 512);
		}
	}

	private void schedule(class_2338 pos) {
		class_2248 block = method_8320(pos).method_26204();
		// All fluids wait 5 ticks here; Minecraft's lava waits 30 outside the Nether.
		if (block.fluid != null || block instanceof class_4770) ticks.putIfAbsent(pos, method_8510() + (block.fluid != null ? 5 : 30));
	}

	/** Runs the block and fluid ticks that are due, then the world's own tick. */
	@Override
	public void tick() {
		for (class_2338 pos : List.copyOf(ticks.keySet())) {
			if (ticks.get(pos) > method_8510()) continue;
			ticks.remove(pos);
			class_2248 block = method_8320(pos).method_26204();
			if (block.fluid != null) method_14171(pos, block.fluid);
			else method_14189(pos, block);
		}
		super.tick();
	}

	/** A fluid's tick: it flows into the air below it, else into the air beside it one level further, up to level 7. */
	@SuppressWarnings("unchecked")
	public void method_14171(class_2338 pos, class_3611 fluid) {
		class_2680 state = method_8320(pos);
		class_2769<Integer> level = (class_2769<Integer>) state.method_26204().method_9595().method_11663("level");
		if (method_8320(pos.method_10069(0, -1, 0)).method_26215()) {
			method_30092(pos.method_10069(0, -1, 0), state, 3, 512);
			return;
		}
		if (state.method_11654(level) >= 7) return;
		for (class_2350 side : List.of(class_2350.NORTH, class_2350.SOUTH, class_2350.WEST, class_2350.EAST)) {
			if (method_8320(pos.method_10093(side)).method_26215()) method_30092(pos.method_10093(side), state.method_11657(level, state.method_11654(level) + 1), 3, 512);
		}
	}

	/** A block's tick: fire sets the logs around it alight and burns the planks around it away, then goes out. */
	public void method_14189(class_2338 pos, class_2248 block) {
		// Fixed outcome here; Minecraft's fire spreads, burns and goes out by chance.
		if (!(block instanceof class_4770)) return;
		class_2680 air = class_7923.field_41175.get("minecraft:air").method_9564();
		for (class_2350 side : class_2350.values()) {
			class_2248 near = method_8320(pos.method_10093(side)).method_26204();
			if (near == class_7923.field_41175.get("minecraft:oak_log")) method_30092(pos.method_10093(side), block.method_9564(), 3, 512);
			if (near == class_7923.field_41175.get("minecraft:oak_planks")) method_30092(pos.method_10093(side), air, 3, 512);
		}
		method_30092(pos, air, 3, 512);
	}
}
