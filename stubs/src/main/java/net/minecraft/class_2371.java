/*
 * Stand-in for Minecraft's DefaultedList (intermediary class_2371): not the product. A list a menu keeps its slots in.
 */
package net.minecraft;

import java.util.ArrayList;

public class class_2371<E> extends ArrayList<E> {
	/**
	 * Growable here; Minecraft's list made with a size is fixed and filled with a default.
	 */
	class_2371() {
	}
}
