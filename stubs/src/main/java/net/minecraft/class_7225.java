/*
 * Stand-in for Minecraft's RegistryWrapper (intermediary class_7225): not the product. Looks values up by id.
 */
package net.minecraft;

public interface class_7225<T> {
	T method_10223(class_2960 id);

	boolean method_10250(class_2960 id);
}
