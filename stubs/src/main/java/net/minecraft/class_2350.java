/*
 * Stand-in for Minecraft's Direction (intermediary class_2350): not the product. Only UP is named by the mod; the
 * other five carry plain names.
 */
package net.minecraft;

public enum class_2350 {
	DOWN("down", 0, -1, 0),
	field_11036("up", 0, 1, 0),
	NORTH("north", 0, 0, -1),
	SOUTH("south", 0, 0, 1),
	WEST("west", -1, 0, 0),
	EAST("east", 1, 0, 0);

	private final String name;
	final int dx;
	final int dy;
	final int dz;

	class_2350(String name, int dx, int dy, int dz) {
		this.name = name;
		this.dx = dx;
		this.dy = dy;
		this.dz = dz;
	}

	@Override
	public String toString() {
		return name;
	}
}
