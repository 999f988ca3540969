/*
 * Stand-in for Minecraft's ScreenHandlerType (intermediary class_3917): not the product. A menu kind.
 */
package net.minecraft;

public final class class_3917<T extends class_1703> {
	class_3917() {
	}
}
