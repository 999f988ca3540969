/*
 * Stand-in for Minecraft's EntitySelector (intermediary class_2300): not the product. A player name or an @ selector.
 */
package net.minecraft;

public class class_2300 {
	private final String selector;

	class_2300(String selector) {
		this.selector = selector;
	}
}
