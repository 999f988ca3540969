/*
 * Stand-in for Minecraft's ClickEvent (intermediary class_2558): not the product. What clicking a text does.
 */
package net.minecraft;

public class class_2558 {
	private final class_2559 action;
	final String value;

	public class_2558(class_2559 action, String value) {
		this.action = action;
		this.value = value;
	}



	public enum class_2559 {
		field_11750,
		field_11745
	}
}
