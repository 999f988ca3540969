/*
 * Stand-in for Minecraft's Style (intermediary class_2583): not the product. Colour, click and hover of a text.
 */
package net.minecraft;

public final class class_2583 {
	static final class_2583 EMPTY = new class_2583(null, null, null);

	private final class_124 color;
	final class_2558 clickEvent;
	private final class_2568 hoverEvent;

	private class_2583(class_124 color, class_2558 clickEvent, class_2568 hoverEvent) {
		this.color = color;
		this.clickEvent = clickEvent;
		this.hoverEvent = hoverEvent;
	}

	class_2583 withColor(class_124 color) {
		return new class_2583(color, clickEvent, hoverEvent);
	}

	public class_2583 method_10958(class_2558 clickEvent) {
		return new class_2583(color, clickEvent, hoverEvent);
	}

	public class_2583 method_10949(class_2568 hoverEvent) {
		return new class_2583(color, clickEvent, hoverEvent);
	}



}
