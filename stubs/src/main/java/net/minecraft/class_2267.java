/*
 * Stand-in for Minecraft's PosArgument (intermediary class_2267): not the product. Three coordinates, each absolute
 * or relative (~).
 */
package net.minecraft;

public class class_2267 {
	private final double[] values;
	private final boolean[] relative;

	class_2267(double[] values, boolean[] relative) {
		this.values = values;
		this.relative = relative;
	}
}
