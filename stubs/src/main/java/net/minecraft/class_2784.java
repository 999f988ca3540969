/*
 * Stand-in for Minecraft's WorldBorder (intermediary class_2784): not the product. A square around 0,0.
 */
package net.minecraft;

public class class_2784 {
	private final double radius = 29999984;

	public boolean method_11966(class_238 box) {
		return box.field_1320 > -radius && box.field_1323 < radius && box.field_1324 > -radius && box.field_1321 < radius;
	}

	public boolean method_11952(class_2338 pos) {
		return pos.method_10263() + 1 > -radius && pos.method_10263() < radius && pos.method_10260() + 1 > -radius && pos.method_10260() < radius;
	}
}
