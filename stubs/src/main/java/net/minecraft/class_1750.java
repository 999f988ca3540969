/*
 * Stand-in for Minecraft's ItemPlacementContext (intermediary class_1750): not the product. Who places which stack
 * at which position of which world.
 */
package net.minecraft;

public class class_1750 {
	private final class_1937 world;
	private final class_1657 player;
	private final class_1799 stack;
	private final class_2338 pos;

	public class_1750(class_1937 world, class_1657 player, class_1799 stack, class_2338 pos) {
		this.world = world;
		this.player = player;
		this.stack = stack;
		this.pos = pos;
	}

	public class_1937 method_8045() {
		return world;
	}

	public class_1657 method_8036() {
		return player;
	}

	public class_2338 method_8037() {
		return pos;
	}

	public class_1799 getStack() {
		return stack;
	}
}
